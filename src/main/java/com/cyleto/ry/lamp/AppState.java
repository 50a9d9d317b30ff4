/*
 * Holds app-wide device and screen state in plain fields: connection and scanning, playback and
 * song lists, equalizer and mic levels, FM channels, lamp colour and scene, and shake options.
 * Almost every member is a bare getter or setter with no checks, so callers keep values in range
 * themselves. A few do more: setPresetValues copies into a fixed array, setVolumeChange posts a
 * CHANGVOLUME event, and setLampSceneMode updates sceneMode and sceneIndex together. List and
 * array getters hand out the live objects, and the device list is static, shared by every
 * instance.
 */
package com.cyleto.ry.lamp;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import com.cyleto.ry.event.MessageEvent;

/**
 * 存储各种全局状态
 */
public class AppState {

    /**
     * The lamp scene selected on the scenes page, -1 when none.
     */
    public int sceneIndex = -1;

    private int currentIndex = -1;
    private int retryCount = 0;
    private boolean connected = false;
    private boolean scanning = false;
    private boolean paired = false;
    private int pairState = 0;
    private boolean alarmOn = false;

    public int sceneMode = 1;
    public int brightness = 127; //亮度
    public boolean lampOn =false; // 台灯开关
    /**
     * Four channels in rgbw order; only the first starts at 255.
     */
    public float rgbw[] = {255, 0, 0, 0}; //色值
    public float rgbwLimit[] = {255, 255, 127, 255}; //色值
    public float temperature = 0;

    /**
     * final fixes only the reference; the six entries can still be written.
     */
    public final int[] seekSteps = {0, 215, 155, 100, 45, 260};

    private int rgbModeIndex = -1;
    public int lightLevel=0;
    public int volume=0;
    public int eqIndex =0;
    /**
     * Eight band values, each 12 by default, the same as presetValues.
     */
    public int[] eqValues = {12, 12, 12, 12, 12, 12, 12, 12};


    /**
     * Fixed at eight entries; setPresetValues writes into this array rather than replacing it.
     */
    private int[] presetValues ={12, 12, 12, 12, 12, 12, 12, 12};
    private int volumeChange = 0;
    public int extra1 = 0;
    public int extra2 = 0;
    public int extra3 = 0;
    public int extra4 = 0;
    public int extra5 = 0;
    public int extra6 = 0;
    private boolean eqEnabled = false;
    private int eqType = 1;
    private int eqPreset = 0;
    private List<String> presetNames = new ArrayList<String>();
    private int playIndex = -1;
    private boolean playing = false;
    private boolean repeat = false;
    private boolean shuffle = false;
    private int playPosition = 0;
    private List<String> playlist = new ArrayList<String>();
    private int deviceIndex = -1;
    private boolean scanEnabled = false;
    private boolean discovering = false;
    private boolean btEnabled = false;
    // One list for every AppState: the search screen keeps showing it after a disconnection
    // replaces the AppState.
    private static ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
    private String deviceName = "";
    private String deviceAddress = "";
    private int connectIndex = -1;
    private boolean autoConnect = false;
    private int batteryLevel = 0;
    private boolean notify = true;
    /**
     * The stored FM channels in MHz, e.g. 98.5.
     */
    public List<Float> fmChannels = new ArrayList<>();
    private int gain = 0;
    public boolean enabled = true;
    public boolean soundOn = true;

    /**
     * Returns the public field's list itself, so edits through either reach the same channels.
     */
    public List<Float> getFmChannels() {
        return fmChannels;
    }

    /**
     * The device's work mode: 0 BT music, 1 USB, 2 SD, 3 FM, 4 AUX; -1 until it is reported.
     */
    public int workMode = -1;
    /**
     * These int and boolean fields up to subSecondEnabled have no initializer, so they start at 0
     * or false.
     */
    public int eqMode;
    public int volumeBass;
    public int volumeTreble;
    public int micVolume;
    public int micEcho;
    public int micTreble;
    public int micBass;
    public boolean subFirstEnabled;
    public boolean subSecondEnabled;
    private boolean sdCardOnline = false;
    private boolean usbOnline = false;
    /**
     * Which list the device's song names go to: the SD card's (true) or the USB stick's.
     */
    private boolean sdCardMode = false;
    private ArrayList<String> sdMusicList = new ArrayList<String>();
    private ArrayList<String> usbMusicList = new ArrayList<String>();
    /**
     * 0 list loop, 1 single, 2 random.
     */
    private int playMode = 0;
    private boolean nativePlaying = false;
    private boolean devicePlayback = false;
    private boolean modeSwitching = false;
    /**
     * True while a song screen loads its first page of names; the repeat-mode report is then
     * stored without a toast.
     */
    private boolean listLoading = true;
    private int loadCount = 1;
    private int totalChannels = 0;

