/*
 * Runs a chunked firmware upgrade over a Sender. start computes a CRC16 of the whole image and
 * starts a PacketSender thread, which sends one 210-byte chunk as BT_OTA_SEND frames followed by a
 * BT_OTA_CTRL trailer with the chunk's CRC. Device replies come through the dispatcher to
 * onMessage and handlePacket; an ack reaches handleAck, which picks the same or the next chunk and
 * starts another PacketSender. A Handler on the constructing thread's Looper reports progress and
 * fires 5-second timeouts, reading counters the sending threads write. After the last chunk the
 * end command carries the image CRC.
 */
package com.cyleto.library.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.cyleto.library.callback.ProgressListener;
import com.cyleto.library.callback.Sender;
import com.cyleto.library.message.DeviceMessage;
import com.cyleto.library.service.SCCCommunication;

import java.util.Arrays;
import java.util.Map;

/**
 *
 * 升级逻辑类
 *
 */
public class OtaUpgrader implements DataListener {
    /**
     * Last device given to handlePacket; failAndRetry puts it in its broadcast, so it is null
     * before any reply arrives.
     */
    private BluetoothDevice device;
    /**
     * Holds the index the device last acknowledged, not a local count; the starting -1 goes out as
     * 0xFF in the first trailer.
     */
    private int packetIndex = -1;//ota包序号
    private byte[] firmware;
    private int channel;//发送的频道
    private Sender sender;
    private byte[] crc = new byte[2];//固件的crc校验码
    private ProgressListener progressListener;//升级进度回调界面
    /**
     * Times chunkSize gives the next offset into firmware; raised after each trailer and lowered
     * when handleAck resends a chunk.
     */
    private int sentPackets = 0;//记录已发包的个数
    private String packetType = "ONE_PACK_40_BYTE";
    private int chunkSize = 0;
    private int retryCount = 0;//表示重试的次数
    private boolean running = false;
    private BluetoothConnection dispatcher;
    private LocalBroadcastManager broadcaster;

    @Override
    public void onMessage(Map data) {
        // Only maps whose "channl" entry equals OTA_CHANNEL go on, and then "data" must hold a
        // byte array.
        Object channel = data.get("channl");
        if (channel.equals(SCCCommunication.OTA_CHANNEL)){
            BluetoothDevice device = (BluetoothDevice) data.get("device");
            byte[] packet = (byte[]) data.get("data");
            handlePacket(packet,device);
        }
    }

    /**
     * Registers itself, so each setData on the dispatcher reaches onMessage; the handler field is
     * built during construction too, so this must run on a thread with a Looper.
     */
    public OtaUpgrader(BluetoothConnection dispatcher, Context context) {
        this.dispatcher = dispatcher;
        this.dispatcher.addListener(this);
        broadcaster = LocalBroadcastManager.getInstance(context);
    }

    /**
     * Sends the firmware to the device on the given connection: chunks on FFF9, trailers and the end
     * frame on FFF8 through the sender, progress to the listener.
     */
    public void start(byte[] firmware, int channel, Sender sender, ProgressListener progressListener) {
        this.firmware = firmware;
        this.channel = channel;
        this.sender = sender;
        this.progressListener = progressListener;
        short imageCrc = (short) 0xffff;
        for (byte b : firmware) {
            imageCrc = crc16Step(imageCrc, b);
        }
        crc[0] = (byte) ((imageCrc >> 8) & 0xff);
        crc[1] = (byte) (imageCrc & 0xff);
        sentPackets = 0;
        packetIndex = -1;
        retryCount = 0;
        running = true;
        startSending();
    }

    // CRC16 (多项式 0x1021) 逐字节计算
    private short crc16Step(short crc, byte b)
    {
        // Takes b from its top bit down: each pass compares bit 7-i of b with bit 15 of crc (sign
        // extension from >> is masked off by 0x80), shifts left and XORs in 0x1021 when they
        // differ. Example: crc 0x0000 and b 0x80 give 0x9188.
        short temp;
        for (int i = 0; i < 8; i++)
        {
            temp = (short) (((crc >> 8) ^ (b << i)) & 0x80);
            crc = (short) (crc << 1);
            if (temp != 0)
            {
                crc = (short) ((crc ^ 0x1021));
            }
        }
        return crc;
    }

    // 在新线程中发送下一包
    private void startSending() {
        // Each thread sends at most one chunk or the end command; the next one is started only by
        // handleAck.
        new Thread(new PacketSender()).start();
    }

