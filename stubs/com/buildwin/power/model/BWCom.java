// Stand-in for the Buildwin SDK's com.buildwin.power.model.BWCom, which no registry serves.
package com.buildwin.power.model;

/**
 * A named write channel, registered with CwBluetoothPower.addWrite.
 */
public class BWCom {
    private String name;
    private BWmoduleLocation location;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public BWmoduleLocation getLocation() {
        return location;
    }

    public void setLocation(BWmoduleLocation location) {
        this.location = location;
    }
}
