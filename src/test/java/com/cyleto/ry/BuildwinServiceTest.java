/*
 * Tests how the app handles the Bluetooth SDK: notification frames, link callbacks and scan
 * results. Each test starts with the same setup. It idles the app, takes the SDK singleton and its
 * callback, fires service discovery, and registers an EventBus subscriber that records every
 * MessageEvent. Tests then feed raw frames through sdk.receive or call the callback directly. They
 * check the AppState held by the AppContent singleton, toasts, sent broadcasts and posted events.
 */
package com.cyleto.ry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.buildwin.power.callback.BlueToothCallback;
import com.buildwin.power.cwpower.CwBluetoothPower;
import com.cyleto.ry.activity.EqActivity;
import com.cyleto.ry.base.AppContent;
import com.cyleto.ry.event.MessageEvent;
import com.cyleto.ry.lamp.AppState;
import com.cyleto.ry.lamp.LampTables;
import com.cyleto.ry.view.VerticalSeekBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.HostedAppContent;
import standin.Speaker;

/** service/BluetoothService driven by the Buildwin SDK stand-in: commands, notifications, link events. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostedAppContent.class)
public class BuildwinServiceTest {
  /**
   * Subscriber that keeps every MessageEvent it receives, in arrival order.
   */
  public static class Events {
    final List<MessageEvent> got = new ArrayList<>();

    @Subscribe
    public void on(MessageEvent event) {
      got.add(event);
    }

    /**
     * Action of the newest event; throws IndexOutOfBoundsException if nothing was posted.
     */
    String last() {
      return got.get(got.size() - 1).getAction();
    }
  }

  private final Events events = new Events();
  private CwBluetoothPower sdk;
  private BlueToothCallback link;

  @Before
  public void setUp() {
    AppHarness.idle(50);
    sdk = CwBluetoothPower.getInstance();
    link = sdk.getCallback();
    // Fired in every setUp, so all tests start with the writes and notifies registered; the first
    // test counts them and the one broadcast this causes.
    link.onServicesDiscovered();
    // Registered after discovery, so got starts empty and the tests' size checks see only their
    // own events.
    EventBus.getDefault().register(events);
  }

  @After
  public void tearDown() {
    // The default EventBus outlives a test; without this, earlier Events objects would keep
    // collecting later tests' events.
    EventBus.getDefault().unregister(events);
  }

  private static AppState state() {
    // Read anew on each call, so it returns whatever AppState volumeSettings holds at that moment.
    return AppContent.getInstance().volumeSettings;
  }

  /**
   * Collects, in send order, every broadcast the application has sent with this action.
   */
  private static List<Intent> broadcasts(String action) {
    List<Intent> sent = new ArrayList<>();
    for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
      if (action.equals(intent.getAction()))
        sent.add(intent);
    }
    return sent;
  }

  @Test
  public void servicesDiscoveredRegistersTheNamedWritesAndNotifies() {
    assertEquals(6, sdk.getWrites().size());
    assertEquals("FFF5", sdk.getWrite("DEV_VOLUME").getLocation().getCharacter());
    assertEquals(5, sdk.getNotifies().size());
    assertEquals(3, sdk.getNotify("DEV_BTN_EQ").getContent()[1].getVal());
    assertEquals(1, broadcasts("com.cyleto.rc.CONNSTABLEBLEANDSPP").size());
  }

  @Test
  public void repeatKeyToastsAndStoresOrInNativePlayPostsMusicPlayRep() {
    state().setNativePlaying(false);
    // With native playback off, {4,2,2} sets play mode 2 and shows the single-cycle toast without
    // posting an event.
    assertTrue(sdk.receive(new byte[] {4, 2, 2}));
    assertEquals(RuntimeEnvironment.getApplication().getString(R.string.single_cycle), ShadowToast.getTextOfLatestToast());
    assertEquals(2, state().getPlayMode());
    assertTrue(events.got.isEmpty());

    state().setNativePlaying(true);
    // With native playback on, {4,2,3} sets mode 3 and posts MUSICPLAYREP; it is the only event,
    // so got.get(0) carries its value 3.
    sdk.receive(new byte[] {4, 2, 3});
    assertEquals(3, state().getPlayMode());
    assertEquals("MUSICPLAYREP", events.last());
    assertEquals(3, events.got.get(0).getValue());
  }

  @Test
  public void eqStopAndMuteKeysUpdateTheStateAndPostTheirEvents() {
    // {4,3,4} selects EQ index 1 with rangeTable1 presets; the later {4,3,9} posts nothing, so the
    // count stays 1.
    sdk.receive(new byte[] {4, 3, 4});
    assertEquals(1, state().eqIndex);
    assertArrayEquals(LampTables.rangeTable1, state().getPresetValues());
    assertEquals("ACTION_EQ_CHANGE", events.last());
    sdk.receive(new byte[] {4, 3, 9});
    assertEquals(1, events.got.size());

    state().setNativePlaying(true);
    sdk.receive(new byte[] {4, 4});
    assertFalse(state().isNativePlaying());
    assertEquals("DEV_BTN_STOP_STATE", events.last());

    // Frames starting 3,3 set mute from the third byte: 0 mutes, 1 unmutes.
    sdk.receive(new byte[] {3, 3, 0});
    assertTrue(state().isMuted());
    sdk.receive(new byte[] {3, 3, 1});
    assertFalse(state().isMuted());
    assertEquals("DEV_MUTE_EVE_MSG", events.last());
  }

  @Test
  public void checkCodeNotificationQueriesTheStateOnlyWhenByteEightMatches() {
    // Only the last frame, nine bytes with 0 at index 8, leads to a state request. A nonzero index
    // 8 or an eight-byte frame leaves the count at 0.
    sdk.receive(new byte[] {2, 2, 9, 9, 9, 9, 9, 9, 5});
    sdk.receive(new byte[] {2, 2, 0, 0, 0, 0, 0, 0});
    assertEquals(0, sdk.getPowerControl().getStateRequests());
    sdk.receive(new byte[] {2, 2, 9, 9, 9, 9, 9, 9, 0});
    assertEquals(1, sdk.getPowerControl().getStateRequests());
  }

  @Test
  public void disconnectionResetsTheStateOnceAndBroadcasts() {
    link.onBluetoothConnection("11:22:33:44:55:77", "BW");
    assertTrue(state().isConnected());
    state().setPlaying(true);
    link.onBluetoothDisconnection("11:22:33:44:55:77");
    // A repeated disconnection for the same address must not reset or broadcast again: one
    // broadcast is expected.
    link.onBluetoothDisconnection("11:22:33:44:55:77");
    assertFalse(state().isConnected());
    assertFalse(state().isPlaying());
    assertEquals(127, state().getVolume());
    assertEquals("Connection is broken...", ShadowToast.getTextOfLatestToast());
    List<Intent> sent = broadcasts("com.cyleto.rc.BLUETOOTHDISCONNECTION");
    assertEquals(1, sent.size());
    assertEquals("11:22:33:44:55:77", sent.get(0).getStringExtra("disconnaddress"));
  }

  @Test
  public void scanResultsAreBroadcastLeOnlyOnesDroppedInClassicModeAndBondedDevicesListed() {
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    BluetoothDevice le = adapter.getRemoteDevice("11:22:33:44:55:01");
    BluetoothDevice classic = adapter.getRemoteDevice("11:22:33:44:55:02");
    shadowOf(le).setType(BluetoothDevice.DEVICE_TYPE_LE);
    shadowOf(classic).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
    // The first LE result is broadcast. After setIsBle(false) the LE device is dropped and the
    // classic one is sent, giving two broadcasts with classic second.
    link.onBluetoothScanDevice(le, -50, null);
    sdk.getDevicePowerControl().setIsBle(false);
    link.onBluetoothScanDevice(le, -50, null);
    link.onBluetoothScanDevice(classic, -50, null);
    link.onBluetoothSppBondedDevices(new HashSet<>(Arrays.asList(classic)));
    List<Intent> scanned = broadcasts("com.cyleto.rc.SCANPERIPHERYDEVICE");
    assertEquals(2, scanned.size());
    assertEquals(classic, scanned.get(1).getParcelableExtra("scandevice"));
    assertEquals(Arrays.asList(classic),
        broadcasts("com.cyleto.rc.SPPTHEMATCHERDEVICE").get(0).getParcelableArrayListExtra("devicelist"));
  }

  @Test
  public void openEqScreenFollowsTheDeviceEqKeyAndTheSpeakersVolumeReport() throws Exception {
    Speaker speaker = AppHarness.connectedSpeaker();
    ActivityController<EqActivity> controller = Robolectric.buildActivity(EqActivity.class).setup();
    try {
      // {4,3,3} moves the open EQ screen's fourth bar to rangeTable2[3].
      sdk.receive(new byte[] {4, 3, 3});
      VerticalSeekBar bar4 = controller.get().findViewById(R.id.eq_seekbar4);
      assertEquals(LampTables.rangeTable2[3], bar4.getProgress());
      // Volume report 0x17 with level 9; the test polls with await rather than asserting at once.
      speaker.report((byte) 0x17, (byte) 9);
      AppHarness.await(() -> (int) ReflectionHelpers.getField(controller.get().findViewById(R.id.set_vol), "level") == 9);
    } finally {
      // Runs even when an assertion fails, so the EQ screen does not stay alive into later tests.
      controller.pause().stop().destroy();
    }
  }
}
