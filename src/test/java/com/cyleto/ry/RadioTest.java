/*
 * Drives the FM radio screen against a connected Speaker. Each test sets the speaker's answers,
 * opens RadioActivity, and checks both the hex frames written since opening and the grid, bar,
 * icons and dialogs that the speaker's reports produce. Frequencies travel in tens of kHz, so
 * 0x267A = 9850 shows as 98.5 and sits at bar progress 9850 / 10 - 875 = 110. The stored channel
 * list decides the opening. An empty list asks 16, 24, 27. A non-empty one asks 16 then 26 when
 * workMode is 3, and otherwise sends 1603 then 26.
 */
package com.cyleto.ry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyleto.ry.activity.RadioActivity;
import com.cyleto.ry.base.AppContent;
import com.cyleto.ry.lamp.AppState;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.HostedAppContent;
import standin.Speaker;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostedAppContent.class)
public class RadioTest {
  /**
   * Null at the start of each test. A test that sets the speaker's answers assigns it before
   * open(), which then reuses it.
   */
  private Speaker speaker;
  private int from;
  private ActivityController<RadioActivity> screen;

  private RadioActivity open() throws InterruptedException {
    if (speaker == null) {
      speaker = AppHarness.connectedSpeaker();
    }
    // Taken before setup so sent() leaves out the frames written while connecting.
    from = speaker.written().size();
    screen = Robolectric.buildActivity(RadioActivity.class).setup();
    return screen.get();
  }

  /** Tests share one sandbox, and AppContent keeps its first instance and state: start from none. */
  @Before
  public void clear() {
    state().getFmChannels().clear();
    state().setTotalChannels(0);
    state().setMuted(false);
    state().workMode = -1;
  }

  /** A screen left open would still take the next test's reports. */
  @After
  public void close() {
    if (screen != null) {
      screen.pause().stop().destroy();
    }
  }

  /** The frames written since the screen opened, in hex. */
  private List<String> sent() {
    return AppHarness.sent(speaker, from);
  }

  private void awaitSent(String... frames) throws InterruptedException {
    // Waits for at least as many frames, then compares the whole list, so an extra or reordered
    // frame fails.
    AppHarness.await(() -> sent().size() >= frames.length);
    assertEquals(Arrays.asList(frames), sent());
  }

  private static int resId(Drawable drawable) {
    return shadowOf(drawable).getCreatedFromResId();
  }

  private static TextView cell(RadioActivity radio, int position) {
    RecyclerView grid = radio.findViewById(R.id.radio_list);
    return (TextView) grid.findViewHolderForAdapterPosition(position).itemView;
  }

  private static AppState state() {
    return AppContent.getInstance().volumeSettings;
  }

  private static ProgressDialog dialog() {
    return (ProgressDialog) ShadowDialog.getLatestDialog();
  }

  /** Opens the screen with a list from an earlier visit (no list query, whose list-over would stop the timeout), then scans. */
  private RadioActivity scan() throws InterruptedException {
    // One stored channel makes open() take the FM-switch path, 1603 then 26, before the scan
    // starts.
    state().getFmChannels().add(90.0f);
    RadioActivity radio = open();
    awaitSent("1603", "26");
    radio.findViewById(R.id.radio_scanbtn).performClick();
    return radio;
  }

  @Test
  public void openingWithoutAListAsksForTheModeTheChannelCountAndTheList() throws Exception {
    open();
    awaitSent("16", "24", "27");
  }

  @Test
  public void theGridShowsTheChannelsInMhzGreysTheRestAndATapTunes() throws Exception {
    speaker = AppHarness.connectedSpeaker();
    // Seven channels in tens of kHz: 9850 shows as 98.5 and 10000 as 100.0.
    speaker.setChannels(9850, 10150, 8810, 9000, 9210, 10790, 10000);
    RadioActivity radio = open();
    AppHarness.await(() -> "100.0".contentEquals(cell(radio, 6).getText()));
    assertEquals(7, state().getFmChannels().size());
    assertEquals("98.5", cell(radio, 0).getText().toString());
    assertEquals("88.1", cell(radio, 2).getText().toString());
    // Cells within the count get radio_btn; cells past it, 7 and 9 here, are greyed with
    // radio_btn_uncheck.
    assertEquals(R.mipmap.radio_btn, resId(cell(radio, 6).getBackground()));
    assertEquals(R.mipmap.radio_btn_uncheck, resId(cell(radio, 7).getBackground()));
    assertEquals(R.mipmap.radio_btn_uncheck, resId(cell(radio, 9).getBackground()));
    assertTrue(cell(radio, 0).performClick());
    // Tapping 98.5 sends 26 with 0x267A, that is 9850.
    awaitSent("16", "24", "27", "26267A");
  }

  @Test
  public void cellsCountedButNotYetListedStayBlankAndTheirTapsTuneNothing() throws Exception {
    speaker = AppHarness.connectedSpeaker();
    speaker.setChannels(9850);
    RadioActivity radio = open();
    AppHarness.await(() -> "98.5".contentEquals(cell(radio, 0).getText()));
    speaker.report((byte) 0x24, (byte) 3);                          // three channels now
    speaker.report((byte) 0x27, (byte) 4, (byte) 0x27, (byte) 0xA6); // a list part with the second
    AppHarness.await(() -> "101.5".contentEquals(cell(radio, 1).getText()));
    // Cell 2 is counted, so it has the active background, but no frequency has arrived for it: its
    // text is empty and its tap writes nothing within 100 ms.
    assertEquals(R.mipmap.radio_btn, resId(cell(radio, 2).getBackground()));
    assertEquals("", cell(radio, 2).getText().toString());
    assertTrue(cell(radio, 2).performClick());
    AppHarness.idle(100);
    assertEquals(Arrays.asList("16", "24", "27"), sent());
  }

