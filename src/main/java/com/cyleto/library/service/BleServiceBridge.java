/*
 * Binds to the SCCCommunication service and turns send calls into a queue that is written to the
 * device one entry at a time. Commands and data are added to pendingCommands. Once the service
 * connects, sendRunnable polls every 30 ms and writes the head of the queue whenever canSend is
 * true. canSend is cleared after each write. It is set again either by the service's write result
 * through onResult or by a 3 s timeout message on sendHandler. Scanning, enabling Bluetooth and
 * connecting go straight to the adapter or the service.
 */
package com.cyleto.library.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.cyleto.library.BleManager;
import com.cyleto.library.callback.BluetoothCallback;
import com.cyleto.library.callback.BooleanListener;
import com.cyleto.library.callback.ProgressListener;
import com.cyleto.library.message.CommandPacket;
import com.cyleto.library.message.DeviceEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BleServiceBridge extends BleManager implements BooleanListener {
    private Context context;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private SCCCommunication communication;
    private BluetoothCallback stateListener;
    private Handler handler = new Handler();
    /**
     * Shared between sendCommand and sendData, which append, and sendRunnable, which removes from
     * the front. When more than 20 entries are waiting, the next add first discards all of them.
     */
    private List<CommandPacket> pendingCommands = new ArrayList<>();
    /**
     * Gate for the send loop: false from a write until its result arrives or the 3 s timeout
     * fires.
     */
    private boolean canSend = true;
    /**
     * The send loop is started only here, so commands queued before the service binds wait in
     * pendingCommands until then. A listener set earlier through setListener is passed on, and
     * this object becomes the write listener so write results reach onResult. The SERVICE_SUCCESS
     * broadcast tells local receivers the service is ready.
     */
    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            communication = ((SCCCommunication.LocalBinder) iBinder).getService();
            if (communication != null) {
                communication.initialize(context);
                if (stateListener != null) {
                    communication.setStateListener(stateListener);
                }
                communication.setWriteListener(BleServiceBridge.this);
                sendHandler.post(sendRunnable);

                LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
                Intent serviceIntent = new Intent("SERVICE_SUCCESS");
                manager.sendBroadcast(serviceIntent);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // With communication null, sendRunnable keeps polling but sends nothing, and queued
            // commands stay in place.
            communication = null;
        }
    };
    /**
     * Each LE scan result is packed into a DeviceEvent with its RSSI and raw scan record and
     * forwarded to the state listener.
     */
    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
            DeviceEvent event = new DeviceEvent();
            event.setDevice(bluetoothDevice);
            event.setRssi(rssi);
            event.setScanRecord(scanRecord);
            stateListener.onDeviceEvent(event);
        }
    };
    /**
     * Any message, including the delayed what=1 timeout, reopens the send gate.
     */
    private Handler sendHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            canSend = true;
        }
    };
    // Sends queued commands one at a time, waiting for a write result or a 3 s timeout in between.
    private Runnable sendRunnable = new Runnable() {
        @Override
        public void run() {
            // Example: a queued write goes out at t=0, canSend drops to false and a timeout is set
            // for t=3000 ms. If onResult(true) arrives at t=120 ms, the next command goes out at
            // the following 30 ms tick; otherwise the timeout reopens the gate. removeMessages(1)
            // keeps at most one timeout pending.
            if (pendingCommands.size() > 0 && communication != null && canSend) {
                CommandPacket command = pendingCommands.get(0);
                Log.e("TAG", "sendRunnable: " + Arrays.toString(command.getPayload()));
                communication.writeToCharacteristic(command.getName(), command.getPayload(), command.getChannel());
                pendingCommands.remove(0);
                canSend = false;
                sendHandler.removeMessages(1);
                sendHandler.sendEmptyMessageDelayed(1, 3000);
            }
            // Reposts itself unconditionally, so once started the loop keeps running on this
            // handler.
            sendHandler.postDelayed(sendRunnable, 30);
        }
    };

    /**
     * When no BluetoothManager is available, the constructor returns before binding, so
     * communication stays null and queued commands are never sent.
     */
    public BleServiceBridge(Context context) {
        this.context = context;
        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            return;
        }
        // BluetoothManager.getAdapter exists only from API 18, so older systems use the default
        // adapter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bluetoothAdapter = bluetoothManager.getAdapter();
        } else {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        context.bindService(new Intent(context, SCCCommunication.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public void enableBluetooth() {
        if (bluetoothAdapter == null) {
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
        }
    }

    public void connectDevice(BluetoothDevice bluetoothDevice) {
        if (communication != null) {
            communication.connectDevice(bluetoothDevice);
        }
    }

    public void setListener(BluetoothCallback bleEventListener) {
        stateListener = bleEventListener;
        if (communication != null) {
            communication.setStateListener(stateListener);
        }
    }

    @Override
    public void sendCommand(String name, byte[] data, int channel) {
        // Example: with 21 entries waiting, all 21 are dropped and the new command becomes the
        // only entry.
        if (pendingCommands.size() > 20) {
            pendingCommands.clear();
        }
        CommandPacket sendMessage = null;
        // Maps command names to characteristic IDs: BT_OTA_CTRL to FFF8, TEST_BOX to FFFE, and any
        // other name is used as the ID itself. BT_OTA_SEND skips the queue and writes to FFF9 at
        // once, and it is dropped if the service is not bound.
        switch (name) {
            case "BT_OTA_CTRL":
                sendMessage = new CommandPacket("FFF8", data, channel);
                break;
            case "BT_OTA_SEND":
                if (communication != null) {
                    communication.writeToCharacteristic("FFF9", data, channel);
                    return;
                }
                return;
            case "TEST_BOX":
                sendMessage = new CommandPacket("FFFE", data, channel);
                break;
            default:
                sendMessage = new CommandPacket(name, data, channel);
                break;
        }
        pendingCommands.add(sendMessage);
    }

    @Override
    public void onResult(boolean result) {
        canSend = result;
    }

    @Override
    public void sendData(byte[] data, int channel) {
        if (pendingCommands.size() > 20) {
            pendingCommands.clear();
        }
        CommandPacket sendMessage = new CommandPacket("FFF1", data, channel);
        pendingCommands.add(sendMessage);
        Log.e("TAG", "sendData: " + Arrays.toString(data));
    }

    // 固件升级：数据包经由本类写到 FFF9 与 FFF8
    public void startUpgrade(byte[] firmware, int channel, ProgressListener progressListener) {
        // Requires the service to be bound, since communication is used directly; the upgrader is
        // given this bridge as its sender.
        communication.getOtaUpgrader().start(firmware, channel, this, progressListener);
    }

    public void startScan() {
        if (bluetoothAdapter != null) {
            bluetoothAdapter.startLeScan(scanCallback);
        }
    }

    /**
     * Returns false when the service is not bound; otherwise channel is an index into the
     * service's list of connected GATT connections.
     */
    public boolean disconnectAt(int channel) {
        return communication != null && communication.disconnectAt(channel);
    }
}