    //升级失败
    private void failAndRetry(String action, boolean flag) {
        // Reached from both timeouts and from too many resends; sends a one-byte control frame 2,
        // the same first byte as the end command, then broadcasts the failure.
        Intent intent = new Intent();
        final byte[] data = new byte[1];//发送结束字节
        data[0] = 2;
        sender.sendCommand("BT_OTA_CTRL", data, channel);
        intent.setAction("DEVICE_UPGRADE_FAILED_RETRY");
        intent.putExtra("isRetry",false);
        intent.putExtra("device",device);
        broadcaster.sendBroadcast(intent);
    }

    private int[] toUnsigned(byte[] srcData) {
        int[] desData = new int[srcData.length];
        for (int i=0; i<desData.length; i++) {
            // Masks to 0..255, so an index byte 0xFF compares as 255 in handleAck.
            desData[i] = srcData[i] & 0xFF;
        }
        return desData;
    }

    //BT_OTA_CTRL
    private void handleAck(byte[] data, BluetoothDevice device){
        handler.removeMessages(1);

        int[] tempdata;

        tempdata = toUnsigned(data);
        // tempdata[1] is the reported index; 0 after 255 is a wrap and counts as new, so the next
        // chunk goes.
        if (packetIndex == 255 && tempdata[1] == 0) {
            packetIndex = tempdata[1];
            startSending();
            retryCount = 0;
        } else if (packetIndex == 255 && tempdata[1] != 0) {
            // 255 followed by anything but 0 resends the last chunk by stepping sentPackets back;
            // a step below zero takes the reported index instead.
            sentPackets--;
            if (sentPackets < 0) sentPackets = tempdata[1];
            packetIndex = tempdata[1];
            startSending();
            retryCount = 0;
        } else if (packetIndex == 0 && tempdata[1] == 0) {
            sentPackets--;
            if (sentPackets < 0) sentPackets = tempdata[1];
            packetIndex = tempdata[1];
            startSending();
            retryCount = 0;
        } else if (packetIndex == tempdata[1]) {
            if (retryCount > 3) {//重试超过3次就放弃，返回失败
                failAndRetry("DEVICE_UPGRADE_FAILED_RETRY", true);
            } else {
                retryCount++;
                sentPackets--;
                if (sentPackets < 0) sentPackets = tempdata[1];
                packetIndex = tempdata[1];
                startSending();
            }
        } else {
            // A new index: sentPackets was already raised after the trailer, so the next chunk
            // goes. The first ack always lands here, as -1 never matches a report of 0..255.
            packetIndex = tempdata[1];
            startSending();
            retryCount = 0;
        }
    }

