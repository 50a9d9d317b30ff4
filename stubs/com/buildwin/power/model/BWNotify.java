// Stand-in for the Buildwin SDK's com.buildwin.power.model.BWNotify, which no registry serves.
package com.buildwin.power.model;

/**
 * A named notification filter, registered with CwBluetoothPower.addNotify. A frame whose leading
 * bytes equal the content values, in order, is handed to BlueToothCallback.onCustomNotice.
 */
public class BWNotify extends BWCom {
    private BwConten[] content = new BwConten[0];

    public BwConten[] getContent() {
        return content;
    }

    public void setContent(BwConten[] content) {
        this.content = content;
    }

    /** True when the frame starts with the content values (each compared as an unsigned byte). */
    public boolean matches(byte[] frame) {
        if (frame == null || content == null || frame.length < content.length) {
            return false;
        }
        for (int i = 0; i < content.length; i++) {
            if ((frame[i] & 0xff) != (content[i].getVal() & 0xff)) {
                return false;
            }
        }
        return true;
    }
}
