// Stand-in for the Buildwin SDK's com.buildwin.power.model.BwConten, which no registry serves.
package com.buildwin.power.model;

/**
 * One key/value a notification must carry to match its BWNotify; the entries are compared in
 * order with the frame's leading bytes.
 */
public class BwConten {
    private String key;
    private int val;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public int getVal() {
        return val;
    }

    public void setVal(int val) {
        this.val = val;
    }
}
