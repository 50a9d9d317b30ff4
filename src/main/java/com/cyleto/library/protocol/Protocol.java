package com.cyleto.library.protocol;

/**
 * BLUETOOTH 协议常量
 */
public class Protocol {
    /**
     * Wire command codes: each constant's code is its position in this list, and that position is
     * what callers cast to a byte for CommandBuilder.
     */
    public enum Command {
        // 第1个不用
        NOTUSE,
        BT_HANDSHAKE,               // 1 握手命令
        BT_ACK,                     // 2 通用ACK
        BT_CFG,                     // 3 APP配置
        BT_HEARTBEAT,               // 4 心跳包同步
        BT_PRODUCE_NAME,            // 5 获取产品名称
        BT_SOFTWARE_VER,            // 6 获取固件版本
        BT_DC_STATUS,               // 7 DC状态
        BT_DEV_VOLTAGE,             // 8 电压信息
        BT_DEV_RSSI,                // 9 获取device RSSI
        BT_DEV_NAME,                // 10 获取蓝牙名称
        BT_SYSTEM_TIME,             // 11 同步系统时间
        BT_ALARM_TIME,              // 12 设置/获取时间
        BT_DEL_ALARM_TIME,          // 13 删除某个闹钟
        BT_ALARM_STATUS,            // 14 闹钟状态
        BT_LAMP_STATUS,             // 15 状态灯控制
        BT_RGB_MODE,                // 16 RGB模式
        BT_RGBW_VAL,                // 17 RGBW设置/获取
        BT_RHYTHM_STATUS,           // 18 节奏灯
        BT_SCENE_MODE,              // 19 场景模式
        BT_A2DP_STATUS,             // 20 A2DP模式
        BT_DEVICE_STATUS,           // 21 设备状态
        BT_WORK_MODE,               // 22 工作模式
        BT_VOLUME,                  // 23 音量获取和设置
        BT_MUTE_STATUS,             // 24 静音状态
        BT_SET_KEY_VAL,             // 25 模拟按钮状态
        BT_MUSIC_LIST,              // 26 获取歌曲列表
        BT_MUSIC_NAME,              // 27 获取歌曲名称
        BT_MUSIC_INFO,              // 28 获取歌曲信息
        BT_PLAY_MUSICID,            // 29 播放控制
        BT_PLAY_MUSIC_TOTAL,        // 30 当前总歌曲数
        BT_PLAY_CUR_TIME,           // 31 当前播放时间
        BT_PLAY_TOTAL_TIME,         // 32 当前歌曲总时间
        BT_PLAY_STATUS,             // 33 播放状态 （播放or暂停）
        BT_EQ_MODE,                 // 34 EQ模式
        BT_REP_MODE,                // 35 循环模式
        BT_FM_TOTAL_CH,             // 36 播放控制，总FM频道数
        BT_FM_CUR_CH,               // 37 播放控制，当前FM频道
        BT_FM_FREQ,                 // 38 播放控制，当前FM频率
        BT_FM_LIST,                 // 39 播放控制，FM频道列表
        BT_FM_SEEK_STATUS,          // 40 FM搜台( BT )
        BT_LIST_OVER,               // 41 歌单扫描结束
        BT_SHAKE,                   // 42 输入端变更
        BT_VOLUME_TREBLE,           // 43 音量的高音设置
        BT_VOLUME_BASS,             // 44 音量低音设置
        BT_MIC_VOLUME,              // 45 MIC的音量设置
        BT_MIC_ECHO,                // 46 MIC的回声设置
        BT_MIC_REPEAT_CNT,          // 47 混响次数
        BT_MIC_DELAY_TIME,          // 48 混响延时
        BT_MIC_TREBLE,              // 49 MIC高音
        BT_MIC_BASS,                // 50 MIC低音
        BT_MIC_WET,                 // 51 MIC泛音
        BT_MIC_FEEDBACK,            // 52 MIC反馈
        /**
         * The uncommented codes continue from here. BT_TASK_READY is 53, APP_GET_MODE_INFO is 54,
         * and so on up to BT_SUB_CFG at 66.
         */
        BT_TASK_READY ,
        APP_GET_MODE_INFO,
        BT_MIC_VOICE_REMOVE,
        BT_MIC_PRI,                // MIC优先级
        BT_MUSIC_3D,
        BT_DAC_LOUD,
        BT_AI_ENTER,                // 进入AI
        BT_AI_FINISH,               // 完成AI
        BT_AI_CANCEL,               // 取消AI
        BT_REC_INFO,
        BT_FILE_OPT,                // 文件操作
        BT_VOICE_SUBMODE,           // 语音子模式
        BT_CFG_APPSET,              // 表示app保存配置
        BT_SUB_CFG;                 // 配置子机参数

        /**
         * The value is the ordinal, so NOTUSE takes 0 and BT_HANDSHAKE gets 1. Inserting, removing
         * or reordering a constant shifts the code of every later one, so only a constant appended
         * at the end keeps the existing codes.
         */
        private int value = this.ordinal();
        /**
         * command
         */
        public static Command fromValue(int value)
        {
            // Linear scan over all constants on every call.
            for (Command c : Command.values()) {
                if (c.getValue() == value) {
                    return c;
                }
            }
            // Any value with no constant, such as a negative number or anything above 66, gives
            // null, so callers must check before use.
            return null;
        }

        public int getValue()
        {
            return value;
        }
    }

}
