/*
 * Wraps one Bluetooth transport chosen by mode and turns app requests into command frames. The
 * constructor picks BleServiceBridge for modes 0, 1 and any other value, on API 18 or later, or
 * ClassicService for mode 2, and points transport at it. Every request method builds a frame with
 * CommandBuilder.build from a Protocol.Command ordinal and sends it through transport on a
 * channel; the Default variants use channel 0. connect, disconnectDevice and startScan branch on
 * mode again and call the chosen service directly.
 */
package com.cyleto.library.connection;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;

import com.cyleto.library.callback.BluetoothCallback;
import com.cyleto.library.callback.Sender;
import com.cyleto.library.codec.CommandBuilder;
import com.cyleto.library.protocol.Protocol;
import com.cyleto.library.service.BleServiceBridge;
import com.cyleto.library.service.ClassicService;

import java.util.HashMap;
import java.util.Map;

public class ConnectionManager {
    private BleServiceBridge bleService;
    private ClassicService classicService;
    /**
     * Public and set in the constructor; every send goes through it, so it is the BLE bridge
     * unless mode is 2.
     */
    public Sender transport;
    private BluetoothCallback listener;
    /**
     * connect, disconnectDevice and startScan test only for 2; every other value means the BLE
     * bridge, as in the constructor's default.
     */
    private int mode = 0;//mode的定义 0： 兼容低功耗和经典  1： 只适用于低功耗  2：B23
    /**
     * Both caches are emptied only in disconnectDevice, when bleService.disconnectAt returns
     * false.
     */
    private Map<String, String> valueCache = new HashMap<>();
    private Map<String, String> keyCache = new HashMap<>();