    public boolean isSdCardOnline() {
        return sdCardOnline;
    }

    public void setSdCardOnline(boolean online) {
        sdCardOnline = online;
    }

    public boolean isUsbOnline() {
        return usbOnline;
    }

    public void setUsbOnline(boolean online) {
        usbOnline = online;
    }

    public boolean isSdCardMode() {
        return sdCardMode;
    }

    public void setSdCardMode(boolean sdCard) {
        sdCardMode = sdCard;
    }

    /**
     * The live list; callers fill and clear it directly.
     */
    public ArrayList<String> getSdMusicList() {
        return sdMusicList;
    }

    public ArrayList<String> getUsbMusicList() {
        return usbMusicList;
    }

    /**
     * isMuted and setMuted are inverse views of soundOn; there is no separate mute field.
     */
    public boolean isMuted() {
        return !soundOn;
    }

    public void setMuted(boolean muted) {
        soundOn = !muted;
    }

    public int getPlayMode() {
        return playMode;
    }

    public void setPlayMode(int mode) {
        playMode = mode;
    }

    public boolean isNativePlaying() {
        return nativePlaying;
    }

    public void setNativePlaying(boolean play) {
        nativePlaying = play;
    }

    public boolean isDevicePlayback() {
        return devicePlayback;
    }

    public void setDevicePlayback(boolean device) {
        devicePlayback = device;
    }

    public boolean isModeSwitching() {
        return modeSwitching;
    }

    public void setModeSwitching(boolean switching) {
        modeSwitching = switching;
    }

    public boolean isListLoading() {
        return listLoading;
    }

    /**
     * listLoading starts true, so the first song screen counts as loading before any call.
     */
    public void setListLoading(boolean loading) {
        listLoading = loading;
    }

    public int getLoadCount() {
        return loadCount;
    }

    public void setLoadCount(int count) {
        loadCount = count;
    }

    public int getTotalChannels() {
        return totalChannels;
    }

    public void setTotalChannels(int total) {
        totalChannels = total;
    }

    /**
     * True once any channel is stored; an empty list counts as not loaded.
     */
    public boolean isFmListLoaded() {
        return !fmChannels.isEmpty();
    }

