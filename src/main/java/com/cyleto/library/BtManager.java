/*
 * Keeps one shared BtManager per process that stores the Android context, mode and callback, owns
 * a ConnectionManager built from them, and hands that connection's transport to feature modules.
 * Call init first: attach returns null until a ConnectionManager exists, and getConnectionManager
 * builds one from whatever fields are set at that moment.
 */
package com.cyleto.library;

import android.content.Context;

import com.cyleto.library.callback.BluetoothCallback;
import com.cyleto.library.connection.ConnectionManager;
import com.cyleto.library.controller.ContextAware;
import com.cyleto.library.controller.Module;

public class BtManager {

  /**
   * Volatile so that the double-checked lock below never lets another thread see a half-built
   * instance.
   */
  private static volatile BtManager instance;

  private BluetoothCallback listener;

  private Context context;

  private int mode;

  private ConnectionManager connectionManager;

  protected BtManager() {

  }

  public static BtManager getInstance() {
    if (instance == null) {
      synchronized (BtManager.class) {
        // Checked again under the lock so that two threads racing past the first check still
        // create only one instance.
        if (instance == null) {
          instance = new BtManager();
        }
      }
    }
    return instance;
  }

  public void init(Context context, int mode, BluetoothCallback listener) {
    this.context = context;
    this.mode = mode;
    this.listener = listener;
    // Each call to init replaces any earlier ConnectionManager, so modules attached before then
    // keep the old transport.
    this.connectionManager = new ConnectionManager(context, mode, listener);
  }

  public ConnectionManager getConnectionManager() {
    if (connectionManager == null) {
      // Built lazily when init was never called; context and listener are then null and mode is 0.
      connectionManager = new ConnectionManager(context, mode, listener);
    }
    return connectionManager;
  }

  public <T extends Module> T attach(T module) {
    // attach does not create the connection lazily, so it returns null unless init or
    // getConnectionManager ran first.
    if (connectionManager != null) {
      if (module instanceof ConnectionManager) {
        // A ConnectionManager passed in is swapped for the shared one, and the argument is
        // discarded.
        return (T) connectionManager;
      }
      // Every attached module sends through the same transport object of the shared connection.
      module.setSender(connectionManager.transport);
      if (module instanceof ContextAware) {
        ((ContextAware) module).setContext(context);
      }
      return module;
    }
    return null;
  }

}
