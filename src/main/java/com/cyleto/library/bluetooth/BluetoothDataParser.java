/*
 * Turns raw frames arriving from a BluetoothConnection into typed DeviceMessage objects and
 * publishes them as local broadcasts inside the app. The constructor registers the parser as a
 * listener, so frames reach onMessage, which keeps only frames tagged with the SCCCommunication
 * channel and hands their bytes and device to handleFrame. handleFrame reads the first byte as a
 * Command and checks the frame against minFrameLength before it indexes the payload. It then
 * decodes the rest as flags, unsigned bytes, 16-bit big-endian numbers, text or version fields.
 * Most results are broadcast with the action string as both the intent action and the extra key.
 * Music and FM list frames are first passed through the MusicManager and FmManager singletons, and
 * only their list subcommands produce a broadcast.
 */
package com.cyleto.library.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.cyleto.library.connection.FmManager;
import com.cyleto.library.connection.MusicManager;
import com.cyleto.library.message.DeviceMessage;
import com.cyleto.library.message.FmList;
import com.cyleto.library.message.MusicList;
import com.cyleto.library.protocol.Protocol.Command;
import com.cyleto.library.service.SCCCommunication;

import java.io.UnsupportedEncodingException;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class BluetoothDataParser implements DataListener {
    /**
     * Source of incoming frames. It is only used in the constructor to register this parser as its
     * listener.
     */
    private BluetoothConnection connection;
    /**
     * Every decoded message goes out through this app-local broadcaster, so only receivers
     * registered with the same LocalBroadcastManager will see it.
     */
    private LocalBroadcastManager localBroadcastManager;

    public BluetoothDataParser(BluetoothConnection connection, Context context) {
        this.connection = connection;
        // Registering here routes every frame from the connection into onMessage.
        this.connection.addListener(this);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(context);
    }

    /**
     * Uppercase lookup table indexed by a 4-bit value from 0 to 15. toHex uses it to turn each
     * nibble into one character.
     */
    static final char[] HEX_DIGITS =
            "0123456789ABCDEF".toCharArray();

    /**
     * Renders bytes as uppercase hex with two characters per byte, high nibble first, and no
     * separators. For example, bytes {0x02, 0xFF} become "02FF". It is used only for logging
     * received frames.
     */
    private static String toHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];

        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF turns a negative byte such as 0xFF (-1) into 255, so both b >>> 4
            // and b & 0xF stay in the range 0..15 and index the table safely.
            int b = bytes[i] & 0xFF;

            chars[i * 2] = HEX_DIGITS[b >>> 4];
            chars[i * 2 + 1] = HEX_DIGITS[b & 0xF];
        }

        return new String(chars);
    }

    /**
     * Decodes one frame laid out as a command byte followed by its payload. Each known command
     * either broadcasts one DeviceMessage, feeds a list manager, or is dropped. The declared
     * UnsupportedEncodingException is handled by the caller, onMessage.
     */
    private void handleFrame(byte[] data, BluetoothDevice device) throws UnsupportedEncodingException {
        // A null or empty frame has no command byte and is ignored without logging. This also
        // keeps the data.length - 1 allocation below from going negative.
        if (data == null || data.length < 1) {
            return;
        }
        //获取消息主体
        byte[] dataContent = new byte[data.length - 1];
        // Holds the broadcast name chosen by the switch. It is reused later as the intent action,
        // so every branch that reaches the final loop must set it.
        String action = "";
        // Collects the decoded result under its action key. Each branch puts at most one entry
        // here, so the loop at the end sends at most one broadcast.
        Map<String, DeviceMessage> dataMap = new HashMap<>();
        Intent intent = new Intent();
        // A first byte that matches no Command yields null here, and that case is handled below as
        // a custom-control frame instead of being rejected.
        Command command = Command.fromValue(data[0]);
        Log.e("TAG", "接收到的数据: " + toHex(data));
        // The length check runs before any payload index is read, so frames too short for their
        // command, such as a BT_FM_FREQ frame of 2 bytes, are dropped silently and cannot cause an
        // index out of bounds.
        if (command != null && data.length < minFrameLength(command)) {
            return;
        }
        // Unknown commands are forwarded whole, command byte included, as raw bytes. Receivers of
        // DEVICE_CUSTOM_CTRL must parse the frame themselves.
        if (command == null) {
            action = "DEVICE_CUSTOM_CTRL";
            dataMap.put(action, new DeviceMessage(data, device));
        }
        else
        {
            // Each case falls into one of a few patterns. A payload copied into dataContent is
            // sent as unsigned ints. Byte 1 is sent as a boolean flag or a signed int. Bytes 1 and
            // 2 form a 16-bit big-endian value. Cases that return early skip the shared broadcast
            // loop.
            switch (command) {
                case BT_CFG: {
                    action = "DEVICE_CONFIGRATION";
                    // dataContent has exactly data.length - 1 slots, so this copies the whole
                    // payload after the command byte. toIntArray then widens each byte to 0..255.
                    System.arraycopy(data, 1, dataContent, 0, dataContent.length);
                    dataMap.put(action, new DeviceMessage(toIntArray(dataContent), device));
                }
                break;
                // Handshake frames produce no broadcast at all.
                case BT_HANDSHAKE:
                    return;
                case BT_ACK: {
                    //确认回复
                    action = "DEVICE_ACK";
                    // Only the exact byte 0x55 counts as a positive acknowledgement. Any other
                    // value in byte 1 is reported as false.
                    if (data[1] == 0x55) {
                        dataMap.put(action, new DeviceMessage(true, device));
                    } else {
                        dataMap.put(action, new DeviceMessage(false, device));
                    }
                }
                break;
                case BT_HEARTBEAT: {
                    //心跳包
                    System.arraycopy(data, 1, dataContent, 0, dataContent.length);
                    action = "DEVICE_HEARTBEAT";
                    dataMap.put(action, new DeviceMessage(toIntArray(dataContent), device));
                }
                break;
                case BT_PRODUCE_NAME: {
                    //产品名
                    System.arraycopy(data, 1, dataContent, 0, dataContent.length);
                    // Uses the String(byte[]) constructor, which decodes the payload with the
                    // platform default charset. Any trailing bytes the device sends become part of
                    // the name.
                    String content = new String(dataContent);
                    action = "DEVICE_PRODUCE_NAME";
                    dataMap.put(action, new DeviceMessage(content, device));
                }
                break;
                case BT_SOFTWARE_VER: {
                    System.arraycopy(data, 1, dataContent, 0, dataContent.length);
                    Map<String, Object> resultMap = new HashMap<>();
                    // Company and chip are boxed as Byte and keep their sign. Receivers must cast
                    // the map values to Byte, not to Integer.
                    resultMap.put("company", dataContent[0]);
                    resultMap.put("chip", dataContent[1]);
                    // The minor part is joined as text before parsing. For example, bytes 2 and 5
                    // give "2.5" and so 2.5f. This requires minFrameLength 7 so that dataContent
                    // indexes 0 through 5 exist.
                    resultMap.put("sdk_version_value", Float.parseFloat((int) dataContent[2] + "." + (int) dataContent[3]));
                    resultMap.put("sdk_version_string", (int) dataContent[2] + "." + (int) dataContent[3]);
                    // Bytes 4 and 5 form an unsigned big-endian build number. For example, 0x01
                    // 0x02 gives 256 + 2 = 258.
                    int tmp = (dataContent[4] & 0xFF) << 8;
                    tmp += (dataContent[5] & 0xFF);
                    resultMap.put("version_value", tmp);
                    // The full string reuses the SDK major and minor parts. With the bytes above
                    // the result would be "2.5.258".
                    resultMap.put("version_string", (int) dataContent[2] + "." + (int) dataContent[3] + "." + tmp);
                    action = "DEVICE_SOFTWARE_VERSION";
                    dataMap.put(action, new DeviceMessage(resultMap, device));
                }
                break;
                case BT_DC_STATUS: {
                    action = "DEVICE_DC_STATUS";
                    // Status flags treat only the value 1 as true. A byte of 0, 2 or any other
                    // value is reported as false.
                    if (data[1] == 1) {
                        dataMap.put(action, new DeviceMessage(true, device));
                    } else {
                        dataMap.put(action, new DeviceMessage(false, device));
                    }
                }
                break;
                case BT_DEV_VOLTAGE: {
                    action = "DEVICE_VOLTAGE";
                    // The cast keeps the byte's sign, so a device value of 0xC8 arrives as -56,
                    // not 200. The same holds for every (int) data[1] case below.
                    dataMap.put(action, new DeviceMessage((int) data[1], device));
                }
                break;
                case BT_DEV_RSSI: {
                    action = "DEVICE_RSSI";
                    dataMap.put(action, new DeviceMessage((int) data[1], device));
                }
                break;
                case BT_SYSTEM_TIME: {
                    System.arraycopy(data, 1, dataContent, 0, dataContent.length);
                    action = "DEVICE_SYSTEM_TIME";
                    dataMap.put(action, new DeviceMessage(toIntArray(dataContent), device));
                }
                break;
                case BT_ALARM_TIME: {
                    System.arraycopy(data, 1, dataContent, 0, dataContent.length);
                    action = "DEVICE_ALARM_TIME";
                    dataMap.put(action, new DeviceMessage(toIntArray(dataContent), device));
                }
                break;
                case BT_ALARM_STATUS: {
                    action = "DEVICE_ALARM_STATUS";
                    if (data[1] == 1) {
                        dataMap.put(action, new DeviceMessage(true, device));
                    } else {
                        dataMap.put(action, new DeviceMessage(false, device));
                    }
                }
                break;
                case BT_LAMP_STATUS: {
                    action = "DEVICE_LAMP_STATUS";
                    if (data[1] == 1) {
                        dataMap.put(action, new DeviceMessage(true, device));
                    } else {
                        dataMap.put(action, new DeviceMessage(false, device));
                    }
                }
                break;
                case BT_RGB_MODE: {
                    //RGB状态
                    action = "DEVICE_LAMP_RGB_MODE";
                    if (data[1] == 1) {
                        dataMap.put(action, new DeviceMessage(true, device));
                    } else {
                        dataMap.put(action, new DeviceMessage(false, device));
                    }
                }
                break;
                case BT_RGBW_VAL: {
                    //RGBW值
                    System.arraycopy(data, 1, dataContent, 0, dataContent.length);
                    action = "DEVICE_LAMP_RGBW_VAL";
                    dataMap.put(action, new DeviceMessage(toIntArray(dataContent), device));
                }
                break;
                case BT_RHYTHM_STATUS: {
                    action = "DEVICE_RHYTHM_STATUS";
                    if (data[1] == 1) {
                        dataMap.put(action, new DeviceMessage(true, device));
                    } else {
                        dataMap.put(action, new DeviceMessage(false, device));
                    }
                }
                break;
                case BT_SCENE_MODE: {
                    action = "DEVICE_LAMP_SCENE_MODE";
                    dataMap.put(action, new DeviceMessage((int) data[1], device));
                }
                break;
                case BT_A2DP_STATUS: {
                    action = "DEVICE_A2DP_STATUS";
                    if (data[1] == 1) {
                        dataMap.put(action, new DeviceMessage(true, device));
                    } else {
                        dataMap.put(action, new DeviceMessage(false, device));
                    }
                }
                break;
                case BT_DEVICE_STATUS: {
                    //蓝牙在线
                    System.arraycopy(data, 1, dataContent, 0, dataContent.length);
                    action = "DEVICE_MODE_ONLINE";
                    dataMap.put(action, new DeviceMessage(toIntArray(dataContent), device));
                }
                break;
                case BT_WORK_MODE: {
                    //当前模式
                    System.arraycopy(data, 1, dataContent, 0, dataContent.length);
                    action = "DEVICE_WORK_MODE";
                    dataMap.put(action, new DeviceMessage(toIntArray(dataContent), device));
                }
                break;
                case BT_VOLUME: {
                    //音量
                    System.arraycopy(data, 1, dataContent, 0, dataContent.length);
                    action = "DEVICE_VOLUME";
                    dataMap.put(action, new DeviceMessage(toIntArray(dataContent), device));
                }
                break;
                case BT_MUTE_STATUS: {
                    //静音
                    action = "DEVICE_MUTE_STATUS";
                    if (data[1] == 1) {
                        dataMap.put(action, new DeviceMessage(true, device));
                    } else {
                        dataMap.put(action, new DeviceMessage(false, device));
                    }
                }
                break;
                case BT_SET_KEY_VAL: {
                    //独立按键配置
                    System.arraycopy(data, 1, dataContent, 0, dataContent.length);
                    action = "DEVICE_SET_KEY_VAL";
                    dataMap.put(action, new DeviceMessage(toIntArray(dataContent), device));
                }
                break;
                case BT_MUSIC_LIST: {
                    action = "DEVICE_MUSIC_LIST";
                    //音乐列表，data[1] 为子命令
                    MusicList musicList;
                    // Sub-payload after the subcommand byte. minFrameLength 2 guarantees this
                    // length is at least zero.
                    byte[] tmp = new byte[data.length - 2];
                    System.arraycopy(data, 2, tmp, 0, tmp.length);
                    // Subcommands 1 and 2 only update the shared MusicManager state and broadcast
                    // nothing. Only 4 and 5 return a MusicList to publish, and any other
                    // subcommand drops the frame.
                    switch (data[1]) {
                        case 1: {
                            MusicManager.getInstance().reset(tmp);
                        }
                        return;
                        case 2: {
                           MusicManager.getInstance().insert(tmp);
                        }
                        return;
                        case 4:
                            musicList = MusicManager.getInstance().listAll(tmp);
                            break;
                        case 5:
                            musicList = MusicManager.getInstance().listAllNames(tmp);
                            break;
                        default:
                            return;
                    }
                    // musicList is always assigned here, because every switch path that does not
                    // assign it returns first.
                    dataMap.put(action, new DeviceMessage(musicList, device));
                }
                break;
                case BT_MUSIC_NAME: {
                    //音乐名
                    action = "DEVICE_MUSIC_NAME";
                    MusicList musicList;
                    // Handled exactly like BT_MUSIC_LIST, with the same subcommands going to the
                    // same MusicManager. The only difference is that the broadcast goes out under
                    // DEVICE_MUSIC_NAME.
                    byte[] tmp = new byte[data.length - 2];
                    System.arraycopy(data, 2, tmp, 0, tmp.length);
                    switch (data[1]) {
                        case 1: {
                            MusicManager.getInstance().reset(tmp);
                        }
                        return;
                        case 2: {
                            MusicManager.getInstance().insert(tmp);
                        }
                        return;
                        case 4:
                            musicList = MusicManager.getInstance().listAll(tmp);
                            break;
                        case 5:
                            musicList = MusicManager.getInstance().listAllNames(tmp);
                            break;
                        default:
                            return;
                    }
                    dataMap.put(action, new DeviceMessage(musicList, device));
                }
                break;
                case BT_MUSIC_INFO: {
                    //音乐信息
                    action = "DEVICE_MUSIC_INFO";
                    int[] tmp = new int[4];
                    // Four unsigned 16-bit big-endian values from bytes 1 to 8, each between 0 and
                    // 65535. For example, 0x01 0x2C gives 300. minFrameLength 9 guarantees data[8]
                    // exists.
                    tmp[0] = ((data[1] & 0xFF) << 8) + (data[2] & 0xFF);
                    tmp[1] = ((data[3] & 0xFF) << 8) + (data[4] & 0xFF);
                    tmp[2] = ((data[5] & 0xFF) << 8) + (data[6] & 0xFF);
                    tmp[3] = ((data[7] & 0xFF) << 8) + (data[8] & 0xFF);

                    dataMap.put(action, new DeviceMessage(tmp, device));
                }
                break;
                case BT_PLAY_MUSICID: {
                    //当前音乐ID
                    action = "DEVICE_PLAY_MUSICID";
                    // The same 16-bit big-endian decoding is used for the music ID, total, current
                    // time and total time. For example, 0x00 0x0A gives 10.
                    int value = ((data[1] & 0xFF) << 8) + (data[2] & 0xFF);
                    dataMap.put(action, new DeviceMessage(value, device));
                }
                break;
                case BT_PLAY_MUSIC_TOTAL: {
                    //音乐总数
                    int value = ((data[1] & 0xFF) << 8) + (data[2] & 0xFF);
                    action = "DEVICE_PLAY_MUSIC_TOTAL";
                    dataMap.put(action, new DeviceMessage(value, device));
                }
                break;
                case BT_PLAY_CUR_TIME: {
                    //播放当前音乐时间
                    int value = ((data[1] & 0xFF) << 8) + (data[2] & 0xFF);
                    action="DEVICE_PLAY_CUR_TIME";
                    dataMap.put(action, new DeviceMessage(value, device));
                }
                break;
                case BT_PLAY_TOTAL_TIME: {
                    //播放当前音乐总时间
                    int value = ((data[1] & 0xFF) << 8) + (data[2] & 0xFF);
                    action="DEVICE_PLAY_TOTAL_TIME";
                    dataMap.put(action, new DeviceMessage(value, device));
                }
                break;
                case BT_PLAY_STATUS: {
                    //播放/暂停
                    System.arraycopy(data, 1, dataContent, 0, dataContent.length);
                    action = "DEVICE_PLAY_STATUS";
                    intent.setAction(action);
                    intent.putExtra(action, new DeviceMessage(toIntArray(dataContent), device));
                    localBroadcastManager.sendBroadcast(intent);
                    Log.e("TAG","resolve BT_PLAY_STATUS : "+Arrays.toString(toIntArray(dataContent)));
                }
                // The return skips the final loop. Without it the intent would be sent again with
                // an empty dataMap, which would send nothing, but the flow relies on this early
                // exit.
                return;
                case BT_EQ_MODE:{
                    action = "DEVICE_EQ_MODE";
                    System.arraycopy(data, 1, dataContent, 0, dataContent.length);
                    dataMap.put(action, new DeviceMessage(toIntArray(dataContent), device));
                }
                break;
                case BT_REP_MODE:{
                    //播放模式
                    action = "DEVICE_REP_MODE";
                    dataMap.put(action, new DeviceMessage((int) data[1], device));
                }
                break;
                case BT_FM_TOTAL_CH: {
                    //FM 频道的总数
                    action = "DEVICE_FM_TOTAL_CH";
                    dataMap.put(action, new DeviceMessage((int) data[1], device));
                }
                break;
                case BT_FM_CUR_CH: {
                    //FM 频道，当前频道号。
                    action = "DEVICE_FM_CUR_CH";
                    dataMap.put(action, new DeviceMessage((int) data[1], device));
                }
                break;
                case BT_FM_FREQ: {
                    //当前 FM 的频率
                    int value = ((data[1] & 0xFF) << 8) + (data[2] & 0xFF);

                    // FLOOR rounding with pattern "#0" drops the fractional digit. For example, a
                    // value of 1015 becomes 101.5, then "101", then 101.0f.
                    DecimalFormat df = new DecimalFormat("#0");
                    df.setRoundingMode(RoundingMode.FLOOR);
                    // The formatted text is parsed back with Float.parseFloat. This assumes
                    // DecimalFormat uses no grouping or locale-specific symbols for values of this
                    // size.
                    float pointFloat = Float.parseFloat(df.format(value / 10f));
                    action = "DEVICE_FM_CURRENT_FREQ";
                    dataMap.put(action, new DeviceMessage(pointFloat, device));
                }
                break;
                case BT_FM_LIST: {
                    //当前全部 FM 频道
                    dataContent = new byte[data.length - 2];
                    // Copies everything after the subcommand byte. With the minimum length of 2
                    // this is an empty array.
                    System.arraycopy(data, 2, dataContent, 0, dataContent.length);
                    action = "DEVICE_FM_LIST";
                    intent.setAction(action);
                    FmList fmList;
                    // Mirrors the music list flow using FmManager. Subcommands 1 and 2 update its
                    // state and return without a broadcast, 4 and 5 yield an FmList, and anything
                    // else is dropped.
                    switch (data[1]) {
                        case 1:
                            FmManager.getInstance().reset(dataContent);
                            return;
                        case 2:
                            FmManager.getInstance().insert(dataContent);
                            return;
                        case 4:
                            fmList = FmManager.getInstance().listAll(dataContent);
                            break;
                        case 5:
                            fmList = FmManager.getInstance().listAllNames(dataContent);
                            break;
                        default:
                            return;
                    }
                    dataMap.put(action, new DeviceMessage(fmList, device));
                }
                break;
                case BT_FM_SEEK_STATUS: {
                    // FM 搜索状态
                    action = "DEVICE_FM_SEARCH";
                    dataMap.put(action, new DeviceMessage((int) data[1], device));
                }
                break;
                case BT_LIST_OVER: {
                    //列表结束
                    action = "DEVICE_LIST_OVER";
                    // A list-end marker carries only the device, with no payload value.
                    dataMap.put(action, new DeviceMessage(device));
                }
                break;
                case BT_SHAKE: {
                    //震动开关状态
                    action = "DEVICE_SHAKE";
                    dataMap.put(action, new DeviceMessage((int) data[1], device));
                }
                break;
                case BT_VOLUME_TREBLE: {
                    System.arraycopy(data, 1, dataContent, 0, dataContent.length);
                    action = "DEVICE_VOLUME_TREBLE";
                    dataMap.put(action, new DeviceMessage(toIntArray(dataContent), device));
                }
                break;
                case BT_VOLUME_BASS: {
                    System.arraycopy(data, 1, dataContent, 0, dataContent.length);
                    action = "DEVICE_VOLUME_BASS";
                    dataMap.put(action, new DeviceMessage(toIntArray(dataContent), device));
                }
                break;
                case BT_MIC_VOLUME: {
                    System.arraycopy(data, 1, dataContent, 0, dataContent.length);
                    action = "DEVICE_MIC_VOLUME";
                    dataMap.put(action, new DeviceMessage(toIntArray(dataContent), device));
                }
                break;
                case BT_MIC_ECHO: {
                    System.arraycopy(data, 1, dataContent, 0, dataContent.length);
                    action = "DEVICE_MIC_ECHO";
                    dataMap.put(action, new DeviceMessage(toIntArray(dataContent), device));
                }
                break;
                case BT_MIC_REPEAT_CNT: {
                    System.arraycopy(data, 1, dataContent, 0, dataContent.length);
                    action = "DEVICE_MIC_REPEAT_CNT";
                    dataMap.put(action, new DeviceMessage(toIntArray(dataContent), device));
                }
                break;
                case BT_MIC_DELAY_TIME: {
                    System.arraycopy(data, 1, dataContent, 0, dataContent.length);
                    action = "DEVICE_MIC_DELAY_TIME";
                    dataMap.put(action, new DeviceMessage(toIntArray(dataContent), device));
                }
                break;
                case BT_MIC_TREBLE: {
                    System.arraycopy(data, 1, dataContent, 0, dataContent.length);
                    action = "DEVICE_MIC_TREBLE";
                    dataMap.put(action, new DeviceMessage(toIntArray(dataContent), device));
                }
                break;
                case BT_MIC_BASS: {
                    System.arraycopy(data, 1, dataContent, 0, dataContent.length);
                    action = "DEVICE_MIC_BASS";
                    dataMap.put(action, new DeviceMessage(toIntArray(dataContent), device));
                }
                break;
                case BT_AI_ENTER:{
                    // The action name here is the command name itself. The extra is the
                    // BluetoothDevice rather than a DeviceMessage, and the case broadcasts
                    // directly and returns.
                    action = "BT_AI_ENTER";
                    intent.setAction(action);
                    intent.putExtra(action,device);
                    localBroadcastManager.sendBroadcast(intent);
                }
                return;
                // Finish and cancel frames are read and then discarded without a broadcast.
                case BT_AI_FINISH:
                case BT_AI_CANCEL:
                    return;
                case BT_SUB_CFG: {
                    System.arraycopy(data, 1, dataContent, 0, dataContent.length);
                    action = "DEVICE_SUB_CFG";
                    dataMap.put(action, new DeviceMessage(toIntArray(dataContent), device));
                }
                break;
                // Commands with no case of their own are dropped. New commands need both a case
                // here and, if they read byte 1 or beyond, an entry in minFrameLength.
                default:
                    return;
            }
        }
        // Sends one broadcast per map entry, at most one in practice. The extra key and the intent
        // action are both the action string chosen above, so receivers filter and read with the
        // same name.
        for (Map.Entry<String, DeviceMessage> entry : dataMap.entrySet()) {
            intent.setAction(action);
            intent.putExtra(entry.getKey(), entry.getValue());
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Returns the smallest total frame length, including the command byte, that the matching case
     * in handleFrame can index without going out of bounds. For example, BT_MUSIC_INFO reads up to
     * data[8] and so needs 9.
     */
    private static int minFrameLength(Command command) {
        switch (command) {
            // Needs 7 bytes because the case reads dataContent[0] through dataContent[5], which
            // are data[1] through data[6].
            case BT_SOFTWARE_VER:
                return 7;
            // Needs 9 bytes: 1 command byte plus four 2-byte values.
            case BT_MUSIC_INFO:
                return 9;
            case BT_PLAY_MUSICID:
            case BT_PLAY_MUSIC_TOTAL:
            case BT_PLAY_CUR_TIME:
            case BT_PLAY_TOTAL_TIME:
            case BT_FM_FREQ:
                return 3;
            // These cases read data[1] either as a flag, a signed value or a list subcommand. The
            // list cases also allocate data.length - 2, which would be negative below 2.
            case BT_ACK:
            case BT_DC_STATUS:
            case BT_DEV_VOLTAGE:
            case BT_DEV_RSSI:
            case BT_ALARM_STATUS:
            case BT_LAMP_STATUS:
            case BT_RGB_MODE:
            case BT_RHYTHM_STATUS:
            case BT_SCENE_MODE:
            case BT_A2DP_STATUS:
            case BT_MUTE_STATUS:
            case BT_MUSIC_LIST:
            case BT_MUSIC_NAME:
            case BT_REP_MODE:
            case BT_FM_TOTAL_CH:
            case BT_FM_CUR_CH:
            case BT_FM_LIST:
            case BT_FM_SEEK_STATUS:
            case BT_SHAKE:
                return 2;
            // Commands in the default group copy only whatever payload exists, and an empty
            // payload gives an empty array. The null command is never passed here, because
            // handleFrame checks for null first.
            default:
                return 1;
        }
    }

    /**
     * Widens each byte to an unsigned int from 0 to 255. For example, 0xFF becomes 255 instead of
     * -1. An empty input gives an empty array.
     */
    private int[] toIntArray(byte[] b) {
        int[] dataVal = new int[b.length];
        for (int i = 0; i < dataVal.length; i++) {
            dataVal[i] = b[i] & 0xFF;
        }
        return dataVal;
    }

    @SuppressLint("NewApi")
    @Override
    public void onMessage(Map dataMap) {
        // Only maps whose "channl" entry equals SCCCommunication.CHANNEL are parsed, and all
        // others are ignored. Callers must put that key in the map.
        if (dataMap.get("channl").equals(SCCCommunication.CHANNEL)) {
            // The map is expected to carry the sender under "device" and the frame bytes under
            // "data". A missing "data" entry reaches handleFrame as null and is ignored there.
            BluetoothDevice device = (BluetoothDevice) dataMap.get("device");
            try {
                handleFrame((byte[]) dataMap.get("data"), device);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }
}
