package com.cyleto.library.callback;

/**
 * Describe:发送通道
 */

public interface Sender {
//    按通道发送一帧命令
    void send(byte[] data, int channel);

//    按名字发送到对应特征值
    void sendCommand(String name, byte[] data, int channel);
}
