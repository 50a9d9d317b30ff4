/*
 * Classic Bluetooth transport. startScan registers a receiver for found devices and starts
 * discovery. connect opens an RFCOMM socket on a new thread and then blocks reading it there; each
 * chunk read is wrapped in a map and posted to the main thread for the EventDispatcher. Sends
 * write frames straight to the socket's output stream. The volatile socket field is shared by the
 * reader thread, disconnect and sendData, and every state report is posted to the main looper.
 */
package com.cyleto.library.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.cyleto.library.BleManager;
import com.cyleto.library.bluetooth.BluetoothDataParser;
import com.cyleto.library.bluetooth.EventDispatcher;
import com.cyleto.library.callback.BluetoothCallback;
import com.cyleto.library.message.DeviceEvent;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The classic transport (mode 2): discovery, one RFCOMM (serial port profile) link, frames written
 * to the socket, and bytes read from it handed to the same parser as the BLE reports. It reports the
 * BLE path's state numbers: 0 connected, 1 dropped.
 */
public class ClassicService extends BleManager {
    /**
     * Standard Serial Port Profile service UUID that the RFCOMM socket is opened against.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
    private final Context context;
    private final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Receives every chunk read from the socket, always on the main thread.
     */
    private final EventDispatcher dataDispatcher = new EventDispatcher();
    private BluetoothCallback callback;
    /**
     * Volatile because the reader thread writes it while disconnect and sendData read it from
     * other threads; null means no link.
     */
    private volatile BluetoothSocket socket;
    private BluetoothDevice device;
    /**
     * Registered by startScan. The RSSI defaults to 0 when the intent carries none.
     */
    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DeviceEvent event = new DeviceEvent();
            event.setDevice(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
            event.setRssi(intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short) 0));
            if (callback != null) {
                callback.onDeviceEvent(event);
            }
        }
    };

    public ClassicService(Context context) {
        this.context = context;
        // Only the parser's construction with the dispatcher is needed here; this class keeps no
        // reference to it.
        new BluetoothDataParser(dataDispatcher, context);
    }

    public void setCallback(BluetoothCallback callback) {
        this.callback = callback;
    }

    /**
     * Does nothing when the device has no Bluetooth adapter.
     */
    public void startScan() {
        if (bluetoothAdapter != null) {
            context.registerReceiver(discoveryReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
            bluetoothAdapter.startDiscovery();
        }
    }

    /**
     * Returns at once. The connect, the read loop and any failure all run on the new thread, so
     * results arrive only through the callback.
     */
    public void connect(final BluetoothDevice device) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                BluetoothSocket s = null;
                try {
                    s = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    s.connect();
                    // The socket is published only after connect succeeds, so sendData sees null
                    // and drops frames until then.
                    socket = s;
                    ClassicService.this.device = device;
                    report(0, device);
                    read(s, device);
                } catch (IOException e) {
                    // A link that disconnect() closed has been reported there already.
                    if (socket == s) {
                        socket = null;
                        report(1, device);
                    }
                }
            }
        }).start();
    }

    /**
     * Blocks until the stream ends or fails. Each chunk is copied to exactly n bytes before the
     * next read reuses the buffer: 5 bytes read into the 256-byte buffer become a 5-byte array.
     */
    private void read(BluetoothSocket s, BluetoothDevice device) throws IOException {
        InputStream in = s.getInputStream();
        byte[] buffer = new byte[256];
        int n;
        while ((n = in.read(buffer)) > 0) {
            final Map<String, Object> data = new HashMap<>();
            data.put("data", Arrays.copyOf(buffer, n));
            data.put("device", device);
            data.put("channl", SCCCommunication.CHANNEL);
            // Posted rather than called directly, so setData always runs on the main thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    dataDispatcher.setData(data);
                }
            });
        }
        // End of stream (read returning -1) becomes an IOException, so connect's catch block
        // treats it as a dropped link.
        throw new IOException("link closed");
    }

    private void report(final int state, final BluetoothDevice device) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onConnectionStateChanged(state, device);
                }
            }
        });
    }

    /**
     * The channel argument is ignored. The field is cleared before close, so the reader's catch
     * block sees socket != s and skips its own report; state 1 is reported once.
     */
    public boolean disconnect(int channel) {
        if (socket == null) {
            return false;
        }
        BluetoothSocket closing = socket;
        socket = null;
        try {
            closing.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        report(1, device);
        return true;
    }

    /**
     * Silently drops the frame when no link is up; write errors are only printed.
     */
    @Override
    public void sendData(byte[] data, int channel) {
        if (socket == null) {
            return;
        }
        try {
            socket.getOutputStream().write(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendCommand(String name, byte[] data, int channel) {
        sendData(data, channel);
    }
}