    private class PacketSender implements Runnable {
        @Override
        public void run() {
            // After handleReset clears running, each later pass returns here.
            if (!running) return;
            int end = -1;
            // packetType stays ONE_PACK_40_BYTE, so chunks are 210 bytes sent as 40-byte frames 50
            // ms apart.
            switch (packetType) {
                case "ONE_PACK_40_BYTE":
                    end = 2;
                    break;
                case "ONE_PACK_50_BYTE":
                    end = 3;
                    break;
                case "ONE_PACK_60_BYTE":
                    end = 4;
                    break;
                case "ONE_PACK_20_BYTE":
                    end = 0;
                    break;
                case "ONE_PACK_70_BYTE":
                    end = 5;
                    break;
                case "ONE_PACK_30_BYTE":
                    end = 1;
                    break;
            }
            int interPacketSize;
            int delay;
            switch (end) {
                case 0:
                    chunkSize = 60 * 3 + 30;
                    interPacketSize = 20;
                    delay = 25;
                    break;
                case 1:
                    chunkSize = 60 * 3 + 30;
                    interPacketSize = 30;
                    delay = 50;
                    break;
                case 2:
                    chunkSize = 60 * 3 + 30;
                    interPacketSize = 40;
                    delay = 50;
                    break;
                case 3:
                    chunkSize = 60 * 3 + 30;
                    interPacketSize = 50;
                    delay = 65;
                    break;
                case 4:
                    chunkSize = 60 * 3 + 30;
                    interPacketSize = 60;
                    delay = 80;
                    break;
                default:
                    return;
            }

            if (firmware == null) return;
            if (sentPackets * chunkSize < 0) return;
            // When the length is an exact multiple of 210, the pass where the offset equals the
            // length goes straight to the end command.
            if (firmware.length - sentPackets * chunkSize > 0) {
                byte[] data;
                // Subtracting the tail, length % chunkSize, tells whether a full chunk remains.
                // Example, 500 bytes (tail 80): passes 0 and 1 leave 420 and 210, so 210 bytes
                // each; pass 2 leaves 0, so the 80-byte tail goes.
                if (firmware.length - sentPackets * chunkSize - firmware.length % chunkSize >= chunkSize) {
                    //走到这里，表示剩余的长度大于等于chunkSize,发送完成这个长度的数据包
                    data = new byte[chunkSize];
                } else {
                    //表示除不尽，剩余的长度小于chunkSize,那么新建的数组的容量就是剩余长度
                    data = new byte[firmware.length % chunkSize];
                }
                System.arraycopy(firmware, sentPackets * chunkSize, data, 0, data.length);//添加数据到data

                // The chunk CRC runs the same routine from 0xFFFF over this chunk only.
                byte[] chunkCrc = new byte[2];
                short tempCRC = (short) 0xffff;
                for (int index = 0; index < data.length; index++) {
                    tempCRC = crc16Step(tempCRC, data[index]);
                }
                chunkCrc[0] = (byte) ((tempCRC >> 8) & 0xff);
                chunkCrc[1] = (byte) (tempCRC & 0xff);
                byte[] bytes;
                // A 210-byte chunk at 40 bytes per frame gives five frames of 40 and one of 10.
                for (int i = 0; i < data.length; i+=interPacketSize) {
                    if (i + interPacketSize < data.length) {
                        bytes = Arrays.copyOfRange(data, i, i + interPacketSize);//范围数组
                    } else {
                        bytes = Arrays.copyOfRange(data, i, data.length);//范围数组
                    }
                    sender.sendCommand("BT_OTA_SEND", bytes, channel);//注意这里：发送的内容和crc没关系
                    try {
                        Thread.sleep(delay);//每次发送完一个包，停顿一段时间再发送下一个包
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                final byte[] dataMsg = new byte[4];//发送结束字节
                dataMsg[0] = 5;
                dataMsg[1] = (byte) packetIndex;
                dataMsg[2] = chunkCrc[0];
                dataMsg[3] = chunkCrc[1];
                sender.sendCommand("BT_OTA_CTRL", dataMsg, channel);
                // Counted as sent before its ack arrives; without an ack within 5 s the handler
                // fails the upgrade.
                sentPackets++;
                handler.sendEmptyMessageDelayed(1, 5000L);
            } else {
                // 固件已全部发送，发送结束命令并等待最终结果
                sender.sendCommand("BT_OTA_CTRL", new byte[]{2, crc[0], crc[1]}, channel);
                // Swaps the ack timeout for the final-result timeout, which only a first-byte-4
                // reply cancels.
                handler.removeMessages(1);
                handler.sendEmptyMessageDelayed(2, 5000L);
            }
            handler.sendEmptyMessage(0);
        }
    }

    // 0: 刷新进度  1: 等待包确认超时  2: 等待最终结果超时
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            // Runs on the Looper of the thread that built this object, while sentPackets is
            // written by the sending threads.
            super.handleMessage(msg);
            switch(msg.what){
                case 0:
                    // Example: 2 chunks of 210 sent from 500 bytes gives 420 / 500 × 100 = 84. The
                    // last chunk may be short, so the count is capped at 100.
                    if (progressListener != null)
                        progressListener.onProgress(Math.min(100, (int)(sentPackets * chunkSize / (firmware.length * 1.0f) * 100f)));
                    break;
                case 1:
                    failAndRetry("DEVICE_UPGRADE_FINAL_RESULT", false);
                    break;
                case 2:
                    failAndRetry("DEVICE_UPGRADE_FINAL_RESULT",false);
                    break;
                default:
                    break;
            }
        }
    };

    public void handleReset(byte[] data,int channel){
        // Only a first byte 2 resets: the ack timeout is dropped, later sender passes return at
        // once and progress reports stop.
        if (data[0] == 0x02) {
            handler.removeMessages(1);
            running = false;//reset重启升级,重置升级状态
            progressListener = null;
        }
    }

    public void handlePacket(byte[] data, BluetoothDevice device) {
        Intent intent = new Intent();
        this.device=device;
        // First byte 4 is the final result, 3 success or failure, 5 an ack; an unmatched second
        // byte leaves the final-result intent without its extra and the 3 intent without an
        // action.
        switch (data[0]) {
            case 4:
                handler.removeMessages(2);
                intent.setAction("DEVICE_UPGRADE_FINAL_RESULT");
                if (data[1]==0){
                    intent.putExtra("DEVICE_UPGRADE_FINAL_RESULT",new DeviceMessage(false,device));
                }else if (data[1]==1){
                    intent.putExtra("DEVICE_UPGRADE_FINAL_RESULT",new DeviceMessage(true,device));
                }
                break;
            case 3:
                switch (data[1]) {
                    case 1://success
                        intent.setAction("DEVICE_UPGRADE_SUCC");
                        break;
                    case 0://fail
                        intent.setAction("DEVICE_UPGRADE_FAILED");
                        break;
                }
                break;
            case 5:
                handleAck(data,this.device);
                break;
        }
        // Acks stay internal; every other reply, unknown first bytes included, is broadcast.
        if (data[0] != 5)
            broadcaster.sendBroadcast(intent);//发送广播，用于界面监听
    }
}