  @Test
  public void openingInFmWithTheListLoadedAsksTheFrequencyAndItsReportMovesTheBar() throws Exception {
    speaker = AppHarness.connectedSpeaker();
    // The speaker reports mode 3 and frequency 0x267A (9850), so the bar settles at 9850 / 10 -
    // 875 = 110.
    speaker.setState(0x16, (byte) 3);
    speaker.setState(0x26, (byte) 0x26, (byte) 0x7A);
    state().getFmChannels().add(98.5f);
    state().workMode = 3;
    SeekBar bar = open().findViewById(R.id.fm_radio);
    AppHarness.await(() -> bar.getProgress() == 110);
    // The extra 100 ms shows that no count or list query follows when the list is already loaded.
    AppHarness.idle(100);
    assertEquals(Arrays.asList("16", "26"), sent());
  }

  @Test
  public void openingWithTheListLoadedInAnotherModePutsTheSpeakerInFmAndAsksItsFrequency() throws Exception {
    state().getFmChannels().add(98.5f);
    open();
    awaitSent("1603", "26");
    AppHarness.await(() -> speaker.state(0x16) != null);
    // The speaker's mode byte is 3 after the 1603 write.
    assertEquals(3, speaker.state(0x16)[0]);
  }

  @Test
  public void draggingTheBarAndLettingGoSetsTheFrequency() throws Exception {
    SeekBar bar = open().findViewById(R.id.fm_radio);
    awaitSent("16", "24", "27");
    long t = SystemClock.uptimeMillis();
    // Down near the left edge, then move and up at mid-width. The frame written on release carries
    // (progress + 875) * 10; progress 110, for example, gives 26267A.
    float y = bar.getHeight() / 2f;
    bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
    bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, bar.getWidth() / 2f, y, 0));
    bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, bar.getWidth() / 2f, y, 0));
    assertTrue(bar.getProgress() > 0);
    awaitSent("16", "24", "27", String.format("26%04X", (bar.getProgress() + 875) * 10));
  }

  @Test
  public void aSearchRefillsTheListFromTheSpeakerAndTheListOverClosesTheDialog() throws Exception {
    speaker = AppHarness.connectedSpeaker();
    // The search must leave exactly these four stations in the list, converted to MHz.
    speaker.setStations(8810, 9850, 10150, 10790);
    RadioActivity radio = scan();
    AppHarness.await(() -> dialog() != null && "107.9".contentEquals(cell(radio, 3).getText()));
    AppHarness.await(() -> !dialog().isShowing());
    assertEquals(Arrays.asList(88.1f, 98.5f, 101.5f, 107.9f), state().getFmChannels());
    assertEquals(R.mipmap.radio_btn_uncheck, resId(cell(radio, 4).getBackground()));
    // Opening writes 1603 and 26, the search key writes 1990, and the refill then asks the count
    // with 24 and the list with 27.
    assertEquals(Arrays.asList("1603", "26", "1990", "24", "27"), sent());
    // A further minute passes with no timeout toast, so the list-over cancelled the timeout.
    AppHarness.idle(60_000);
    assertNull(ShadowToast.getLatestToast());
  }

  @Test
  public void theDialogsStopButtonSendsTheSearchKeyAgain() throws Exception {
    speaker = AppHarness.connectedSpeaker();
    // A search lasting 600 s keeps the dialog up past any wait in the test.
    speaker.searchTakes(600_000);
    scan();
    AppHarness.await(() -> dialog() != null && dialog().isShowing());
    // The stop button sends the search key 1990 a second time, after which the count and list are
    // asked again.
    dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    AppHarness.idle(10);
    assertFalse(dialog().isShowing());
    awaitSent("1603", "26", "1990", "1990", "24", "27");
  }

  @Test
  public void theSearchTimeoutShowsItsToastAndClosesTheDialog() throws Exception {
    speaker = AppHarness.connectedSpeaker();
    speaker.searchTakes(600_000);
    scan();
    AppHarness.await(() -> dialog() != null && dialog().isShowing());
    // 60 s without a list-over brings the timeout toast and closes the dialog.
    AppHarness.idle(60_000);
    assertEquals("The search timeout", ShadowToast.getTextOfLatestToast());
    assertFalse(dialog().isShowing());
  }

  @Test
  public void leftRightAndMuteSendTheirKeysAndTheReportsSetTheMuteIcon() throws Exception {
    RadioActivity radio = open();
    awaitSent("16", "24", "27");
    speaker.setState(0x16, (byte) 3);
    for (int id : new int[] {R.id.radio_leftbtn, R.id.radio_rightbtn, R.id.radio_mutebtn}) {
      radio.findViewById(id).performClick();
    }
    // Left, right and mute write 0x19 with 8C, 8B and 81, in click order.
    awaitSent("16", "24", "27", "198C", "198B", "1981");
    ImageView mute = radio.findViewById(R.id.radio_mutebtn);
    // The speaker's answer to the mute key sets fm_mutedbtn; a 0x18 report of 0 turns the icon
    // back.
    AppHarness.await(() -> resId(mute.getDrawable()) == R.mipmap.fm_mutedbtn);
    speaker.report((byte) 0x18, (byte) 0);
    AppHarness.await(() -> resId(mute.getDrawable()) == R.mipmap.fm_mutebtn);
  }
}
