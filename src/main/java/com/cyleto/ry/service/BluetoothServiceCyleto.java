/*
 * Bridges a Bluetooth speaker library to the app's UI by turning device reports into shared state
 * and EventBus events. onCreate initialises BtManager with this service as its BluetoothCallback,
 * attaches an EqualizerController and registers a local receiver for the device actions, and
 * onDestroy unregisters that receiver. Each DeviceMessage that arrives is unpacked in onReceive,
 * written into the AppState held in AppContent.getInstance().volumeSettings, and usually announced
 * with a MessageEvent. onConnectionStateChanged either rebuilds that AppState and announces a
 * disconnection, or requests the device's current settings and announces a connection. In-process
 * clients reach the running instance through LocalBinder.
 */
package com.cyleto.ry.service;

import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;

import com.cyleto.library.controller.EqualizerController;
import com.cyleto.library.callback.BluetoothCallback;
import com.cyleto.library.message.DeviceMessage;
import com.cyleto.library.message.MusicList;
import com.cyleto.library.message.DeviceEvent;
import com.cyleto.library.BtManager;
import com.cyleto.ry.R;
import com.cyleto.ry.activity.AuxActivity;
import com.cyleto.ry.activity.NativeMusicActivity;
import com.cyleto.ry.activity.RadioActivity;
import com.cyleto.ry.activity.SDCardplayActivity;
import com.cyleto.ry.activity.USBPlayActivity;
import com.cyleto.ry.base.AppContent;
import com.cyleto.ry.model.PlayProgress;
import com.cyleto.ry.event.MessageEvent;
import com.cyleto.ry.util.ActivityHelper;
import com.cyleto.ry.util.PlayerController;
import com.cyleto.ry.lamp.AppState;

import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Acts both as a bound Service and as the library callback; onCreate passes this instance to
 * BtManager.init, so connection changes reach onConnectionStateChanged below.
 */
public class BluetoothServiceCyleto extends Service implements BluetoothCallback {
    @Override
    public IBinder onBind(Intent intent) {
        // Returns the same LocalBinder for every bind. The field is initialised when the instance
        // is constructed, before onBind can run, so it is not null here.
        return binder;
    }
    private final IBinder binder = new LocalBinder();

