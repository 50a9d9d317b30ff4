// Stand-in for the Buildwin SDK's com.buildwin.power.cwpower.CwBluetoothPower, which no registry
// serves. It keeps what the app tells it (the registered callback, the write and notify commands,
// the values written through BuildwinPowerControl) and lets a test deliver the device's
// notifications to the registered BlueToothCallback.
package com.buildwin.power.cwpower;

import android.content.Context;

import com.buildwin.power.callback.BlueToothCallback;
import com.buildwin.power.model.BWCom;
import com.buildwin.power.model.BWNotify;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The SDK facade, one per process.
 */
public class CwBluetoothPower {
    private static CwBluetoothPower instance;

    private Context context;
    private BlueToothCallback callback;
    private BuildwinPowerControl powerControl = new BuildwinPowerControl(this);
    private DevicePowerControl devicePowerControl = new DevicePowerControl();
    private final Map<String, BWCom> writes = new LinkedHashMap<>();
    private final Map<String, BWNotify> notifies = new LinkedHashMap<>();

    public static synchronized CwBluetoothPower getInstance() {
        if (instance == null) {
            instance = new CwBluetoothPower();
        }
        return instance;
    }

    /**
     * Starts a session for the given callback: link events go to it from now on. The commands and
     * values of an earlier session are forgotten.
     */
    public void init(Context context, BlueToothCallback callback) {
        this.context = context;
        this.callback = callback;
        writes.clear();
        notifies.clear();
        powerControl = new BuildwinPowerControl(this);
        devicePowerControl = new DevicePowerControl();
    }

    public Context getContext() {
        return context;
    }

    public BlueToothCallback getCallback() {
        return callback;
    }

    public BuildwinPowerControl getPowerControl() {
        return powerControl;
    }

    public DevicePowerControl getDevicePowerControl() {
        return devicePowerControl;
    }

    /** Registers a named write channel; a later one of the same name replaces it. */
    public void addWrite(BWCom com) {
        writes.put(com.getName(), com);
    }

    /** Registers a named notification filter; a later one of the same name replaces it. */
    public void addNotify(BWNotify notify) {
        notifies.put(notify.getName(), notify);
    }

    public BWCom getWrite(String name) {
        return writes.get(name);
    }

    public BWNotify getNotify(String name) {
        return notifies.get(name);
    }

    public Map<String, BWCom> getWrites() {
        return Collections.unmodifiableMap(writes);
    }

    public Map<String, BWNotify> getNotifies() {
        return Collections.unmodifiableMap(notifies);
    }

    /**
     * A frame reported by the device. When a registered notify matches its leading bytes, the
     * callback gets onCustomNotice with "name" (the notify's name) and "data" (the frame).
     *
     * @return whether a registered notify matched and the callback was called
     */
    public boolean receive(byte[] frame) {
        if (callback == null) {
            return false;
        }
        for (BWNotify notify : notifies.values()) {
            if (notify.matches(frame)) {
                HashMap<String, Object> map = new HashMap<>();
                map.put("name", notify.getName());
                map.put("data", frame);
                callback.onCustomNotice(map);
                return true;
            }
        }
        return false;
    }
}
