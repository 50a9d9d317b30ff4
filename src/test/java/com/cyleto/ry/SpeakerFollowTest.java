/*
 * Feeds frames through a connected speaker and checks where the app puts them: AppState fields,
 * MessageEvents on the default EventBus, toasts and the screens started in reply. Each test
 * registers an Events recorder and sends frames with report(), which waits until a named action is
 * recorded. Screens opened with open() are collected so tearDown can close them together with the
 * recorder and the Bluetooth service.
 */
package com.cyleto.ry;

import static com.cyleto.ry.AppHarness.await;
import static com.cyleto.ry.AppHarness.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.cyleto.ry.activity.AuxActivity;
import com.cyleto.ry.activity.MainActivity;
import com.cyleto.ry.activity.RadioActivity;
import com.cyleto.ry.activity.USBPlayActivity;
import com.cyleto.ry.base.AppContent;
import com.cyleto.ry.event.MessageEvent;
import com.cyleto.ry.lamp.AppState;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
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

import standin.HostedAppContent;
import standin.Speaker;

/** What the connected speaker reports lands in the app's state, its events and the screen shown. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostedAppContent.class)
public class SpeakerFollowTest {
  /**
   * Every screen opened by open() is kept here so tearDown can take it through pause, stop and
   * destroy.
   */
  private final List<ActivityController<?>> screens = new CopyOnWriteArrayList<>();
  private final Events events = new Events();

  /** Records the actions of the events the screens subscribe to. */
  public static class Events {
    final List<String> actions = new CopyOnWriteArrayList<>();
    /**
     * Appended together with actions, so an action's payload sits at that action's index; when an
     * action repeats, indexOf finds the first.
     */
    final List<Object> data = new CopyOnWriteArrayList<>();

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void on(MessageEvent event) {
      actions.add(event.getAction());
      // Events that carry data record it, and the others record their value, so one list serves
      // both kinds.
      data.add(event.getData() == null ? event.getValue() : event.getData());
    }
  }

  /**
   * Tests share one sandbox and AppContent keeps its first instance: each test starts from a new
   * AppState and ends by closing its screens and its Bluetooth service.
   */
  @Before
  public void newState() {
    AppContent.getInstance().volumeSettings = new AppState();
  }

  @After
  public void tearDown() {
    // The default EventBus outlives this test instance: left registered, this recorder would go on
    // collecting the next test's events.
    EventBus.getDefault().unregister(events);
    for (ActivityController<?> screen : screens) {
      screen.pause().stop().destroy();
    }
    ((AppContent) RuntimeEnvironment.getApplication()).bluetoothService.onDestroy();
  }

  /** Opens a screen on a phone whose Bluetooth is on and whose user granted the permissions asked for. */
  private <T extends android.app.Activity> T open(Class<T> type, Intent intent) {
    // Set before setup(), so Bluetooth is on and the permissions are granted while the screen is
    // being created.
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION);
    ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
    screens.add(screen);
    return screen.get();
  }

  /**
   * Frames are given as ints so bytes such as 0x93 or 255 need no casts; each is cut to its low
   * eight bits. The wait ends as soon as the action is recorded, so an action already seen earlier
   * ends it at once.
   */
  private void report(Speaker speaker, String action, int... frame) throws InterruptedException {
    byte[] bytes = new byte[frame.length];
    for (int i = 0; i < frame.length; i++) {
      bytes[i] = (byte) frame[i];
    }
    speaker.report(bytes);
    await(() -> events.actions.contains(action));
  }

  @Test
  public void reportsLandInTheStateAndTheEventsTheScreensSubscribeTo() throws Exception {
    Speaker speaker = AppHarness.connectedSpeaker();
    EventBus.getDefault().register(events);
    AppState state = AppContent.getInstance().volumeSettings;
    report(speaker, "VOLUME_LEVE", 0x17, 9);
    assertEquals(9, state.getVolume());
    // One 0x15 frame carries both media flags: USB 1 and SD card 0 posts SDCARD_PULLOUT and
    // UDISK_INSERT together, and the next frame reverses both.
    report(speaker, "SDCARD_PULLOUT", 0x15, 1, 0);
    assertTrue(state.isUsbOnline());
    assertFalse(state.isSdCardOnline());
    assertTrue(events.actions.contains("UDISK_INSERT"));
    report(speaker, "UDISK_PULLOUT", 0x15, 0, 1);
    assertFalse(state.isUsbOnline());
    assertTrue(state.isSdCardOnline());
    assertTrue(events.actions.contains("SDCARD_INSERT"));
    report(speaker, "DEV_MUTE_EVE_MSG", 0x18, 1);
    assertTrue(state.isMuted());
    report(speaker, "DEV_CURR_ISPLAY_SD_MUSIC", 0x21, 2, 0);
    assertEquals(1, events.data.get(events.actions.indexOf("DEV_CURR_ISPLAY_SD_MUSIC")));
    // Playing is forced on first, so it is the stop report that turns it off.
    state.setPlaying(true);
    report(speaker, "DEV_BTN_STOP_STATE", 0x19, 0x93);
    assertFalse(state.isPlaying());
    // While a song list loads the repeat mode is posted; otherwise it is told in a toast.
    report(speaker, "MUSICPLAYREP", 0x23, 1);
    assertEquals(1, state.getPlayMode());
    // With loading off, the second repeat-mode report below (2) goes to the toast checked at the
    // end rather than to an event.
    state.setListLoading(false);
    // Reports that post no event: EQ mode with its band values, lamp scene, repeat mode, the
    // bass, treble and mic values, the software version and the sub configuration; the last of
    // them is awaited.
    int[] bands = {1, 2, 3, 4, 5, 6, 7, 8};
    // These frames are not awaited one by one: the single wait on the last frame's flag relies on
    // reports being handled in the order they were written.
    speaker.report((byte) 0x22, (byte) 255, (byte) 1, (byte) 2, (byte) 3, (byte) 4, (byte) 5, (byte) 6, (byte) 7, (byte) 8);
    speaker.report((byte) 0x13, (byte) 4);
    speaker.report((byte) 0x23, (byte) 2);
    speaker.report((byte) 0x2C, (byte) 7);
    speaker.report((byte) 0x2B, (byte) 5);
    speaker.report((byte) 0x2D, (byte) 3);
    speaker.report((byte) 0x2E, (byte) 2);
    speaker.report((byte) 0x31, (byte) 4);
    speaker.report((byte) 0x32, (byte) 6);
    speaker.report((byte) 0x06, (byte) 1, (byte) 2, (byte) 1, (byte) 5, (byte) 1, (byte) 2);
    speaker.report((byte) 0x42, (byte) 1, (byte) 0);
    await(() -> state.subFirstEnabled);
    // 0x22 carried the byte 255 and it reads back as 255, not -1, so the mode is kept unsigned.
    assertEquals(255, state.eqMode);
    assertArrayEquals(bands, state.eqValues);
    assertEquals(4, state.sceneMode);
    assertEquals(2, state.getPlayMode());
    assertEquals(7, state.volumeBass);
    assertEquals(5, state.volumeTreble);
    assertEquals(3, state.micVolume);
    assertEquals(2, state.micEcho);
    assertEquals(4, state.micTreble);
    assertEquals(6, state.micBass);
    assertFalse(state.subSecondEnabled);
    assertTrue(ShadowToast.showedToast(AppContent.getInstance().getString(R.string.random_play)));
  }

  @Test
  public void aWorkModeReportOpensThatModesScreenUnlessItIsShown() throws Exception {
    MainActivity home = open(MainActivity.class, null);
    Speaker speaker = AppHarness.connectedSpeaker();
    EventBus.getDefault().register(events);
    report(speaker, "INTENT_ACTION", 0x16, 3);
    assertEquals(3, AppContent.getInstance().volumeSettings.workMode);
    // getNextStartedActivity takes the intent off the queue, so the later check sees only what the
    // next reports start.
    Intent started = shadowOf(home).getNextStartedActivity();
    assertEquals(RadioActivity.class.getName(), started.getComponent().getClassName());
    open(RadioActivity.class, started);
    events.actions.clear();
    events.data.clear();
    // Work mode 3 is reported again while the radio screen is shown, then 4. Only one
    // INTENT_ACTION appears after both, which shows 3 posted nothing. That event names
    // AuxActivity, which the home screen then starts.
    speaker.report((byte) 0x16, (byte) 3);
    speaker.report((byte) 0x16, (byte) 4);
    await(() -> events.actions.contains("INTENT_ACTION"));
    assertEquals(events.actions.indexOf("INTENT_ACTION"), events.actions.lastIndexOf("INTENT_ACTION"));
    assertEquals(AuxActivity.class, events.data.get(events.actions.indexOf("INTENT_ACTION")));
    assertEquals(AuxActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void whileTheUserSwitchesModeTheDevicesWorkModeOpensNoScreen() throws Exception {
    MainActivity home = open(MainActivity.class, null);
    Speaker speaker = AppHarness.connectedSpeaker();
    EventBus.getDefault().register(events);
    AppContent.getInstance().volumeSettings.setModeSwitching(true);
    report(speaker, "INTENT_ACTION", 0x16, 4);
    assertNull(shadowOf(home).getNextStartedActivity());
    // The work-mode report also ends the switch.
    assertFalse(AppContent.getInstance().volumeSettings.isModeSwitching());
  }

  @Test
  public void theSpeakerDroppingTheLinkSendsTheUsbScreenHome() throws Exception {
    Speaker speaker = AppHarness.connectedSpeaker();
    USBPlayActivity usb = open(USBPlayActivity.class, null);
    // Lets the USB screen finish starting before the speaker powers off.
    idle(100);
    speaker.powerOff();
    await(() -> !AppContent.getInstance().volumeSettings.isConnected());
    // The state is reset before the service posts the disconnection: wait for the screen's answer.
    await(() -> shadowOf(usb).peekNextStartedActivity() != null);
    Intent started = shadowOf(usb).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    assertTrue(usb.isFinishing());
  }
}
