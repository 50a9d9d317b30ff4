package com.cyleto.library.controller;

import com.cyleto.library.callback.Sender;

/**
 * A controller that BtManager.attach hands the transport to.
 */
public interface Module {
  void setSender(Sender sender);
}
