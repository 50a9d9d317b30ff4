/*
 * Robolectric tests of LbEqActivity and its three tabs: the volume dials, the equalizer grid with
 * its eight band bars, and the mic tab. Each test calls open, which puts a new AppState into
 * AppContent, connects a Speaker if asked, stores the starting tab and builds the activity; close
 * tears the screen down after every test. Taps and drags are raw MotionEvents dispatched to views.
 * What the app writes is read back as byte frames from the Speaker, kept only when their first
 * byte matches a command, by sent, tapPreset and the dial checks.
 */
package com.cyleto.ry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cyleto.ry.activity.EqualizerFragment;
import com.cyleto.ry.activity.LbEqActivity;
import com.cyleto.ry.base.AppContent;
import com.cyleto.ry.lamp.AppState;
import com.cyleto.ry.lamp.LampTables;
import com.cyleto.ry.view.SoundControlViewTemp;
import com.cyleto.ry.view.VerticalSeekBar;

import java.util.List;

import org.junit.After;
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

/**
 * HostedAppContent is the application for every test here, and close casts it to AppContent to
 * reach its Bluetooth service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostedAppContent.class)
public class EqPagesTest {
  /**
   * Band bar ids in band order: BARS[i] is the bar whose progress is bars()[i] and whose value
   * goes in byte i + 2 of a custom frame.
   */
  private static final int[] BARS = {R.id.eq_seekbar1, R.id.eq_seekbar2, R.id.eq_seekbar3, R.id.eq_seekbar4,
      R.id.eq_seekbar5, R.id.eq_seekbar6, R.id.eq_seekbar7, R.id.eq_seekbar8};
  /**
   * Set by open; close tears down only a screen that a test got as far as building.
   */
  private ActivityController<LbEqActivity> controller;
  private LbEqActivity screen;
  /**
   * Set only when a test opens connected; the tests that open unconnected never read it.
   */
  private Speaker speaker;

  /**
   * The app's statics outlive a test (AppContent keeps its first instance, the broadcast manager its
   * receivers): each test starts from a new AppState and ends by closing its screen and its
   * Bluetooth service.
   */
  @After
  public void close() {
    // Null only when open failed before the activity was built.
    if (controller != null) {
      // Takes the activity through pause, stop and destroy, the order Android uses, so no screen
      // from this test is still alive in the next.
      controller.pause().stop().destroy();
    }
    ((AppContent) RuntimeEnvironment.getApplication()).bluetoothService.onDestroy();
  }

  private void open(int tab, boolean connected) throws InterruptedException {
    // Replaced before the speaker connects and before the tab is stored, so no value left by an
    // earlier test reaches the new screen.
    AppContent.getInstance().volumeSettings = new AppState();
    if (connected) {
      speaker = AppHarness.connectedSpeaker();
    }
    // Stored before the activity is built; the first test shows the pager opening on this index.
    AppContent.getInstance().volumeSettings.eqTabIndex = tab;
    controller = Robolectric.buildActivity(LbEqActivity.class).setup();
    screen = controller.get();
    // Idles after setup so that the first taps and assertions see the screen after its startup
    // work.
    AppHarness.idle(100);
  }

  private static void touch(View view, int action, float x, float y) {
    long now = SystemClock.uptimeMillis();
    // Down time and event time are both now, and each call sends its own single-pointer event, so
    // a gesture is a sequence of these calls.
    view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
  }

  /** A finger put down and lifted again on the tab, as a user taps it. */
  private void tapTab(int id) {
    View tab = screen.findViewById(id);
    touch(tab, MotionEvent.ACTION_DOWN, 5, 5);
    touch(tab, MotionEvent.ACTION_UP, 5, 5);
    AppHarness.idle(10);
  }

  /** Taps the dial left of its middle, without a drag, and returns where it settled. */
  private int tapDial(int id) {
    SoundControlViewTemp dial = screen.findViewById(id);
    // Half of the smaller side, which is the centre line of a square dial, so (1, middle) is a
    // point on its left edge at mid-height.
    float middle = Math.min(dial.getWidth(), dial.getHeight()) / 2f;
    touch(dial, MotionEvent.ACTION_DOWN, 1, middle);
    touch(dial, MotionEvent.ACTION_UP, 1, middle);
    // Read right after the up event, so this is the value the release left, which the tests then
    // expect inside the sent frame.
    return dial.getProgress();
  }

  private int dial(int id) {
    // Reads the progress without touching the dial, so the tests can watch dials follow the
    // speaker's reports.
    return ((SoundControlViewTemp) screen.findViewById(id)).getProgress();
  }

  /** Drags band bar `index` to a quarter of its height from the top and lifts the finger there. */
  private void dragBand(int index) {
    VerticalSeekBar bar = screen.findViewById(BARS[index]);
    touch(bar, MotionEvent.ACTION_DOWN, 5, bar.getHeight() / 2f);
    // The move between down and up carries the bar from half height to a quarter; the tests then
    // expect band 2 to read 18.
    touch(bar, MotionEvent.ACTION_MOVE, 5, bar.getHeight() / 4f);
    touch(bar, MotionEvent.ACTION_UP, 5, bar.getHeight() / 4f);
    AppHarness.idle(10);
  }

  /** The frames written from index `from` on whose command is `command`, waiting for `count` of them. */
  private List<byte[]> sent(int from, int command, int count) throws InterruptedException {
    List<byte[]> found = new java.util.ArrayList<>();
    AppHarness.await(() -> {
      // Cleared on each check, so a check that is run again does not count the same frame twice.
      found.clear();
      List<byte[]> written = speaker.written();
      for (int i = from; i < written.size(); i++) {
        // Compared unsigned, since a first byte of 0x80 or more is negative as a Java byte.
        if ((written.get(i)[0] & 0xFF) == command) {
          found.add(written.get(i));
        }
      }
      // With a count of 0 the first check passes at once and returns whatever has matched so far;
      // the dials test relies on this to show that no bass frame went out.
      return found.size() >= count;
    });
    return found;
  }

  private static byte[] frame(int... values) {
    byte[] frame = new byte[values.length];
    for (int i = 0; i < values.length; i++) {
      // Each int keeps only its low eight bits, so 0xFF becomes -1, which is how 255 arrives in
      // the written frames.
      frame[i] = (byte) values[i];
    }
    return frame;
  }

  private static byte[] custom(int[] bands) {
    // Ten bytes: 0x22, then 0xFF (the 255 that choosing the custom preset stores in eqMode), then
    // the eight bands; for example, eight 12s give {0x22, 0xFF, 12, 12, 12, 12, 12, 12, 12, 12}.
    byte[] frame = {0x22, (byte) 0xFF, 0, 0, 0, 0, 0, 0, 0, 0};
    for (int i = 0; i < 8; i++) {
      frame[i + 2] = (byte) bands[i];
    }
    return frame;
  }

  private int[] bars() {
    int[] values = new int[8];
    for (int i = 0; i < 8; i++) {
      // Progress in BARS order, so the result compares directly with the LampTables arrays and
      // feeds custom.
      values[i] = ((VerticalSeekBar) screen.findViewById(BARS[i])).getProgress();
    }
    return values;
  }

  private View preset(int position) {
    RecyclerView grid = screen.findViewById(R.id.lb_equilizer_list);
    // findViewHolderForAdapterPosition returns null for a position that is not bound, so this
    // needs the grid to have laid out the item asked for, up to position 6.
    return grid.findViewHolderForAdapterPosition(position).itemView;
  }

  /** Taps a preset of the grid and returns the EQ frame it sends. */
  private byte[] tapPreset(int position) throws InterruptedException {
    // Counted before the click, so the frame returned is the one this tap caused and not an
    // earlier 0x22 frame.
    int from = speaker.written().size();
    preset(position).performClick();
    AppHarness.idle(10);
    return sent(from, 0x22, 1).get(0);
  }

  private boolean highlighted(int position) {
    // An item counts as highlighted when its text colour equals select_play_item.
    return ((TextView) preset(position).findViewById(R.id.lb_eq_item_tv)).getCurrentTextColor()
        == screen.getResources().getColor(R.color.select_play_item);
  }

  @Test
  public void opensOnTheStoredTabAndTheRadioGroupSwitchesPages() throws InterruptedException {
    open(1, false);
    ViewPager pages = screen.findViewById(R.id.eq_viewpage);
    // Stored tab 1 is the equalizer page and its radio button; the volume tab is page 0.
    assertEquals(1, pages.getCurrentItem());
    assertTrue(((RadioButton) screen.findViewById(R.id.lb_eq_equalizer)).isChecked());
    tapTab(R.id.lb_eq_volume);
    assertEquals(0, pages.getCurrentItem());
    // Each tap moves the pager and also stores the page index back into eqTabIndex.
    assertEquals(0, AppContent.getInstance().volumeSettings.eqTabIndex);
    tapTab(R.id.lb_eq_equalizer);
    assertEquals(1, pages.getCurrentItem());
    assertEquals(1, AppContent.getInstance().volumeSettings.eqTabIndex);
  }

  @Test
  public void micTabTellsThatNoSubUnitIsConnected() throws InterruptedException {
    open(2, false);
    // Opened on the mic tab (2) with no speaker connected, the screen shows sub_tips at once.
    assertEquals(screen.getString(R.string.sub_tips), ShadowToast.getTextOfLatestToast());
    tapTab(R.id.lb_eq_volume);
    // Cleared so that the next check proves the second visit shows the tip again, rather than
    // finding the first toast.
    ShadowToast.reset();
    tapTab(R.id.lb_eq_mic);
    // The index is stored even though the page only shows the tip.
    assertEquals(2, AppContent.getInstance().volumeSettings.eqTabIndex);
    assertEquals(screen.getString(R.string.sub_tips), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void dialsSendOnReleaseAsTheSubConfigurationAllowsAndFollowTheSpeaker() throws InterruptedException {
    open(0, true);
    // One start index for the whole test; every later check filters by command, so the frames from
    // all the taps stay visible.
    int from = speaker.written().size();
    int volume = tapDial(R.id.lp_volume_vol);
    // A tap on the left edge must move the volume off zero, or the frame check below would prove
    // little.
    assertTrue(volume > 0);
    assertArrayEquals(frame(0x17, volume), sent(from, 0x17, 1).get(0));

    // Before any sub report the bass dial refuses the tap: it shows sub_tips and stays at 0.
    tapDial(R.id.lp_volume_low);
    assertEquals(screen.getString(R.string.sub_tips), ShadowToast.getTextOfLatestToast());
    assertEquals(0, dial(R.id.lp_volume_low));

    // A {0x42, 1, 1} report sets subFirstEnabled, after which both the treble and the bass dial
    // send.
    speaker.report(frame(0x42, 1, 1));
    AppHarness.await(() -> AppContent.getInstance().volumeSettings.subFirstEnabled);
    ShadowToast.reset();
    int treble = tapDial(R.id.lp_volume_height);
    assertArrayEquals(frame(0x2B, treble), sent(from, 0x2B, 1).get(0));
    // Run after the treble frame has arrived and before the second bass tap, so it proves the
    // refused tap sent no 0x2C frame at all.
    assertTrue("refused bass sent", sent(from, 0x2C, 0).isEmpty());
    int bass = tapDial(R.id.lp_volume_low);
    assertArrayEquals(frame(0x2C, bass), sent(from, 0x2C, 1).get(0));
    tapTab(R.id.lb_eq_mic);
    // With the toasts reset after the sub report, null means that no tap since then, including the
    // tap on the mic tab, showed a tip.
    assertNull(ShadowToast.getTextOfLatestToast());

    // Reports carrying the dials' own commands set each dial to the reported value.
    speaker.report(frame(0x17, 40));
    speaker.report(frame(0x2C, 7));
    speaker.report(frame(0x2B, 9));
    AppHarness.await(() -> dial(R.id.lp_volume_vol) == 40 && dial(R.id.lp_volume_low) == 7
        && dial(R.id.lp_volume_height) == 9);
  }

  @Test
  public void aDialMadeInCodeDrawsAndARangeWithAMinimumKeepsItsValue() throws InterruptedException {
    open(0, true);
    // Built with only a context and no layout, then measured, laid out and drawn at 100 by 100;
    // the test passes this part if none of it throws.
    SoundControlViewTemp made = new SoundControlViewTemp(screen);
    made.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
    made.layout(0, 0, 100, 100);
    made.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));

    SoundControlViewTemp dial = screen.findViewById(R.id.lp_volume_vol);
    // After a range with a minimum of 60 the dial holds 60, and a drag that stays in place must
    // keep that value and send it.
    dial.setRange(60, 100, 20);
    int from = speaker.written().size();
    // A drag that does not move the knob sends the value the range set.
    touch(dial, MotionEvent.ACTION_DOWN, 1, 50);
    touch(dial, MotionEvent.ACTION_MOVE, 1, 50);
    touch(dial, MotionEvent.ACTION_UP, 1, 50);
    assertEquals(60, dial.getProgress());
    assertArrayEquals(frame(0x17, 60), sent(from, 0x17, 1).get(0));
  }

  @Test
  public void presetsShowTheirBandsAndSendTheirModeOrTheCustomBands() throws InterruptedException {
    open(1, true);
    // Grid position to band table and to the mode byte it sends and stores; for example, position
    // 1 sends {0x22, 5} and shows rangeTable6.
    int[][] tables = {LampTables.rangeTable5, LampTables.rangeTable6, LampTables.rangeTable1, LampTables.rangeTable3,
        LampTables.rangeTable4, LampTables.rangeTable2};
    int[] modes = {0, 5, 4, 1, 2, 3};
    // Walks positions 5 down to 0; each tap must send its mode, load its table into the bars,
    // highlight itself and store eqMode.
    for (int position = 5; position >= 0; position--) {
      assertArrayEquals(frame(0x22, modes[position]), tapPreset(position));
      assertArrayEquals(tables[position], bars());
      assertTrue(highlighted(position));
      assertEquals(modes[position], AppContent.getInstance().volumeSettings.eqMode);
    }
    // Position 6 is custom: it sends the bars as they stand, still rangeTable5 from position 0, as
    // a custom frame, and stores 255.
    byte[] sent = tapPreset(6);
    assertArrayEquals(custom(bars()), sent);
    assertTrue(highlighted(6));
    assertEquals(255, AppContent.getInstance().volumeSettings.eqMode);
  }

  @Test
  public void draggingResettingAndSavingTheBands() throws InterruptedException {
    open(1, true);
    tapPreset(3);
    // Cloned before the drag, so that at the end it can show that choosing preset 3 again brings
    // back its table untouched.
    int[] jazz = LampTables.rangeTable3.clone();
    int from = speaker.written().size();
    dragBand(2);
    int[] dragged = LampTables.rangeTable3.clone();
    // Only band 2 changes, to 18, and the highlight moves to the custom entry at position 6.
    dragged[2] = 18;
    assertArrayEquals(dragged, bars());
    assertTrue(highlighted(6));
    assertArrayEquals(custom(dragged), sent(from, 0x22, 1).get(0));

    screen.findViewById(R.id.lb_eq_save_btn).performClick();
    // Save writes the bars as JSON under coustom1, with keys seek1 to seek8 in band order.
    JSONObject saved = JSON.parseObject(AppContent.getInstance().getStringPref("coustom1"));
    for (int i = 0; i < 8; i++) {
      assertEquals(dragged[i], saved.getIntValue("seek" + (i + 1)));
    }

    // A new start index, so the reset's frame is not mistaken for the drag's.
    from = speaker.written().size();
    screen.findViewById(R.id.lb_eq_reset_btn).performClick();
    // Reset sets every band to 12 and sends them as a custom frame.
    int[] flat = {12, 12, 12, 12, 12, 12, 12, 12};
    assertArrayEquals(flat, bars());
    assertArrayEquals(custom(flat), sent(from, 0x22, 1).get(0));

    // Leaving custom through preset 0 and coming back shows that custom reloads the saved bands
    // and not the flat reset.
    tapPreset(0);
    assertArrayEquals(custom(dragged), tapPreset(6));
    assertArrayEquals(dragged, bars());
    tapPreset(3);
    assertArrayEquals("the drag left the preset as it was", jazz, bars());
  }

  @Test
  public void aRecreatedViewSendsTheBandsOfItsOwnBars() throws InterruptedException {
    open(1, true);
    tapPreset(3);
    FragmentManager fragments = screen.getSupportFragmentManager();
    Fragment eq = fragments.getFragments().stream().filter(f -> f instanceof EqualizerFragment).findFirst().get();
    // commitNow runs each transaction at once, so detach and then attach rebuild the fragment's
    // view before the drag.
    fragments.beginTransaction().detach(eq).commitNow();
    fragments.beginTransaction().attach(eq).commitNow();
    AppHarness.idle(10);
    int from = speaker.written().size();
    dragBand(2);
    int[] dragged = LampTables.rangeTable3.clone();
    dragged[2] = 18;
    // The frame must carry the rebuilt bars' values: preset 3, chosen before the rebuild, with
    // band 2 dragged to 18.
    assertArrayEquals(custom(dragged), sent(from, 0x22, 1).get(0));
  }

  @Test
  public void eqModeReportsMoveTheGridAndBandsAlsoAfterAPauseAndResume() throws InterruptedException {
    open(1, true);
    // Mode 3 belongs to grid position 5 and rangeTable2, as in the arrays of the presets test.
    speaker.report(frame(0x22, 3));
    AppHarness.await(() -> highlighted(5));
    assertArrayEquals(LampTables.rangeTable2, bars());

    // A pause and resume between the two reports; the second report must still move the highlight
    // and the bars.
    controller.pause().stop();
    controller.start().resume();
    AppHarness.idle(100);
    speaker.report(frame(0x22, 5));
    AppHarness.await(() -> highlighted(1));
    assertArrayEquals(LampTables.rangeTable6, bars());
  }
}
