package com.cyleto.library.controller;

import android.content.Context;

/**
 * A module that BtManager.attach also hands the context to.
 */
public interface ContextAware {
  void setContext(Context context);
}
