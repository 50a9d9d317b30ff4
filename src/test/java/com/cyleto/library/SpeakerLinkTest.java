/*
 * Exercises the library against a Speaker in mode 1, through the same calls a caller makes. It
 * covers connecting with its key handshake, disconnecting, controller frames, report frames turned
 * into local broadcasts, and the firmware upgrade with its resend and timeout rules. setUp sets
 * BtManager up and registers one receiver. That receiver records each action and, under that
 * action's own extra key, its DeviceMessage. Connection states come through the callback into
 * states. Tests poll through await, which also advances the main looper clock, so timer-driven
 * steps only run as far as the test idles.
 */
package com.cyleto.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
import com.cyleto.library.message.MusicList;
import com.cyleto.library.service.BleServiceBridge;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.Speaker;

/** The library against the speaker stand-in, through BtManager as a caller uses it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SpeakerLinkTest {
  private final List<Integer> states = new CopyOnWriteArrayList<>();
  /**
   * Keyed by action, so a later report of the same kind replaces the earlier one.
   */
  private final Map<String, DeviceMessage> reports = new ConcurrentHashMap<>();
  private final List<String> actions = new CopyOnWriteArrayList<>();
  private Speaker speaker;
  private final BluetoothCallback callback = new BluetoothCallback() {
    @Override
    public void onConnectionStateChanged(int state, BluetoothDevice device) {
      states.add(state);
    }

    @Override
    public void onDeviceEvent(DeviceEvent event) {
    }
  };

  @Before
  public void setUp() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    speaker = new Speaker("RY Speaker", "11:22:33:44:55:66", "CYLETO-RY");
    // Mode 1; the test of a mode-3 init shows that a mode other than 1 or 2 connects the same way.
    BtManager.getInstance().init(app, 1, callback);
    IntentFilter filter = new IntentFilter();
    for (String action : new String[] {"DEVICE_VOLUME", "DEVICE_REP_MODE", "DEVICE_MUSIC_NAME", "DEVICE_PLAY_MUSICID",
        "DEVICE_UPGRADE_FINAL_RESULT", "DEVICE_UPGRADE_FAILED_RETRY", "DEVICE_ALARM_TIME", "DEVICE_SYSTEM_TIME"}) {
      filter.addAction(action);
    }
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        actions.add(intent.getAction());
        // An intent without this extra is still recorded in actions, just not in reports.
        DeviceMessage message = (DeviceMessage) intent.getSerializableExtra(intent.getAction());
        if (message != null) {
          reports.put(intent.getAction(), message);
        }
      }
    }, filter);
    // Runs what init queued on the main looper before any test connects.
    idle(50);
  }

  private static void idle(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  private static void await(BooleanSupplier done) throws InterruptedException {
    // Up to 800 passes, about eight seconds of real time and of looper time.
    for (int i = 0; i < 800 && !done.getAsBoolean(); i++) {
      Thread.sleep(10);
      idle(10);
    }
    assertTrue("timed out", done.getAsBoolean());
  }

  private void connect() throws InterruptedException {
    BtManager.getInstance().getConnectionManager().connect(speaker.device());
    // The first state, success or failure, ends the wait.
    await(() -> !states.isEmpty());
  }

  @Test
  public void handshakeWithTheRightKeyConnects() throws Exception {
    connect();
    assertEquals(0, (int) states.get(0));
    // The first frame written to the Speaker is the seven-byte handshake, starting with 1.
    byte[] challenge = speaker.written().get(0);
    assertEquals(7, challenge.length);
    assertEquals(1, challenge[0]);
    assertTrue(speaker.isConnected());
  }

  @Test
  public void handshakeWithAWrongKeyFailsAndDisconnects() throws Exception {
    speaker.answerWrongKey(true);
    connect();
    // A wrong answer to the handshake is reported as state 2, and the link is dropped.
    assertEquals(2, (int) states.get(0));
    assertFalse(speaker.isConnected());
  }

  @Test
  public void twoSpeakersConnectingTogetherBothPassTheHandshake() throws Exception {
    Speaker second = new Speaker("RY Speaker 2", "11:22:33:44:55:77", "CYLETO-RY");
    // Both connects start before either handshake ends, so the two handshakes overlap; each must
    // still end in state 0.
    BtManager.getInstance().getConnectionManager().connect(speaker.device());
    BtManager.getInstance().getConnectionManager().connect(second.device());
    await(() -> states.size() == 2);
    assertEquals(Arrays.asList(0, 0), states);
    assertTrue(speaker.isConnected() && second.isConnected());
  }

  @Test
  public void aSpeakerLostBeforeItsHandshakeCrashesNothing() throws Exception {
    List<Throwable> crashes = new CopyOnWriteArrayList<>();
    Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
    // Collects exceptions thrown on any thread, so one from the lost speaker's handshake shows up
    // in crashes instead of ending the run.
    Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
    try {
      connect();
      Speaker second = new Speaker("RY Speaker 2", "11:22:33:44:55:77", "CYLETO-RY");
      BtManager.getInstance().getConnectionManager().connect(second.device());
      // Powered off after its connect has started, so its handshake cannot finish.
      second.powerOff();
      await(() -> states.size() == 2);
      // Gives any work still pending for the lost speaker time to run, and so to throw, before the
      // check.
      Thread.sleep(1500);
      assertEquals(Collections.emptyList(), crashes);
    } finally {
      // Restored even when the test fails, because the default handler is global to the JVM.
      Thread.setDefaultUncaughtExceptionHandler(before);
    }
  }

  @Test
  public void callsBeforeTheServiceBindsAreSafeAndAnyOtherModeIsBle() throws Exception {
    // Built directly and used before its service is bound; these calls must return without
    // throwing, and disconnectAt reports false.
    BleServiceBridge early = new BleServiceBridge(RuntimeEnvironment.getApplication());
    early.connectDevice(speaker.device());
    assertFalse(early.disconnectAt(0));
    // Mode 3 is neither 1 nor 2, yet the connect below still ends in state 0.
    BtManager.getInstance().init(RuntimeEnvironment.getApplication(), 3, callback);
    idle(50);
    connect();
    assertEquals(0, (int) states.get(0));
  }

  @Test
  public void disconnectDropsTheLinkWithState1() throws Exception {
    connect();
    BtManager.getInstance().getConnectionManager().disconnect();
    await(() -> states.size() == 2);
    assertEquals(1, (int) states.get(1));
    assertFalse(speaker.isConnected());
  }

  @Test
  public void attachedControllerFramesReachFff1OneWriteAtATime() throws Exception {
    connect();
    VolumeController volume = BtManager.getInstance().attach(new VolumeController());
    volume.setVolume(20);
    volume.setBass(5);
    volume.setTreble(7);
    int before = speaker.written().size();
    // Each 20 ms step may add at most one frame, so the three frames cannot go out as a burst.
    for (int i = 0; i < 500 && speaker.written().size() < before + 3; i++) {
      int last = speaker.written().size();
      Thread.sleep(20);
      idle(15);
      assertTrue(speaker.written().size() - last <= 1);
    }
    List<byte[]> frames = speaker.written().subList(before, before + 3);
    assertArrayEquals(new byte[] {0x17, 0x14}, frames.get(0));
    assertArrayEquals(new byte[] {0x2C, 5}, frames.get(1));
    assertArrayEquals(new byte[] {0x2B, 7}, frames.get(2));
    // The Speaker keeps the last volume it was sent, 0x14 = 20.
    assertArrayEquals(new byte[] {0x14}, speaker.state(0x17));
  }

  @Test
  public void reportFramesComeOutAsLocalBroadcasts() throws Exception {
    connect();
    // The stored volume, which requestVolumeDefault asks the Speaker for, comes back as [200].
    speaker.setState(0x17, (byte) 200);
    BtManager.getInstance().getConnectionManager().requestVolumeDefault();
    speaker.report((byte) 0x23, (byte) 2);
    // These three 0x1B fragments make one song. The first carries id 0x0003, duration 0x005A = 90
    // and "a" in UTF-16LE; the next two add ".m" and "p3", giving "a.mp3".
    speaker.report((byte) 0x1B, (byte) 1, (byte) 0, (byte) 3, (byte) 0, (byte) 90, (byte) 'a', (byte) 0);
    speaker.report((byte) 0x1B, (byte) 2, (byte) '.', (byte) 0, (byte) 'm', (byte) 0);
    speaker.report((byte) 0x1B, (byte) 4, (byte) 'p', (byte) 0, (byte) '3', (byte) 0);
    speaker.report((byte) 0x0C, (byte) 7, (byte) 30);
    // Waits for all four kinds: alarm time, volume, repeat mode and song name.
    await(() -> reports.size() == 4);
    assertArrayEquals(new int[] {7, 30}, (int[]) reports.get("DEVICE_ALARM_TIME").getData());
    assertArrayEquals(new int[] {200}, (int[]) reports.get("DEVICE_VOLUME").getData());
    assertEquals(2, reports.get("DEVICE_REP_MODE").getData());
    MusicList song = (MusicList) reports.get("DEVICE_MUSIC_NAME").getData();
    assertEquals(3, song.getId());
    assertEquals(90, song.getDuration());
    assertEquals("a.mp3", song.getName());
    // The message also names the device that the report came from.
    assertEquals(speaker.device(), reports.get("DEVICE_MUSIC_NAME").getDevice());
  }

  @Test
  public void framesShorterThanTheirCommandNeedsAreDropped() throws Exception {
    connect();
    // This one-byte payload is shorter than 0x1D needs. The next frame's 1 and 4 give 1 × 256 + 4
    // = 260.
    speaker.report((byte) 0x1D, (byte) 0);
    speaker.report((byte) 0x1D, (byte) 1, (byte) 4);
    await(() -> reports.containsKey("DEVICE_PLAY_MUSICID"));
    assertEquals(260, reports.get("DEVICE_PLAY_MUSICID").getData());
    reports.clear();
    speaker.report((byte) 0x23);
    // A dropped frame gives no event to wait for, so the test runs the looper for a fixed time and
    // then checks that nothing came.
    Thread.sleep(100);
    idle(100);
    assertNull(reports.get("DEVICE_REP_MODE"));
  }

  private final List<Integer> progress = new CopyOnWriteArrayList<>();

  private byte[] startUpgrade() throws InterruptedException {
    connect();
    byte[] firmware = new byte[700];
    // Seeded, so the image is the same on every run.
    new Random(7).nextBytes(firmware);
    // The upgrade is started on the transport itself, and progress collects each value it reports.
    BleServiceBridge bridge = (BleServiceBridge) BtManager.getInstance().getConnectionManager().transport;
    bridge.startUpgrade(firmware, 0, progress::add);
    return firmware;
  }

  @Test
  public void upgradeSendsTheWholeImageAndReportsTheFinalResult() throws Exception {
    byte[] firmware = startUpgrade();
    await(() -> reports.containsKey("DEVICE_UPGRADE_FINAL_RESULT"));
    assertEquals(true, reports.get("DEVICE_UPGRADE_FINAL_RESULT").getData());
    // The image the Speaker put together must match the firmware byte for byte.
    assertArrayEquals(firmware, speaker.image());
    assertEquals(Arrays.asList(255, 0, 1, 2), speaker.trailers());
    // The last progress value is 100 once the upgrade ends.
    assertEquals(100, (int) progress.get(progress.size() - 1));
    assertFalse(actions.contains("DEVICE_UPGRADE_FAILED_RETRY"));
  }

  @Test
  public void aChunkAskedForAgainIsResentAndTheFifthRepeatFails() throws Exception {
    // Set so that, as the assertions below show, chunk 1 is asked for again and chunk 2 never goes
    // out.
    speaker.acceptChunks(2);
    startUpgrade();
    await(() -> actions.contains("DEVICE_UPGRADE_FAILED_RETRY"));
    // Trailer 1 appears five times before the failure broadcast, and the upgrade never moves on to
    // chunk 2.
    assertEquals(5, Collections.frequency(speaker.trailers(), 1));
    assertFalse(speaker.trailers().contains(2));
  }

  @Test
  public void noAckWithinFiveSecondsFails() throws Exception {
    // With -1 the Speaker acknowledges no chunk, as the timing checked below shows.
    speaker.acceptChunks(-1);
    startUpgrade();
    // Waits until the first chunk is out, then moves only the looper clock.
    await(() -> speaker.trailers().size() == 1);
    // After 4.9 s of looper time without an acknowledgement, no failure has been broadcast yet.
    // Another 0.2 s, past five seconds, brings it.
    idle(4900);
    assertFalse(actions.contains("DEVICE_UPGRADE_FAILED_RETRY"));
    idle(200);
    assertTrue(actions.contains("DEVICE_UPGRADE_FAILED_RETRY"));
  }
}
