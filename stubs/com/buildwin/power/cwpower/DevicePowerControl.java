// Stand-in for the Buildwin SDK's device-link control (the type CwBluetoothPower
// .getDevicePowerControl() returns; its real name is not in the app's source), which no registry
// serves.
package com.buildwin.power.cwpower;

/**
 * The link mode and the current connection.
 */
public class DevicePowerControl {
    private boolean ble = true;
    private String currentConnect = "";

    /** True in BLE mode, false in classic (SPP) mode. */
    public boolean getIsBle() {
        return ble;
    }

    public void setIsBle(boolean ble) {
        this.ble = ble;
    }

    /** The address of the device connected now, or "" when none. */
    public String getCurrentConnect() {
        return currentConnect;
    }

    public void setCurrentConnect(String mac) {
        currentConnect = mac == null ? "" : mac;
    }
}