    public int getGain() {
        return gain;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public void setDeviceName(String name) {
        deviceName = name;
    }

    public void setConnected(boolean connect) {
        connected = connect;
    }

    /**
     * Copies by index into the existing eight-entry array, so anyone holding getPresetValues sees
     * the change. More than eight values throws ArrayIndexOutOfBoundsException partway through,
     * and fewer leave the later entries as they were.
     */
    public void setPresetValues(int[] values) {
        for (int i = 0; i < values.length; i++) {
            presetValues[i] = values[i];
        }
    }

    public void setRgbModeIndex(int value) {
        rgbModeIndex = value;
    }

    public void setDeviceAddress(String address) {
        deviceAddress = address;
    }

    public void setScanning(boolean sc) {
        scanning = sc;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Writes the public volume field directly; unlike setVolumeChange it posts no event.
     */
    public void setVolume(int value) {
        volume = value;
    }



    public void setPaired(boolean pair) {
        paired = pair;
    }

    public boolean isPaired() {
        return paired;
    }

    // 修改后通知订阅者
    public void setVolumeChange(int value) {
        // Stored before posting, so a subscriber reading getVolumeChange sees the new value; the
        // event is posted on every call, even when the value is unchanged.
        volumeChange = value;
        EventBus.getDefault().post(new MessageEvent("CHANGVOLUME"));
    }

    public void setAlarmOn(boolean alarm) {
        alarmOn = alarm;
    }

    public boolean isAlarmOn() {
        return alarmOn;
    }

    public int getRgbModeIndex() {
        return rgbModeIndex;
    }

    public void setEqType(int value) {
        eqType = value;
    }

    public void setEqEnabled(boolean enabled) {
        eqEnabled = enabled;
    }

    public int getVolume() {
        return volume;
    }

    public void setPlayIndex(int value) {
        playIndex = value;
    }

    public void setShuffle(boolean shuf) {
        shuffle = shuf;
    }

    public void setEqPreset(int value) {
        eqPreset = value;
    }

    public void setRepeat(boolean rep) {
        repeat = rep;
    }

    /**
     * Returns the live array, so writes by the caller change this state.
     */
    public int[] getPresetValues() {
        return presetValues;
    }

    public int getVolumeChange() {
        return volumeChange;
    }

    public void setPlayPosition(int value) {
        playPosition = value;
    }

    public void setPlaying(boolean play) {
        playing = play;
    }

    public void setDeviceIndex(int index) {
        deviceIndex = index;
    }

    public void setDiscovering(boolean dis) {
        discovering = dis;
    }

    public boolean isEqEnabled() {
        return eqEnabled;
    }

    public int getEqType() {
        return eqType;
    }

    public void setConnectIndex(int value) {
        connectIndex = value;
    }

    public void setScanEnabled(boolean enabled) {
        scanEnabled = enabled;
    }

    public void setBatteryLevel(int level) {
        batteryLevel = level;
    }

    public void setAutoConnect(boolean connect) {
        autoConnect = connect;
    }

    public boolean isShuffle() {
        return shuffle;
    }

    public void setGain(int value) {
        gain = value;
    }

    public void setNotify(boolean n) {
        notify = n;
    }

    public boolean isRepeat() {
        return repeat;
    }

    public int getPlayIndex() {
        return playIndex;
    }

    public int getEqPreset() {
        return eqPreset;
    }


    /**
     * Live list, empty until a caller adds names.
     */
    public List<String> getPresetNames() {
        return presetNames;
    }

    public boolean isPlaying() {
        return playing;
    }

    public boolean isDiscovering() {
        return discovering;
    }

    public int getPlayPosition() {
        return playPosition;
    }

    public int getDeviceIndex() {
        return deviceIndex;
    }

    public List<String> getPlaylist() {
        return playlist;
    }

    public boolean isScanEnabled() {
        return scanEnabled;
    }

    /**
     * The static list itself: adding or clearing through any instance changes what every instance
     * returns.
     */
    public ArrayList<BluetoothDevice> getDevices() {
        return devices;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public boolean isAutoConnect() {
        return autoConnect;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public boolean isNotify() {
        return notify;
    }



    /**
     * The tab LbEqActivity shows: 0 volume, 1 equalizer, 2 mic.
     */
    public int eqTabIndex = 0;
    /**
     * The angle of the colour reel.
     */
    public float colorDegree = 0;
    /**
     * A preset position EqPresetsActivity scrolls to once, -1 when none.
     */
    private int pendingPosition = -1;
    /**
     * What a shake does: 0 song, 1 light, 2 mode.
     */
    private int shakeMode = 0;
    private boolean shakeActive = false;
    private boolean stopFlag = false;
    private boolean deviceReady = false;

    public int getPendingPosition() {
        return pendingPosition;
    }

    public void setPendingPosition(int position) {
        pendingPosition = position;
    }

    public int getShakeMode() {
        return shakeMode;
    }

    public void setShakeMode(int mode) {
        shakeMode = mode;
    }

    public void setShakeActive(boolean active) {
        shakeActive = active;
    }

    public void setStopFlag(boolean stop) {
        stopFlag = stop;
    }

    public void setDeviceReady(boolean ready) {
        deviceReady = ready;
    }

    /**
     * The lamp scene the device reports: 0 is off and scene k is the scenes page's position k - 1,
     * since the page sends position + 1.
     */
    public void setLampSceneMode(int mode) {
        // For example, mode 3 gives sceneIndex 2, and mode 0 gives -1, the same value as no
        // selection.
        sceneMode = mode;
        sceneIndex = mode - 1;
    }

}
