// Stand-in for the Buildwin SDK's com.buildwin.power.cwpower.BuildwinPowerControl, which no
// registry serves. It keeps the last value of each command the app writes, so a test can read it.
package com.buildwin.power.cwpower;

import com.buildwin.power.model.BWCom;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Speaker commands: EQ (a preset or eight custom gains, 0..24 with 12 flat), volume (0..15), the
 * state query and writes on the channels registered by name.
 */
public class BuildwinPowerControl {
    private final CwBluetoothPower power;
    private int[] customEq;
    private int eqType = -1;
    private int volume = -1;
    private int stateRequests;
    private final Map<String, byte[]> written = new LinkedHashMap<>();

    BuildwinPowerControl(CwBluetoothPower power) {
        this.power = power;
    }

    /** Sends the eight custom band gains, in bar order. */
    public void CustomEqType(int g1, int g2, int g3, int g4, int g5, int g6, int g7, int g8) {
        customEq = new int[]{g1, g2, g3, g4, g5, g6, g7, g8};
    }

    /** Selects device preset 0..4. */
    public void setEqType(int type) {
        eqType = type;
    }

    /** Sets the device volume level 0..15. */
    public void soundVolume(int level) {
        volume = level;
    }

    /** Asks the device for its state. */
    public void getState() {
        stateRequests++;
    }

    /**
     * Writes data on the channel registered under name with CwBluetoothPower.addWrite.
     *
     * @return false, and nothing is written, when no channel has that name
     */
    public boolean customMethod(String name, byte[] data) {
        BWCom com = power.getWrite(name);
        if (com == null) {
            return false;
        }
        written.put(name, data.clone());
        return true;
    }

    /** The last gains sent with CustomEqType, or null before the first. */
    public int[] getCustomEq() {
        return customEq == null ? null : customEq.clone();
    }

    /** The last preset sent with setEqType, or -1 before the first. */
    public int getEqType() {
        return eqType;
    }

    /** The last level sent with soundVolume, or -1 before the first. */
    public int getVolume() {
        return volume;
    }

    public int getStateRequests() {
        return stateRequests;
    }

    /** The last data written on the named channel, or null. */
    public byte[] getWritten(String name) {
        byte[] data = written.get(name);
        return data == null ? null : data.clone();
    }

    public Map<String, byte[]> getWrittenChannels() {
        return Collections.unmodifiableMap(written);
    }
}
