/*
 * Bound Android service that owns the GATT connections to devices exposing service FFF0 and
 * addresses each connection by its position in connectedGatts, the channel number. A connection
 * runs through connectGatt, then onConnectionStateChange (500 ms pause, service discovery, listing
 * the gatt), then onServicesDiscovered (notifications on FFF2 then FFF8, handshake after 1 s),
 * then startHandshake, which writes a random challenge to FFF1 and arms a 5 s timeout. The FFF2
 * reply is checked in handleHandshakeResponse, and the outcome is reported through stateListener
 * as code 0, or as 1 or 2 at disconnect depending on handshakeOk. Notifications go to
 * dataDispatcher, and write results go to writeListener and a BLUETOOTH_WRITE_STATE broadcast.
 * initialize must run before connects, writes or disconnects do anything, since they all need
 * bluetoothAdapter.
 */
package com.cyleto.library.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.cyleto.library.bluetooth.BluetoothDataParser;
import com.cyleto.library.bluetooth.EventDispatcher;
import com.cyleto.library.bluetooth.OtaUpgrader;
import com.cyleto.library.callback.BluetoothCallback;
import com.cyleto.library.callback.BooleanListener;
import com.cyleto.library.codec.CommandBuilder;
import com.cyleto.library.message.DeviceMessage;
import com.cyleto.library.protocol.Protocol;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SCCCommunication extends Service {
    /**
     * Each ID is a 16-bit value placed in the Bluetooth base UUID. enableNotification and
     * writeToCharacteristic rebuild the same form from a four-character string, so "FFF1" yields a
     * UUID equal to UUID_FFF1, because UUID.fromString parses hex regardless of case.
     */
    private static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_FFF1 = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_FFF2 = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_FFF3 = UUID.fromString("0000fff3-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_FFF4 = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_FFF5 = UUID.fromString("0000fff5-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_FFF6 = UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_FFF7 = UUID.fromString("0000fff7-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_FFF8 = UUID.fromString("0000fff8-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_FFF9 = UUID.fromString("0000fff9-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_FFFA = UUID.fromString("0000fffa-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_FFFB = UUID.fromString("0000fffb-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_FFFC = UUID.fromString("0000fffc-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_FFFD = UUID.fromString("0000fffd-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_FFE0 = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    // Device reports arrive on FFF2, firmware-upgrade replies on FFF8.
    public static final UUID CHANNEL = UUID_FFF2;
    public static final UUID OTA_CHANNEL = UUID_FFF8;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    private LocalBroadcastManager localBroadcastManager;
    private Context context;
    private BluetoothCallback stateListener;
    private LocalBinder binder = new LocalBinder();
    private List<BluetoothGattService> gattServices = new ArrayList();
    /**
     * Order matters: a gatt's index here is the channel used by writeToCharacteristic and
     * disconnectAt. Copy-on-write lets onDestroy iterate while callbacks remove entries.
     */
    private List<BluetoothGatt> connectedGatts = new CopyOnWriteArrayList<>();
    /**
     * Client Characteristic Configuration descriptor; writing ENABLE_NOTIFICATION_VALUE to it
     * makes the device send notifications for that characteristic.
     */
    private UUID descriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Expected reply byte per device, stored by startHandshake and removed by the first handshake
     * reply. A second reply therefore finds no key and counts as a mismatch.
     */
    private Map<BluetoothDevice, Byte> handshakeKeys = new ConcurrentHashMap<>();
    /**
     * One flag for all devices: the latest handshake outcome decides whether a later disconnect of
     * any device is reported as 1 or 2.
     */
    private boolean handshakeOk = true;
    /**
     * Tags timeout messages so handleHandshakeResponse can remove the pending one whose obj is the
     * replying device.
     */
    private final int handshakeTimeoutWhat = 389;
    private Handler handshakeHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The timeout fired because no reply cancelled it within 5 s, so the handshake counts
            // as failed and the device is dropped.
            if (msg.what != handshakeTimeoutWhat) {
                return;
            }
            SCCCommunication.this.handshakeOk = false;
            BluetoothDevice device = (BluetoothDevice) msg.obj;
            SCCCommunication.this.disconnectDevice(device);
            Log.e("TAG", "handshake timeout: ");
        }
    };
    private BooleanListener writeListener;
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // Every notification, FFF8 ones included, goes to dataDispatcher as a map with the keys
        // data, device and channl before any handshake check.
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            Map<String, Object> data = new HashMap();
            data.put("data", characteristic.getValue());
            data.put("device", gatt.getDevice());
            data.put("channl", characteristic.getUuid());
            SCCCommunication.this.dataDispatcher.setData(data);
            if (characteristic.getUuid().equals(SCCCommunication.UUID_FFF8)) {
                return;
            }
            if (characteristic.getUuid().equals(SCCCommunication.UUID_FFF2)) {
                SCCCommunication.this.handleHandshakeResponse(characteristic.getValue(), gatt.getDevice());
            }
        }

        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        // Reports each write outcome twice: to writeListener, which in the bridge opens or keeps
        // closed its send gate, and as a DeviceMessage broadcast for other local receivers.
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            Intent intent = new Intent("BLUETOOTH_WRITE_STATE");
            DeviceMessage deviceMessage = null;
            boolean result = false;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                result = true;
                deviceMessage = new DeviceMessage(true, gatt.getDevice());
            } else {
                deviceMessage = new DeviceMessage(false, gatt.getDevice());
            }
            intent.putExtra("BLUETOOTH_WRITE_STATE", deviceMessage);
            SCCCommunication.this.writeListener.onResult(result);
            SCCCommunication.this.localBroadcastManager.sendBroadcast(intent);
        }

        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // The 500 ms sleep blocks this callback thread before discovery starts. The isNewGatt
            // check under the lock keeps a gatt from being listed twice if CONNECTED is reported
            // again.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                gatt.discoverServices();
                synchronized (SCCCommunication.this) {
                    if (SCCCommunication.this.isNewGatt(gatt)) {
                        SCCCommunication.this.connectedGatts.add(gatt);
                    }
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Removing a gatt shifts the channels of those after it: with [A, B, C], losing B
                // turns C's channel from 2 into 1.
                gatt.close();
                synchronized (SCCCommunication.this) {
                    if (SCCCommunication.this.connectedGatts.contains(gatt)) {
                        SCCCommunication.this.connectedGatts.remove(gatt);
                    }
                }
                // Code 1 is reported while handshakeOk is true, which is its starting value. Code
                // 2 is reported after a failed or timed-out handshake.
                if (SCCCommunication.this.stateListener != null) {
                    if (SCCCommunication.this.handshakeOk) {
                        SCCCommunication.this.stateListener.onConnectionStateChanged(1, gatt.getDevice());
                    } else {
                        SCCCommunication.this.stateListener.onConnectionStateChanged(2, gatt.getDevice());
                    }
                }
            }
        }

        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
        }

        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
        }

        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
        }

        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            // Without service FFF0 nothing further happens, and no handshake starts. The 0, 300
            // and 1000 ms steps space the two descriptor writes and the handshake write apart,
            // because Android rejects a new GATT request issued while another is still
            // outstanding.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BluetoothGattService service = gatt.getService(SCCCommunication.SERVICE_UUID);
                if (service != null) {
                    SCCCommunication.this.enableNotification(gatt, "FFF2", true);
                    new Timer().schedule(new TimerTask() {
                        public void run() {
                            SCCCommunication.this.enableNotification(gatt, "FFF8", true);
                        }
                    }, 300);
                    new Timer().schedule(new TimerTask() {
                        public void run() {
                            SCCCommunication.this.startHandshake(gatt);
                        }
                    }, 1000);
                }
            }
        }
    };
    private EventDispatcher dataDispatcher;
    private BluetoothDataParser dataParser;
    private OtaUpgrader otaUpgrader;

    /**
     * Lets clients in the same process get this service object directly in onServiceConnected.
     */
    public class LocalBinder extends Binder {
        public SCCCommunication getService() {
            return SCCCommunication.this;
        }
    }

    /**
     * Stores the caller's context and its local broadcast manager. Returns true only if both a
     * BluetoothManager and an adapter are obtained.
     */
    public boolean initialize(Context context) {
        this.context = context;
        this.localBroadcastManager = LocalBroadcastManager.getInstance(context);
        if (this.bluetoothManager == null) {
            this.bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (this.bluetoothManager == null) {
                return false;
            }
        }
        this.bluetoothAdapter = this.bluetoothManager.getAdapter();
        if (this.bluetoothAdapter != null) {
            return true;
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The parser and the upgrader are given the same dispatcher that onCharacteristicChanged
        // feeds, and each is created once per service instance.
        this.dataDispatcher = new EventDispatcher();
        this.dataParser = new BluetoothDataParser(this.dataDispatcher, this);
        this.otaUpgrader = new OtaUpgrader(this.dataDispatcher, this);
    }

    public OtaUpgrader getOtaUpgrader() {
        return this.otaUpgrader;
    }

    /**
     * Every bind receives the same binder instance.
     */
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        // Disconnects and closes every listed gatt, then cancels pending handshake timeouts so
        // none fires after destruction.
        for (BluetoothGatt gatt : this.connectedGatts) {
            gatt.disconnect();
            gatt.close();
        }
        this.connectedGatts.clear();
        this.handshakeHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Returns true once the connection is requested, not once it is made; the outcome arrives in
     * onConnectionStateChange. autoConnect is false, so Android makes one direct connection
     * attempt.
     */
    public boolean connectDevice(BluetoothDevice bluetoothDevice) {
        String address = bluetoothDevice.getAddress();
        if (this.bluetoothAdapter == null) {
            return false;
        }
        if (address == null) {
            return false;
        }
        if (this.bluetoothAdapter.getRemoteDevice(address) == null) {
            return false;
        }
        bluetoothDevice.connectGatt(this, false, this.gattCallback);
        return true;
    }

    /**
     * Works in two steps: setCharacteristicNotification enables delivery on this side, and the
     * descriptor write asks the device to send. The method returns silently if the service,
     * characteristic or descriptor is missing, or if the first call fails.
     */
    private synchronized void enableNotification(BluetoothGatt bluetoothGatt, String uuid, boolean enable) {
        if (this.bluetoothAdapter == null) {
            return;
        }
        BluetoothGattService service = bluetoothGatt.getService(SERVICE_UUID);
        if (service != null) {
            BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString("0000" + uuid + "-0000-1000-8000-00805f9b34fb"));
            if (characteristic != null && bluetoothGatt.setCharacteristicNotification(characteristic, enable)) {
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(this.descriptorUuid);
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    bluetoothGatt.writeDescriptor(descriptor);
                }
            }
        }
    }

    public void setWriteListener(BooleanListener booleanListener) {
        this.writeListener = booleanListener;
    }

    public void setStateListener(BluetoothCallback bleEventListener) {
        this.stateListener = bleEventListener;
    }

    /**
     * channel must lie in 0..size-1 of connectedGatts, or get throws IndexOutOfBoundsException;
     * with no gatt listed, the call does nothing. FFF9 is written without response, and data for
     * FFF8 is first passed to otaUpgrader.handleReset with the same channel.
     */
    public synchronized void writeToCharacteristic(String uuid, byte[] data, int channel) {
        if (this.bluetoothAdapter != null && !this.connectedGatts.isEmpty()) {
            BluetoothGattService service = this.connectedGatts.get(channel).getService(SERVICE_UUID);
            if (service != null) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString("0000" + uuid + "-0000-1000-8000-00805f9b34fb"));
                if (characteristic != null && (characteristic.getProperties() | 16) > 0) {
                    characteristic.setValue(data);
                    if (characteristic.getUuid().equals(UUID_FFF9)) {
                        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    } else if (characteristic.getUuid().equals(UUID_FFF8)) {
                        this.otaUpgrader.handleReset(data, channel);
                    }
                    this.connectedGatts.get(channel).writeCharacteristic(characteristic);
                    Log.e("TAG", "writeCharacteristicIndex: " + Arrays.toString(data));
                }
            }
        }
    }

    /**
     * Only requests the disconnect; the gatt stays listed until onConnectionStateChange removes
     * it, and the result is true if any gatt is still listed afterwards.
     */
    public synchronized boolean disconnectAt(int channel) {
        if (this.bluetoothAdapter == null || this.connectedGatts.isEmpty() || this.connectedGatts.size() == 0) {
            return false;
        }
        this.connectedGatts.get(channel).disconnect();
        if (this.connectedGatts.size() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Matches by device and keeps the last match, then removes it at once instead of waiting for
     * the disconnect callback. Returns true if any gatt remains listed.
     */
    public synchronized boolean disconnectDevice(BluetoothDevice bluetoothDevice) {
        if (this.bluetoothAdapter == null || this.connectedGatts.isEmpty() || this.connectedGatts.size() == 0) {
            return false;
        }
        BluetoothGatt found = null;
        for (BluetoothGatt bg : this.connectedGatts) {
            if (bg.getDevice().equals(bluetoothDevice)) {
                found = bg;
            }
        }
        if (this.connectedGatts.size() > 0 && found != null) {
            found.disconnect();
            this.connectedGatts.remove(found);
        }
        if (this.connectedGatts.size() > 0) {
            return true;
        }
        return false;
    }

    // Derives the byte the device must echo back for the handshake challenge.
    private void computeHandshakeKey(byte[] challenge, BluetoothDevice bluetoothDevice) {
        this.handshakeKeys.put(bluetoothDevice, (byte) ((challenge[1] | challenge[4]) ^ challenge[3]));
    }

    /**
     * Only FFF2 packets whose first byte equals the BT_HANDSHAKE ordinal are treated as replies.
     * The timeout is cancelled before the check, and byte 4 of the reply must equal the stored
     * key. A match reports code 0; a mismatch marks failure and drops the device.
     */
    private void handleHandshakeResponse(byte[] response, BluetoothDevice bluetoothDevice) {
        if (Protocol.Command.BT_HANDSHAKE.ordinal() == response[0]) {
            this.handshakeHandler.removeMessages(handshakeTimeoutWhat, bluetoothDevice);
            if (Byte.valueOf(response[4]).equals(this.handshakeKeys.remove(bluetoothDevice))) {
                if (this.stateListener != null) {
                    this.stateListener.onConnectionStateChanged(0, bluetoothDevice);
                }
                this.handshakeOk = true;
            } else {
                this.handshakeOk = false;
                disconnectDevice(bluetoothDevice);
            }
        }
    }

    /**
     * Membership test by equals over the listed gatts; the callback calls it while holding the
     * service lock.
     */
    private boolean isNewGatt(BluetoothGatt bluetoothGatt) {
        if (!this.connectedGatts.isEmpty()) {
            Iterator<BluetoothGatt> it = this.connectedGatts.iterator();
            while (it.hasNext()) {
                if (it.next().equals(bluetoothGatt)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Skips gatts that disconnected during the 1 s delay. The key is stored before the challenge
     * is written, so a reply that arrives at once already finds it. The write goes to FFF1 at the
     * gatt's current index, and the 5 s timeout carries the device as obj.
     */
    private synchronized void startHandshake(BluetoothGatt bluetoothGatt) {
        if (!this.connectedGatts.contains(bluetoothGatt)) {
            return;
        }
        byte[] challenge = new byte[6];
        new SecureRandom().nextBytes(challenge);
        computeHandshakeKey(challenge, bluetoothGatt.getDevice());
        byte[] packet = CommandBuilder.build((byte) Protocol.Command.BT_HANDSHAKE.ordinal(), challenge);
        writeToCharacteristic("FFF1", packet, this.connectedGatts.indexOf(bluetoothGatt));
        Message message = new Message();
        message.what = handshakeTimeoutWhat;
        message.obj = bluetoothGatt.getDevice();
        this.handshakeHandler.sendMessageDelayed(message, 5000);
    }
}
