/*
 * Fans a Map out to listeners: setData stores it, then calls onMessage on each listener in
 * registration order, on the caller's thread.
 */
package com.cyleto.library.bluetooth;

import java.util.ArrayList;
import java.util.Map;

public class EventDispatcher implements BluetoothConnection{
    private Map data;
    private ArrayList<DataListener> listeners = new ArrayList<>();

    private void refresh() {
        notifyListeners();
    }

    public void notifyListeners() {
        for (int i=0; i<listeners.size(); i++) {
            listeners.get(i).onMessage(data);
        }
    }

    @Override
    public void addListener(DataListener listener) {
        // A listener added twice is called twice per setData.
        listeners.add(listener);
    }

    public void setData(Map data) {
        this.data = data;
        refresh();
    }

}
