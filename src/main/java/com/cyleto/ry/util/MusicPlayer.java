package com.cyleto.ry.util;

import com.cyleto.library.BtManager;
import com.cyleto.library.codec.CommandBuilder;
import com.cyleto.library.protocol.Protocol;
import com.cyleto.ry.base.AppContent;

/**
 * The app's shared player commands: named writes to the Buildwin link and the shake command.
 */
public class MusicPlayer {
    private static MusicPlayer instance;

    public static MusicPlayer getInstance() {
        if (instance == null)
            instance = new MusicPlayer();
        return instance;
    }

    /**
     * Sends a named command that BluetoothService registered with the Buildwin SDK.
     */
    public void sendCommand(String name, byte[] data) {
        AppContent.getInstance().buildwinService.getPowerControl().customMethod(name, data);
    }

    /**
     * Sends the protocol's BT_SHAKE command to the speaker with the shake screen's choice: 1 song,
     * 2 lamp scene, 3 work mode.
     */
    public void handleShake(int type) {
        BtManager.getInstance().getConnectionManager().transport.send(
                CommandBuilder.build((byte) Protocol.Command.BT_SHAKE.ordinal(), type), 0);
    }
}
