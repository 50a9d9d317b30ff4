package com.cyleto.ry;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cyleto.library.BtManager;
import com.cyleto.ry.base.AppContent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.Speaker;

/**
 * Shared steps of the app's tests, which run with @Config(application = HostedAppContent.class):
 * a speaker stand-in in range, connected through the app's own connection path, and waiting for
 * what arrives from it.
 */
public final class AppHarness {
  private AppHarness() {
  }

  public static Speaker speaker() {
    return new Speaker("RY Speaker", "11:22:33:44:55:66", AppContent.getInstance().getString(R.string.cipher));
  }

  /**
   * Connects as ScanBTActivity does, waits until the app has taken the speaker as connected and has
   * sent its seven first requests (work mode, online media, volume, EQ query, EQ mode 0, play status,
   * repeat mode).
   */
  public static Speaker connectedSpeaker() throws InterruptedException {
    Speaker speaker = speaker();
    idle(50);
    BtManager.getInstance().getConnectionManager().connect(speaker.device());
    await(() -> AppContent.getInstance().volumeSettings.isConnected() && speaker.written().size() >= 8);
    return speaker;
  }

  /** The frames the speaker received from the given count on, each in hex. */
  public static List<String> sent(Speaker speaker, int from) {
    List<String> out = new ArrayList<>();
    List<byte[]> all = speaker.written();
    for (byte[] frame : all.subList(from, all.size())) {
      StringBuilder hex = new StringBuilder();
      for (byte b : frame) {
        hex.append(String.format("%02X", b));
      }
      out.add(hex.toString());
    }
    return out;
  }

  /** Runs the main looper's tasks due within the next millis of the clock. */
  public static void idle(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  /** Waits up to eight seconds, running the main looper, until done holds. */
  public static void await(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 800 && !done.getAsBoolean(); i++) {
      Thread.sleep(10);
      idle(10);
    }
    assertTrue("timed out", done.getAsBoolean());
  }
}
