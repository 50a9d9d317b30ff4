package com.cyleto.library.bluetooth;

import java.util.Map;

/**
 * Receives each message map that the connection dispatches.
 */
public interface DataListener {
    void onMessage(Map data);
}