    public ConnectionManager(Context context, int mode, BluetoothCallback callback){
        this.mode = mode;
        this.listener = callback;
        // Modes 0, 1 and default build the same BLE bridge; below API 18 construction fails with a
        // RuntimeException, so no instance exists without a transport.
        switch(mode){
            case 0:
                //如果版本是4.3以下抛出异常
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    bleService = new BleServiceBridge(context);
                    transport = bleService;
                    bleService.setListener(this.listener);
                }else {
                    //如果是4.3以下，抛出异常
                    throw new RuntimeException("This phone nonsupport Bluetooth Low Energy device");
                }
                break;
            case 1:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    bleService = new BleServiceBridge(context);
                    transport = bleService;
                    bleService.setListener(this.listener);
                }else {
                    //如果是4.3以下，抛出异常
                    throw new RuntimeException("This phone nonsupport Bluetooth Low Energy device");
                }
                break;
            case 2:
                // Mode 2 needs no API check and leaves bleService null.
                classicService = new ClassicService(context);
                transport = classicService;
                classicService.setCallback(this.listener);
                break;
            default:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    bleService = new BleServiceBridge(context);
                    transport = bleService;
                    bleService.setListener(this.listener);
                }else {
                    //如果是4.3以下，抛出异常
                    throw new RuntimeException("This phone nonsupport Bluetooth Low Energy device");
                }
                break;
        }

    }

    //蓝牙声音设置
    public void setVolume(int volume, int channel){
        // Same BT_VOLUME code, 23, as requestVolume; only the volume argument to build differs.
        byte[] data = CommandBuilder.build((byte) Protocol.Command.BT_VOLUME.ordinal(), volume);
        transport.send(data, channel);
    }
    //连接蓝牙接口
    public void connect(BluetoothDevice device){
        // Mode 2 goes to the classic service; every other mode to the BLE bridge.
        if (mode == 2) {
            classicService.connect(device);
        } else {// 4.3以上使用BLE
            // Reaching here with any mode but 2 means the constructor already passed this same API
            // 18 check, so it always holds.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                bleService.connectDevice(device);
            }
        }
    }

    //断开连接接口，已手动点断开来判断
    public boolean disconnect(){
        // Always channel 0.
        return disconnectDevice(0);
    }

    /**
     * Returns true in every path, whatever the service reports.
     */
    public boolean disconnectDevice(int channel) {
        if (mode == 2) {
            classicService.disconnect(channel);
        } else {// 4.3以上使用BLE
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // The caches are emptied only when disconnectAt returns false; mode 2 never
                // touches them.
                if (!bleService.disconnectAt(channel)) {// 切记断开后需要将本地缓存命令集合清空
                    keyCache.clear();
                    valueCache.clear();
                }
            }
        }
        return true;
    }
    //扫描方法
    public void startScan() {
        if (mode == 2) {
            classicService.startScan();
        } else {// 4.3以上使用BLE
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                bleService.startScan();
            }
        }
    }
    // 以某个通道向子机请求电量
    public void requestVoltage(int channel) {
        // Command codes are enum ordinals cast to byte, so BT_DEV_VOLTAGE goes out as 8; inserting
        // or reordering enum constants changes what every request sends.
        byte[] data = CommandBuilder.build((byte) Protocol.Command.BT_DEV_VOLTAGE.ordinal());
        transport.send(data, channel);
    }
    // 以通道0向子机请求电量
    public void requestVoltageDefault() {
        requestVoltage(0);
    }
    // 以某个通道向子机请求蓝牙a2dp状态
    public void requestA2dpStatus(int channel) {
        // BT_A2DP_STATUS is code 20.
        byte[] data = CommandBuilder.build((byte) Protocol.Command.BT_A2DP_STATUS.ordinal());
        transport.send(data, channel);
    }
    // 以通道0向子机请求蓝牙a2dp状态
    public void requestA2dpStatusDefault() {
        requestA2dpStatus(0);
    }
    // 以某个通道向子机请求当前设备
    public void requestDeviceStatus(int channel) {
        // BT_DEVICE_STATUS is code 21.
        byte[] data = CommandBuilder.build((byte) Protocol.Command.BT_DEVICE_STATUS.ordinal());
        transport.send(data, channel);
    }
    // 以通道0向子机请求当前设备
    public void requestDeviceStatusDefault() {
        requestDeviceStatus(0);
    }
    // 以某个通道向子机请求工作模式
    public void requestWorkMode(int channel) {
        // BT_WORK_MODE is code 22.
        byte[] data = CommandBuilder.build((byte) Protocol.Command.BT_WORK_MODE.ordinal());
        transport.send(data, channel);
    }
    // 以通道0向子机请求工作模式
    public void requestWorkModeDefault() {
        requestWorkMode(0);
    }
    // 以某个通道信息向子机请求音量
    public void requestVolume(int channel) {
        // Query form of BT_VOLUME, code 23, with no payload.
        byte[] data = CommandBuilder.build((byte) Protocol.Command.BT_VOLUME.ordinal());
        transport.send(data, channel);
    }
    // 以默认通道0向子机请求音量
    public void requestVolumeDefault() {
        requestVolume(0);
    }
    /**
     * Set Volume Level
     *
     * @param volume value
     */
    public void setVolumeLevel(int volume) {
        // Always channel 0.
        setVolume(volume, 0);
    }
    // 以默认通道向子机请求信息
    public void requestModeInfoDefault() {
        requestModeInfo(0);
    }
    //	以某个通道向子机请求信息
    public void requestModeInfo(int channel) {
        // Sends APP_GET_MODE_INFO (code 54) through build with a null payload.
        byte[] data = CommandBuilder.build((byte)Protocol.Command.APP_GET_MODE_INFO.ordinal(), null);
        transport.send(data, channel);
    }
    // 以通道0向子机请求EQ模式
    public void requestEqMode() {
        // EQ mode, play status and repeat mode take no channel parameter and always use channel 0;
        // their codes are 34, 33 and 35.
        transport.send(CommandBuilder.build((byte) Protocol.Command.BT_EQ_MODE.ordinal()), 0);
    }
    // 以通道0向子机请求播放状态
    public void requestPlayStatus() {
        transport.send(CommandBuilder.build((byte) Protocol.Command.BT_PLAY_STATUS.ordinal()), 0);
    }
    // 以通道0向子机请求循环模式
    public void requestRepeatMode() {
        transport.send(CommandBuilder.build((byte) Protocol.Command.BT_REP_MODE.ordinal()), 0);
    }
    // 以默认通道向子机请求信息
    public void requestSubConfigDefault() {
        requestSubConfig(0);
    }
    //	以某个通道向子机请求信息
    public void requestSubConfig(int channel) {
        // BT_SUB_CFG is the last constant, code 66, sent with the same null-payload build overload
        // as requestModeInfo.
        byte[] data = CommandBuilder.build((byte)Protocol.Command.BT_SUB_CFG.ordinal(), null);
        transport.send(data, channel);
    }
}
