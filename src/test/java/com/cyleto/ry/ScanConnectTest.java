/*
 * Drives ScanBTActivity through searching, connecting, a failed key exchange and a user
 * disconnect, using Speaker objects that advertise, answer and record what the app writes. A
 * search in progress shows up as LE scan callbacks registered on the shadow adapter. The list is
 * laid out on each read so that its rows exist. A connect is checked from both sides: the shared
 * AppState and prefs on the phone, and the frames the speaker received.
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

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.buildwin.power.cwpower.CwBluetoothPower;
import com.cyleto.ry.activity.ScanBTActivity;
import com.cyleto.ry.base.AppContent;
import com.cyleto.ry.lamp.AppState;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.HostedAppContent;
import standin.Speaker;

/** The search screen: search, connect, a failed handshake and disconnect, against the speaker stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostedAppContent.class)
public class ScanConnectTest {
  /**
   * Set by open(). tearDown calls it without a null check, so every test opens the screen.
   */
  private ActivityController<ScanBTActivity> controller;

  /**
   * Tests share one sandbox and AppContent keeps its first instance: each test starts from a new
   * AppState and ends by closing its screen and its Bluetooth service.
   */
  @Before
  public void newState() {
    AppContent.getInstance().volumeSettings = new AppState();
  }

  @After
  public void tearDown() {
    controller.pause().stop().destroy();
    ((AppContent) RuntimeEnvironment.getApplication()).bluetoothService.onDestroy();
  }

  /** Opens the search screen with location services on or off. */
  private ScanBTActivity open(boolean location) {
    // Location and both providers follow the flag; with location off, a search opens the location
    // settings instead of scanning.
    LocationManager manager = (LocationManager) AppContent.getInstance().getSystemService(Context.LOCATION_SERVICE);
    shadowOf(manager).setLocationEnabled(location);
    shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, location);
    shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, location);
    controller = Robolectric.buildActivity(ScanBTActivity.class).setup();
    return controller.get();
  }

  private static RecyclerView list(ScanBTActivity scan) {
    RecyclerView list = scan.findViewById(R.id.scan_list);
    // Measuring and laying out at 320x400 creates the row views that getChildAt reads.
    list.measure(0, 0);
    list.layout(0, 0, 320, 400);
    return list;
  }

  private static String text(ScanBTActivity scan, int id) {
    return ((TextView) scan.findViewById(id)).getText().toString();
  }

  private static boolean scanning() {
    // True while at least one LE scan callback is registered.
    return !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty();
  }

  /** Searches, lets the speaker advertise and taps its row. */
  private static void searchAndTap(ScanBTActivity scan, Speaker speaker) {
    scan.findViewById(R.id.searchbt_btn).performClick();
    speaker.advertise();
    idle(50);
    // Taps the first row, so the advertising speaker must be the only one listed.
    list(scan).getChildAt(0).findViewById(R.id.tv_device).performClick();
  }

  @Test
  public void searchListsEachSpeakerWithTheIdentifierOnceAndEndsAfterTenSeconds() {
    ScanBTActivity scan = open(true);
    Speaker speaker = AppHarness.speaker();
    // A second advertiser with a different name and address, which the list must leave out.
    Speaker stranger = new Speaker("Other Box", "AA:BB:CC:DD:EE:FF", "OTHER-BOX");
    long start = SystemClock.uptimeMillis();
    scan.findViewById(R.id.searchbt_btn).performClick();
    assertTrue(scanning());
    assertEquals(View.VISIBLE, scan.findViewById(R.id.scanningbtn).getVisibility());
    // Two adverts from the same speaker plus one from the other still give a single row.
    speaker.advertise();
    speaker.advertise();
    stranger.advertise();
    idle(50);
    RecyclerView list = list(scan);
    assertEquals(1, list.getAdapter().getItemCount());
    assertEquals("RY Speaker", ((TextView) list.getChildAt(0).findViewById(R.id.tv_device)).getText().toString());
    // Runs to 9.9 s after the tap and the scan is still on; 200 ms later, past 10 s, it has
    // stopped with the Search finish toast.
    idle(start + 9900 - SystemClock.uptimeMillis());
    assertTrue(scanning());
    idle(200);
    assertFalse(scanning());
    assertEquals("Search finish", ShadowToast.getTextOfLatestToast());
    assertEquals(View.VISIBLE, scan.findViewById(R.id.searchbt_btn).getVisibility());
    assertEquals(View.GONE, scan.findViewById(R.id.scanningbtn).getVisibility());
  }

  @Test
  public void stopButtonEndsTheSearchEarlyWithoutTheTimeoutToast() {
    ScanBTActivity scan = open(true);
    scan.findViewById(R.id.searchbt_btn).performClick();
    idle(3000);
    scan.findViewById(R.id.scanningbtn).performClick();
    assertFalse(scanning());
    assertEquals(View.VISIBLE, scan.findViewById(R.id.searchbt_btn).getVisibility());
    // Ten more seconds pass without any toast, so stopping cancelled the timer.
    idle(10000);
    assertNull(ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void withLocationOffSearchOpensTheLocationSettingsInstead() {
    ScanBTActivity scan = open(false);
    scan.findViewById(R.id.searchbt_btn).performClick();
    assertFalse(scanning());
    // The screen starts the location settings and toasts need_location instead of scanning.
    assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(scan).getNextStartedActivity().getAction());
    assertEquals(scan.getString(R.string.need_location), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void tappingAListedSpeakerConnectsKeepsItAndAsksForItsState() throws Exception {
    ScanBTActivity scan = open(true);
    Speaker speaker = AppHarness.speaker();
    // The speaker will report volume 9 and 0x15 with 1, 1, which the app reads as USB and SD card
    // online.
    speaker.setState(0x17, (byte) 9);
    speaker.setState(0x15, (byte) 1, (byte) 1);
    // The Buildwin link, which carries the named DEV_MUTE write, is up.
    CwBluetoothPower.getInstance().getCallback().onServicesDiscovered();
    searchAndTap(scan, speaker);
    Dialog progress = ShadowDialog.getLatestDialog();
    assertTrue(progress.isShowing());
    // Eight frames means frame 0 plus the seven checked below.
    await(() -> speaker.written().size() >= 8 && AppContent.getInstance().volumeSettings.getVolume() == 9 && !progress.isShowing());
    assertTrue(AppContent.getInstance().volumeSettings.isConnected());
    assertTrue(AppContent.getInstance().volumeSettings.isUsbOnline() && AppContent.getInstance().volumeSettings.isSdCardOnline());
    // The mute write through the CwBluetoothPower link carries 4, 4.
    assertArrayEquals(new byte[] {4, 4}, CwBluetoothPower.getInstance().getPowerControl().getWritten("DEV_MUTE"));
    assertEquals("RY Speaker", text(scan, R.id.connectdevice));
    assertEquals("RY Speaker", AppContent.getInstance().volumeSettings.getDeviceName());
    assertEquals("11:22:33:44:55:66", AppContent.getInstance().getStringPref("BLEAddress"));
    assertEquals("Connected Device", ShadowToast.getTextOfLatestToast());
    // Once connected, the list of found devices is emptied and the search stopped.
    assertEquals(0, list(scan).getAdapter().getItemCount());
    assertFalse(scanning());
    // Work mode, online media, volume, EQ mode (asked, then set to 0), play status, repeat mode.
    byte[][] expected = {{0x16}, {0x15}, {0x17}, {0x22}, {0x22, 0}, {0x21}, {0x23}};
    List<byte[]> written = speaker.written();
    for (int i = 0; i < expected.length; i++) {
      // Offset by one: the first written frame is not one of these state queries.
      assertArrayEquals(expected[i], written.get(i + 1));
    }
  }

  @Test
  public void aFailedHandshakeClosesTheProgressDialogWithTheFailureToast() throws Exception {
    ScanBTActivity scan = open(true);
    Speaker speaker = AppHarness.speaker();
    // The speaker answers the key exchange with a wrong key.
    speaker.answerWrongKey(true);
    searchAndTap(scan, speaker);
    Dialog progress = ShadowDialog.getLatestDialog();
    assertTrue(progress.isShowing());
    await(() -> !progress.isShowing());
    assertEquals(scan.getString(R.string.connfail_tips), ShadowToast.getTextOfLatestToast());
    assertFalse(AppContent.getInstance().volumeSettings.isConnected());
    assertFalse(speaker.isConnected());
    assertEquals("", text(scan, R.id.connectdevice));
  }

  @Test
  public void tappingTheConnectedNameAndConfirmingDropsTheLinkResetsTheStateAndANewSearchFindsIt() throws Exception {
    ScanBTActivity scan = open(true);
    Speaker speaker = AppHarness.speaker();
    searchAndTap(scan, speaker);
    await(() -> AppContent.getInstance().volumeSettings.isConnected() && speaker.written().size() >= 8);
    idle(50);
    // The volume is set to 9 so the reset after disconnecting shows up as 127.
    AppContent.getInstance().volumeSettings.setVolume(9);
    scan.findViewById(R.id.connectdevice).performClick();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    await(() -> !speaker.isConnected() && !AppContent.getInstance().volumeSettings.isConnected());
    assertEquals(127, AppContent.getInstance().volumeSettings.getVolume());
    assertEquals("", text(scan, R.id.connectdevice));
    // A user disconnect shows the same connfail_tips toast as a failed connect.
    assertEquals(scan.getString(R.string.connfail_tips), ShadowToast.getTextOfLatestToast());
    // A new search finds it again.
    scan.findViewById(R.id.searchbt_btn).performClick();
    speaker.advertise();
    idle(50);
    assertEquals(1, list(scan).getAdapter().getItemCount());
  }
}
