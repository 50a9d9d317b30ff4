/*
 * Runs one connection over the classic transport from start to end. The Speaker accepts an RFCOMM
 * link and BtManager is set up in mode 2. The test then connects, sends a volume frame, receives a
 * repeat-mode report as a local broadcast, and disconnects. Each step waits on a shared list
 * through await, which polls while advancing the main looper clock, so the steps depend on this
 * order.
 */
package com.cyleto.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.cyleto.library.callback.BluetoothCallback;
import com.cyleto.library.controller.VolumeController;
import com.cyleto.library.message.DeviceEvent;
import com.cyleto.library.message.DeviceMessage;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.Speaker;

/** The classic transport (mode 2) against the speaker stand-in over Robolectric's RFCOMM socket. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ClassicLinkTest {
  /**
   * Thread-safe lists, because the connection callback and the broadcast receiver may add to them
   * while await reads them.
   */
  private final List<Integer> states = new CopyOnWriteArrayList<>();
  private final List<DeviceMessage> repeatModes = new CopyOnWriteArrayList<>();

  private static void await(BooleanSupplier done) throws InterruptedException {
    // At most 500 passes of 10 ms real sleep plus 10 ms of main-looper time, so about five seconds
    // pass before the assertion below fails.
    for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }
    assertTrue("timed out", done.getAsBoolean());
  }

  @Test
  public void framesAndReportsTravelOverRfcommUntilDisconnect() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Speaker speaker = new Speaker("RY Classic", "22:33:44:55:66:77", "CYLETO-RY");
    // Makes the Speaker accept the RFCOMM connection that the connect below opens.
    speaker.acceptClassic();
    BtManager.getInstance().init(app, 2, new BluetoothCallback() {
      @Override
      public void onConnectionStateChanged(int state, BluetoothDevice device) {
        states.add(state);
      }

      @Override
      public void onDeviceEvent(DeviceEvent event) {
      }
    });
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // The repeat-mode message travels under an extra whose key is the action name itself.
        repeatModes.add((DeviceMessage) intent.getSerializableExtra("DEVICE_REP_MODE"));
      }
    }, new IntentFilter("DEVICE_REP_MODE"));

    BtManager.getInstance().getConnectionManager().connect(speaker.device());
    await(() -> !states.isEmpty());
    // State 0 is what a completed connect reports here; state 1 follows the disconnect below.
    assertEquals(0, (int) states.get(0));

    BtManager.getInstance().attach(new VolumeController()).setVolume(20);
    await(() -> !speaker.written().isEmpty());
    // Volume 20 goes out as the command byte 0x17 followed by 0x14, which is 20.
    assertArrayEquals(new byte[] {0x17, 0x14}, speaker.written().get(0));

    speaker.report((byte) 0x23, (byte) 2);
    await(() -> !repeatModes.isEmpty());
    // The report 0x23 with payload 2 arrives as a DeviceMessage whose data is 2.
    assertEquals(2, repeatModes.get(0).getData());

    BtManager.getInstance().getConnectionManager().disconnect();
    await(() -> states.size() == 2);
    assertEquals(1, (int) states.get(1));
  }
}