    /**
     * The receiver only gets actions that this filter lists. To handle a new device action, add it
     * here as well as a case in onReceive.
     */
    private IntentFilter buildIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("DEVICE_MUSIC_LIST");
        intentFilter.addAction("DEVICE_MUSIC_NAME");
        intentFilter.addAction("DEVICE_MUSIC_INFO");
        intentFilter.addAction("DEVICE_PLAY_MUSICID");
        intentFilter.addAction("DEVICE_PLAY_MUSIC_TOTAL");
        intentFilter.addAction("DEVICE_PLAY_CUR_TIME");
        intentFilter.addAction("DEVICE_PLAY_TOTAL_TIME");
        intentFilter.addAction("DEVICE_REP_MODE");
        intentFilter.addAction("DEVICE_RHYTHM_STATUS");
        intentFilter.addAction("DEVICE_VOLUME");
        intentFilter.addAction("DEVICE_MODE_ONLINE");
        intentFilter.addAction("DEVICE_WORK_MODE");
        intentFilter.addAction("DEVICE_FM_LIST");
        intentFilter.addAction("DEVICE_FM_CURRENT_FREQ");
        intentFilter.addAction("DEVICE_LIST_OVER");
        intentFilter.addAction("DEVICE_FM_SEARCH");
        intentFilter.addAction("DEVICE_SOFTWARE_VERSION");
        intentFilter.addAction("DEVICE_EQ_MODE");
        intentFilter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        intentFilter.addAction("DEVICE_VOLTAGE");
        intentFilter.addAction("DEVICE_PLAY_STATUS");
        intentFilter.addAction("DEVICE_A2DP_STATUS");
        intentFilter.addAction("DEVICE_SET_KEY_VAL");
        intentFilter.addAction("DEVICE_LIST_OVER");
        intentFilter.addAction("DEVICE_MUTE_STATUS");
        intentFilter.addAction("BT_AI_ENTER");
        //解析声音参数
        intentFilter.addAction("DEVICE_VOLUME_BASS");
        intentFilter.addAction("DEVICE_VOLUME_TREBLE");
        //解析麦克风参数
        intentFilter.addAction("DEVICE_MIC_VOLUME");
        intentFilter.addAction("DEVICE_MIC_ECHO");
        intentFilter.addAction("DEVICE_MIC_TREBLE");
        intentFilter.addAction("DEVICE_MIC_BASS");
        //彩灯灯光音频模式
        intentFilter.addAction("DEVICE_LAMP_SCENE_MODE");
        intentFilter.addAction("DEVICE_SUB_CFG");
        return intentFilter;
    }

    /**
     * Obtained in onCreate and kept so that onDestroy unregisters the receiver from the same
     * manager it was registered with.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * LocalBroadcastManager delivers on the main thread. Each case reads the DeviceMessage stored
     * under an extra named after the action and casts its payload to the type that action carries,
     * mostly int[]. A payload of a different type throws ClassCastException.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An action that is in the filter but has no case here matches nothing and is dropped
            // without effect.
            switch (intent.getAction()) {
                case "DEVICE_VOLUME_BASS":
                    // The payload is an int array whose first element is the value.
                    DeviceMessage bassMessage = (DeviceMessage) intent.getSerializableExtra("DEVICE_VOLUME_BASS");
                    AppContent.getInstance().volumeSettings.volumeBass = ((int[]) bassMessage.getData())[0];
                    break;
                case "DEVICE_VOLUME_TREBLE":
                    // Has the same shape as the bass case. No event is posted for this value or
                    // for the other tone and microphone values, so they change in AppState
                    // silently.
                    DeviceMessage trebleMessage = (DeviceMessage) intent.getSerializableExtra("DEVICE_VOLUME_TREBLE");
                    AppContent.getInstance().volumeSettings.volumeTreble = ((int[]) trebleMessage.getData())[0];
                    break;
                case "DEVICE_MIC_VOLUME":
                    DeviceMessage micVolumeMessage = (DeviceMessage) intent.getSerializableExtra("DEVICE_MIC_VOLUME");
                    AppContent.getInstance().volumeSettings.micVolume = ((int[]) micVolumeMessage.getData())[0];
                    break;
                case "DEVICE_MIC_ECHO":
                    DeviceMessage micEchoMessage = (DeviceMessage) intent.getSerializableExtra("DEVICE_MIC_ECHO");
                    AppContent.getInstance().volumeSettings.micEcho = ((int[]) micEchoMessage.getData())[0];
                    break;
                case "DEVICE_MIC_TREBLE":
                    DeviceMessage micTrebleMessage = (DeviceMessage) intent.getSerializableExtra("DEVICE_MIC_TREBLE");
                    AppContent.getInstance().volumeSettings.micTreble = ((int[]) micTrebleMessage.getData())[0];
                    break;
                case "DEVICE_MIC_BASS":
                    DeviceMessage micBassMessage = (DeviceMessage) intent.getSerializableExtra("DEVICE_MIC_BASS");
                    AppContent.getInstance().volumeSettings.micBass = ((int[]) micBassMessage.getData())[0];
                    break;
                case "DEVICE_MUSIC_NAME":
                    break;
                case "DEVICE_MUSIC_LIST":
                    DeviceMessage listMessage = (DeviceMessage) intent.getSerializableExtra("DEVICE_MUSIC_LIST");
                    MusicList musicList = (MusicList) listMessage.getData();
                    // While a list load is running, names go through addToMusicList, which drops
                    // empty names, and a counter paces LOAD_FINISH. The counter goes up once per
                    // message, and when it reaches 10 it is reset to 1 and the event is posted.
                    // Starting from 1, the ninth message takes it to 10, so LOAD_FINISH fires once
                    // per nine messages, counting the empty ones as well.
                    if (AppContent.getInstance().volumeSettings.isListLoading()) {
                        addToMusicList(musicList.getName());
                        int loadCount = AppContent.getInstance().volumeSettings.getLoadCount();
                        AppContent.getInstance().volumeSettings.setLoadCount(++loadCount);
                        if (AppContent.getInstance().volumeSettings.getLoadCount() >= 10) {
                            AppContent.getInstance().volumeSettings.setLoadCount(1);
                            EventBus.getDefault().post(new MessageEvent("LOAD_FINISH"));
                        }
                    } else {
                        // Outside a load, the name is added as it is, empty strings included, to
                        // the list chosen by the current SD-card flag.
                        List<String> nameList;
                        if (AppContent.getInstance().volumeSettings.isSdCardMode()) {
                            nameList = AppContent.getInstance().volumeSettings.getSdMusicList();
                        } else {
                            nameList = AppContent.getInstance().volumeSettings.getUsbMusicList();
                        }
                        nameList.add(musicList.getName());
                    }
                    // Posted on both paths, once for each name received.
                    EventBus.getDefault().post(new MessageEvent("UP_DEV_MUSIC_LIST"));
                    break;
                case "DEVICE_MUSIC_INFO":
                    DeviceMessage infoMessage = (DeviceMessage) intent.getSerializableExtra("DEVICE_MUSIC_INFO");
                    // Expects at least four ints: play index, song count, total time and current
                    // time, at positions 0 to 3. For example, {4, 20, 180, 35} means item 4 of 20,
                    // at 35 of a total of 180. The event name follows the SD-card flag at the
                    // moment the report arrives.
                    int[] params = (int[]) infoMessage.getData();
                    PlayProgress playProgress = new PlayProgress();
                    playProgress.setCurrentTime(params[3]);
                    playProgress.setTotalTime(params[2]);
                    playProgress.setPlayIndex(params[0]);
                    playProgress.setSongCount(params[1]);
                    if (AppContent.getInstance().volumeSettings.isSdCardMode()) {
                        EventBus.getDefault().post(new MessageEvent("DEV_CURR_PLAY_SD_MUSIC", playProgress));
                    } else {
                        EventBus.getDefault().post(new MessageEvent("DEV_CURR_PLAY_USB_MUSIC", playProgress));
                    }
                    break;
                case "DEVICE_VOLUME":
                    DeviceMessage volumeMessage = (DeviceMessage) intent.getSerializableExtra("DEVICE_VOLUME");
                    int[] volume = (int[]) volumeMessage.getData();
                    // The value is stored twice, through setVolume and through setVolumeChange,
                    // with VOLUME_LEVE posted in between. A subscriber that runs during that post
                    // still sees the previous volume-change value.
                    AppContent.getInstance().volumeSettings.setVolume(volume[0]);
                    Log.e("TAG", "onReceive: DEVICE_VOLUME  " + AppContent.getInstance().volumeSettings.getVolume());
                    EventBus.getDefault().post(new MessageEvent("VOLUME_LEVE"));
                    AppContent.getInstance().volumeSettings.setVolumeChange(volume[0]);
                    break;
                case "DEVICE_MODE_ONLINE":
                    DeviceMessage onlineMessage = (DeviceMessage) intent.getSerializableExtra("DEVICE_MODE_ONLINE");
                    int[] modeOnline = (int[]) onlineMessage.getData();
                    // Element 0 is the USB state and element 1 the SD-card state. Zero means
                    // absent and clears that medium's list; any other value means present. Both
                    // checks run every time, so one report always posts two events; for example,
                    // {1, 0} posts UDISK_INSERT and then SDCARD_PULLOUT.
                    Log.e("TAG", "onReceive:DEVICE_MODE_ONLINE  " + Arrays.toString(modeOnline));
                    /***********************U盘**********************/
                    if (modeOnline[0] == 0) {
                        AppContent.getInstance().volumeSettings.setUsbOnline(false);
                        AppContent.getInstance().volumeSettings.getUsbMusicList().clear();
                        //挂载U盘//卸载U盘
                        EventBus.getDefault().post(new MessageEvent("UDISK_PULLOUT"));
                    } else {
                        AppContent.getInstance().volumeSettings.setUsbOnline(true);
                        EventBus.getDefault().post(new MessageEvent("UDISK_INSERT"));
                    }
                    /***********************SD卡**********************/
                    if (modeOnline[1] == 0) {
                        AppContent.getInstance().volumeSettings.setSdCardOnline(false);
                        AppContent.getInstance().volumeSettings.getSdMusicList().clear();
                        //挂载SD卡//卸载SD卡
                        EventBus.getDefault().post(new MessageEvent("SDCARD_PULLOUT"));
                    } else {
                        AppContent.getInstance().volumeSettings.setSdCardOnline(true);
                        //挂载SD卡//卸载SD卡
                        EventBus.getDefault().post(new MessageEvent("SDCARD_INSERT"));
                    }
                    break;
                case "DEVICE_WORK_MODE":
                    DeviceMessage workModeMessage = (DeviceMessage) intent.getSerializableExtra("DEVICE_WORK_MODE");
                    int[] workMode = (int[]) workModeMessage.getData();
                    // The stored mode picks a screen. If that screen is not current, an
                    // INTENT_ACTION event carrying its class is posted, and the inner break leads
                    // on to setModeSwitching(false). If the screen is already current, or the mode
                    // is not 0 to 4, the handler returns and the switching flag is left as it was.
                    AppContent.getInstance().volumeSettings.workMode = workMode[0];
                    Log.e("TAG", "onReceive: DEVICE_WORK_MODE  " + AppContent.getInstance().volumeSettings.workMode);
                    switch (AppContent.getInstance().volumeSettings.workMode) {
                        case 0:
                            // This compares the current screen's class with the target class.
                            if (!ActivityHelper.isCurrent(NativeMusicActivity.class)) {
                                EventBus.getDefault().post(new MessageEvent("INTENT_ACTION", NativeMusicActivity.class));
                                break;
                            }
                            return;
                        // Modes 1 and 2 also set the SD-card flag. The music list, progress and
                        // addToMusicList paths read that flag to choose between the USB and SD
                        // lists.
                        case 1:
                            //U盘  -- U盘标记
                            AppContent.getInstance().volumeSettings.setSdCardMode(false);
                            if (!ActivityHelper.isCurrent(USBPlayActivity.class)) {
                                EventBus.getDefault().post(new MessageEvent("INTENT_ACTION", USBPlayActivity.class));
                                break;
                            }
                            return;
                        case 2:
                            //存储卡  -- SD卡标记
                            AppContent.getInstance().volumeSettings.setSdCardMode(true);
                            if (!ActivityHelper.isCurrent(SDCardplayActivity.class)) {
                                EventBus.getDefault().post(new MessageEvent("INTENT_ACTION", SDCardplayActivity.class));
                                break;
                            }
                            return;
                        case 3:
                            // 收音机
                            if (!ActivityHelper.isCurrent(RadioActivity.class)) {
                                EventBus.getDefault().post(new MessageEvent("INTENT_ACTION", RadioActivity.class));
                                break;
                            }
                            return;
                        case 4:
                            // -- Aux
                            if (!ActivityHelper.isCurrent(AuxActivity.class)) {
                                EventBus.getDefault().post(new MessageEvent("INTENT_ACTION", AuxActivity.class));
                                break;
                            }
                            return;
                        default:
                            return;
                    }
                    // Reached only after a navigation event has been posted, for example for mode
                    // 3 while another screen is current.
                    AppContent.getInstance().volumeSettings.setModeSwitching(false);
                    break;
                case "DEVICE_FM_LIST":
                    break;
                case "DEVICE_FM_CURRENT_FREQ":
                    break;
                case "DEVICE_FM_SEARCH":
                    break;
                case "DEVICE_LIST_OVER":
                    break;
                case "DEVICE_SOFTWARE_VERSION":
                    break;
                case "DEVICE_EQ_MODE":
                    DeviceMessage eqModeMessage = (DeviceMessage) intent.getSerializableExtra("DEVICE_EQ_MODE");
                    // Element 0 is the mode. The value 255 means per-band values follow; they are
                    // copied from element 1 onward, one per slot of eqValues, so the array must
                    // then hold eqValues.length + 1 ints. For any other mode, the stored band
                    // values stay as they were.
                    int[] eqMode = (int[]) eqModeMessage.getData();
                    AppContent.getInstance().volumeSettings.eqMode = eqMode[0];
                    if (eqMode[0] == 255) {
                        for (int i = 0; i < AppContent.getInstance().volumeSettings.eqValues.length; i++) {
                            AppContent.getInstance().volumeSettings.eqValues[i] = eqMode[i + 1];
                        }
                    }
                    break;
                case "DEVICE_VOLTAGE":
                    break;
                case "DEVICE_PLAY_STATUS":
                    DeviceMessage playStatusMessage = (DeviceMessage) intent.getSerializableExtra("DEVICE_PLAY_STATUS");
                    int[] playStatus = (int[]) playStatusMessage.getData();
                    // Element 0 names the medium: 1 for USB, 2 for SD card, and other values are
                    // ignored. An element 1 of 0 is posted as 1, and any other value as 0; for
                    // example, {2, 0} posts DEV_CURR_ISPLAY_SD_MUSIC with 1.
                    switch (playStatus[0]) {
                        case 1:// U盘播放
                            if (playStatus[1] == 0) {// play
                                EventBus.getDefault().post(new MessageEvent("DEV_CURR_ISPLAY_USB_MUSIC", 1));
                            } else {
                                EventBus.getDefault().post(new MessageEvent("DEV_CURR_ISPLAY_USB_MUSIC", 0));
                            }
                            break;
                        case 2:// SD卡播放
                            if (playStatus[1] == 0) {// play
                                EventBus.getDefault().post(new MessageEvent("DEV_CURR_ISPLAY_SD_MUSIC", 1));
                            } else {
                                EventBus.getDefault().post(new MessageEvent("DEV_CURR_ISPLAY_SD_MUSIC", 0));
                            }
                            break;
                    }
                    break;
                case "DEVICE_A2DP_STATUS":
                    break;
                case "DEVICE_SET_KEY_VAL":
                    DeviceMessage keyMessage = (DeviceMessage) intent.getSerializableExtra("DEVICE_SET_KEY_VAL");
                    int key = ((int[]) keyMessage.getData())[0];
                    // Narrowing to byte keeps only the low eight bits, so a reported 129 (0x81)
                    // matches -127 and 147 (0x93) matches -109. Keys that are not listed are
                    // ignored.
                    switch ((byte) key) {
                        case -127:
                            // Each key handler builds a fresh PlayerController. Only play/pause
                            // also posts an event here.
                            new PlayerController().playPause();
                            EventBus.getDefault().post(new MessageEvent("DEV_BTN_PLAY_BTN"));
                            break;
                        case -126:
                            new PlayerController().playNext();
                            break;
                        case -125:
                            new PlayerController().playPrevious();
                            break;
                        case -109:// 停止
                            AppContent.getInstance().volumeSettings.setPlaying(false);
                            EventBus.getDefault().post(new MessageEvent("DEV_BTN_STOP_STATE"));
                            break;
                        default:
                            break;
                    }
                    break;
                case "DEVICE_MUTE_STATUS":
                    DeviceMessage muteMessage = (DeviceMessage) intent.getSerializableExtra("DEVICE_MUTE_STATUS");
                    // The payload here is a Boolean rather than an int array. Both branches post
                    // the same event with no value, so the new state is held only in AppState's
                    // muted flag.
                    if ((boolean) muteMessage.getData()) {// 静音  -- 静音
                        AppContent.getInstance().volumeSettings.setMuted(true);
                        EventBus.getDefault().post(new MessageEvent("DEV_MUTE_EVE_MSG"));
                    } else {// 有声音  -- 非静音
                        AppContent.getInstance().volumeSettings.setMuted(false);
                        EventBus.getDefault().post(new MessageEvent("DEV_MUTE_EVE_MSG"));
                    }
                    break;
                case "DEVICE_LAMP_SCENE_MODE":
                    DeviceMessage sceneMessage = (DeviceMessage) intent.getSerializableExtra("DEVICE_LAMP_SCENE_MODE");
                    // Unlike most cases, the payload is a boxed Integer, which the cast unboxes,
                    // and no event follows.
                    int mode = (int) sceneMessage.getData();
                    AppContent.getInstance().volumeSettings.setLampSceneMode(mode);
                    break;
                case "DEVICE_REP_MODE":
                    DeviceMessage repeatModeMessage = (DeviceMessage) intent.getSerializableExtra("DEVICE_REP_MODE");
                    int musicMode = (int) repeatModeMessage.getData();
                    // During a list load, the mode is stored and MUSICPLAYREP is posted with it,
                    // without a toast. Otherwise a toast names modes 0 to 2, and the mode is
                    // stored with no event. A mode outside 0 to 2 is still stored, just without a
                    // toast.
                    if (AppContent.getInstance().volumeSettings.isListLoading()) {
                        AppContent.getInstance().volumeSettings.setPlayMode(musicMode);
                        EventBus.getDefault().post(new MessageEvent("MUSICPLAYREP", musicMode));
                    } else {
                        switch (musicMode) {
                            case 0:
                                //列表循环
                                AppContent.getInstance().toaster.show(R.string.list_loop, 100, Gravity.CENTER);
                                break;
                            case 1:
                                //单曲
                                AppContent.getInstance().toaster.show(R.string.single_cycle, 100, Gravity.CENTER);
                                break;
                            case 2:
                                //随机
                                AppContent.getInstance().toaster.show(R.string.random_play, 100, Gravity.CENTER);
                                break;
                        }
                        AppContent.getInstance().volumeSettings.setPlayMode(musicMode);
                    }
                    break;
                case "DEVICE_SUB_CFG":
                    DeviceMessage subConfigMessage = (DeviceMessage) intent.getSerializableExtra("DEVICE_SUB_CFG");
                    // Element 0 drives the first flag and element 1 the second. Zero disables and
                    // any other value enables; for example, {0, 3} gives false and true.
                    int[] digitalConf = (int[]) subConfigMessage.getData();
                    if (digitalConf[0] == 0) {// 禁用
                        AppContent.getInstance().volumeSettings.subFirstEnabled = false;
                    } else {// 使能
                        AppContent.getInstance().volumeSettings.subFirstEnabled = true;
                    }
                    if (digitalConf[1] == 0) {// 禁用
                        AppContent.getInstance().volumeSettings.subSecondEnabled = false;
                    } else {// 使能
                        AppContent.getInstance().volumeSettings.subSecondEnabled = true;
                    }
                    break;
                case "BT_AI_ENTER":
                    break;
                case "DEVICE_CONFIGRATION":
                    break;
            }
        }
    };

    /**
     * Lets an in-process client that bound to the service call getService and use this instance
     * directly, including its public fields.
     */
    public class LocalBinder extends Binder {
        public BluetoothServiceCyleto getService() {
            return BluetoothServiceCyleto.this;
        }
    }

    /**
     * Set in onCreate from the value that BtManager.attach returns, and used by the query path of
     * onConnectionStateChanged.
     */
    private EqualizerController equalizerController;
    @Override
    public void onCreate() {
        super.onCreate();
        // Library initialisation, which passes this service as the callback, happens only on
        // devices that report Bluetooth LE. The attach call below runs either way.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            BtManager.getInstance().init(this, 1, this);
        }
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Registered here and unregistered in onDestroy, so the receiver stays registered for as
        // long as the service exists.
        localBroadcastManager.registerReceiver(receiver, buildIntentFilter());

        // The attached controller is kept so the connection handler can set the EQ mode through
        // it.
        equalizerController = BtManager.getInstance().attach(new EqualizerController());

    }

    @Override
    public void onConnectionStateChanged(int state, BluetoothDevice device) {
        Log.e("TAGGG", String.format("连接状态：%s", state));
        // The library reports 0 for a passed handshake, 1 for a lost link and 2 for a failed
        // handshake: the values of STATE_DISCONNECTED, STATE_CONNECTING and STATE_CONNECTED.
        switch (state) {
            // Both of these constants lead to the reset path. The shared AppState is replaced, the
            // connection-failed toast is shown and connected is cleared. The disconnection is
            // announced twice: as an EventBus event carrying false, and as a system-wide broadcast
            // through sendBroadcast rather than the local manager.
            case BluetoothProfile.STATE_CONNECTED:
            case BluetoothProfile.STATE_CONNECTING:
                {
                    // 重置配置
                    AppContent.getInstance().volumeSettings = null;
                    // 初始化配置
                    AppContent.getInstance().volumeSettings = new AppState();
                    // The fresh AppState takes the old one's place in AppContent, so code still
                    // holding the previous object keeps its stale values. The lines below set
                    // defaults explicitly, such as volume 127 and both the play index and position
                    // at -1.
                    AppContent.getInstance().volumeSettings.setDeviceName("");
                    AppContent.getInstance().volumeSettings.getSdMusicList().clear();
                    AppContent.getInstance().volumeSettings.getUsbMusicList().clear();
                    AppContent.getInstance().volumeSettings.setPlayIndex(-1);
                    AppContent.getInstance().volumeSettings.setPlayPosition(-1);
                    AppContent.getInstance().volumeSettings.setSdCardOnline(false);
                    AppContent.getInstance().volumeSettings.volume = 127;
                    AppContent.getInstance().volumeSettings.setUsbOnline(false);
                    AppContent.getInstance().toaster.show(R.string.connfail_tips, 100, Gravity.CENTER);
                    AppContent.getInstance().volumeSettings.setConnected(false);
                    EventBus.getDefault().post(new MessageEvent("com.cyleto.rc.BLUETOOTHDISCONNECTION", false));
                    sendBroadcast(new Intent("com.cyleto.rc.BLUETOOTHDISCONNECTION"));
                }
                break;
            // The value 0 leads to the query path, which issues the six requests below against the
            // connection manager.
            case BluetoothProfile.STATE_DISCONNECTED:
                {
                    // These requests run in this order, with the EQ mode set between the EQ and
                    // play-status requests. Connected is set and the connection event posted only
                    // after all of them have been issued.
                    BtManager.getInstance().getConnectionManager().requestWorkModeDefault();
                    BtManager.getInstance().getConnectionManager().requestDeviceStatusDefault();
                    BtManager.getInstance().getConnectionManager().requestVolumeDefault();
                    BtManager.getInstance().getConnectionManager().requestEqMode();
                    // 设置模式
                    equalizerController.setMode(0);
                    BtManager.getInstance().getConnectionManager().requestPlayStatus();
                    BtManager.getInstance().getConnectionManager().requestRepeatMode();
                    AppContent.getInstance().volumeSettings.setConnected(true);
                    // Unlike the disconnection event, which carries false, this event carries the
                    // BluetoothDevice.
                    EventBus.getDefault().post(new MessageEvent("com.cyleto.rc.BLUETOOTHCONNECTION", device));
                    break;
                }
        }
    }
    /**
     * Public and mutable, so a client that reaches the service through LocalBinder can read or
     * change it directly. It starts as null.
     */
    public String deviceAddress = null;
    /**
     * A hexadecimal literal widened to float, 992.0 here. Like deviceAddress, it is public and
     * mutable.
     */
    public float threshold = 0x3E0;

    @Override
    public void onDeviceEvent(DeviceEvent event) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, using the same receiver instance.
        localBroadcastManager.unregisterReceiver(receiver);
    }

    /**
     * Adds one device file name to the SD or USB list, chosen by the current SD-card flag, and
     * skips empty names. The path must not be null, since equals is called on it. Called only
     * while a list load is running.
     */
    private void addToMusicList(String path) {
        if (AppContent.getInstance().volumeSettings.isSdCardMode()) {
            if (path.equals("")) {
                return;
            }
            AppContent.getInstance().volumeSettings.getSdMusicList().add(path);
        } else {
            if (path.equals("")) {
                return;
            }
            AppContent.getInstance().volumeSettings.getUsbMusicList().add(path);
        }
    }



}
