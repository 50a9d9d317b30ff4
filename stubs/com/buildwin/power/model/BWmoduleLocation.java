// Stand-in for the Buildwin SDK's com.buildwin.power.model.BWmoduleLocation, which no registry
// serves.
package com.buildwin.power.model;

/**
 * Where a named command travels: the GATT service and characteristic (e.g. "FFF0" / "FFF5") and
 * the head an SPP frame carries.
 */
public class BWmoduleLocation {
    private String service;
    private String character;
    private String sspHead;

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getCharacter() {
        return character;
    }

    public void setCharacter(String character) {
        this.character = character;
    }

    public String getSSPhead() {
        return sspHead;
    }

    public void setSSPhead(String sspHead) {
        this.sspHead = sspHead;
    }
}
