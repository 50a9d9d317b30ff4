/*
 * Robolectric tests of LampActivity, whose pager holds a colour page (page 0) and a white-light
 * page (page 1), and of LampPresetsActivity's scene list. They are checked by the exact byte
 * frames that reach a connected Speaker and by the preferences left behind. Before each test
 * connect installs a new AppState, clears the preferences and connects the speaker; screens opened
 * with open are tracked and destroyed afterwards. Native graphics mode makes a draw produce real
 * pixels, and touch draws a view the touch invalidated, because the colour reel samples its colour
 * only after a draw. expect waits until settled sees the traffic stop, so a missing frame and an
 * extra frame both fail.
 */
package com.cyleto.ry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.cyleto.ry.activity.LampActivity;
import com.cyleto.ry.activity.LampPresetsActivity;
import com.cyleto.ry.activity.MainActivity;
import com.cyleto.ry.base.AppContent;
import com.cyleto.ry.lamp.AppState;

import java.util.ArrayList;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import standin.HostedAppContent;
import standin.Speaker;

/** The lamp screen (its colour page, its white-light page and the switch between them) and its scenes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostedAppContent.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LampTest {
  /**
   * Takes the app's writes, listed in order by written(); report passes frames in the other
   * direction, to the app.
   */
  private Speaker speaker;
  /**
   * The same AppState the screens use; tests set its fields to prepare a screen and read them to
   * check it.
   */
  private AppState state;

  /**
   * Every controller that open built and close has not yet destroyed.
   */
  private final List<ActivityController<?>> opened = new ArrayList<>();

  @Before
  public void connect() throws Exception {
    // AppContent keeps the first test's instance for the whole run: start each test from a fresh state.
    AppContent.getInstance().volumeSettings = new AppState();
    // Cleared as well, since several tests check values that a reopened screen restores from the
    // preferences.
    AppContent.getInstance().getPrefs().edit().clear().commit();
    speaker = AppHarness.connectedSpeaker();
    state = AppContent.getInstance().volumeSettings;
  }

  @After
  public void closeAll() {
    // Iterates over a copy because close removes each controller from opened.
    for (ActivityController<?> screen : new ArrayList<>(opened)) {
      close(screen);
    }
  }

  @Test
  public void lampMenuOpensTheStoredPageAndSwitchingPagesSendsTheRgbModeAndResendsWhileOn() throws Exception {
    Activity home = open(MainActivity.class, null).get();
    home.findViewById(R.id.lamp_menu).performClick();
    // The intent the lamp menu started is used to open the lamp screen here and again after it is
    // closed.
    Intent open = shadowOf(home).getNextStartedActivity();
    ActivityController<LampActivity> first = open(LampActivity.class, open);
    LampActivity lamp = first.get();
    assertEquals(1, ((ViewPager) lamp.findViewById(R.id.lamp_viewpage)).getCurrentItem());
    assertTrue(((RadioButton) lamp.findViewById(R.id.lamp_title_lightbtn)).isChecked());
    int from = settled();
    lamp.findViewById(R.id.lamp_title_colorbtn).performClick(); // lamp off: the mode alone
    lamp.findViewById(R.id.lamp_title_lightbtn).performClick();
    lamp.findViewById(R.id.lb_lamp_light_sw).performClick();
    lamp.findViewById(R.id.lamp_title_colorbtn).performClick(); // lamp on: the colour page resends
    assertEquals(0, ((ViewPager) lamp.findViewById(R.id.lamp_viewpage)).getCurrentItem());
    // The colour page with the lamp off sends {0x10, 1} alone; the light page sends {0x10, 0}; the
    // switch sends {0x0F, 1}; the colour page with the lamp on sends {0x10, 1} and then red at
    // brightness 127.
    expect(from, f(0x10, 1), f(0x10, 0), f(0x0F, 1), f(0x10, 1), f(0x11, 127, 0, 0, 0));

    close(first);
    // Reopened with the same intent, the screen starts on the colour page, the last page shown.
    lamp = open(LampActivity.class, open).get();
    assertEquals(0, ((ViewPager) lamp.findViewById(R.id.lamp_viewpage)).getCurrentItem());
    assertTrue(((RadioButton) lamp.findViewById(R.id.lamp_title_colorbtn)).isChecked());
    from = settled();
    lamp.findViewById(R.id.lamp_title_lightbtn).performClick(); // the light page resends its white light
    // The white light is the limit {255, 255, 127, 255} scaled by brightness 127 of 255: 127 × 127
    // / 255 = 63.25, sent as 63.
    expect(from, f(0x10, 0), f(0x11, 127, 127, 63, 127));
  }

  @Test
  public void eachColourButtonSendsItsColourScaledByTheBrightnessTurnsTheSwitchOnAndIsSaved() throws Exception {
    LampActivity lamp = openColourPage();
    int[] buttons = {R.id.lamp_redbtn, R.id.lamp_yellowbtn, R.id.lamp_cyanbtn, R.id.lamp_greenbtn, R.id.lamp_bluebtn,
        R.id.lamp_purplebtn};
    int from = settled();
    for (int id : buttons) {
      lamp.findViewById(id).performClick();
      // Each click must check its own button in the group, besides sending the colour.
      assertEquals(id, ((RadioGroup) lamp.findViewById(R.id.colorbtn_group)).getCheckedRadioButtonId());
    }
    assertTrue(((CheckBox) lamp.findViewById(R.id.lb_color_sw)).isChecked());
    assertTrue(state.lampOn);
    // Brightness 127 of 255; no status frame, only the colours.
    expect(from, f(0x11, 127, 0, 0, 0), f(0x11, 127, 127, 0, 0), f(0x11, 0, 127, 127, 0), f(0x11, 0, 127, 0, 0),
        f(0x11, 0, 0, 127, 0), f(0x11, 86, 34, 65, 0));
    // The saved purple is unscaled; scaling it by 127 / 255 and dropping the fraction gives the
    // last frame: 173 → 86.2 → 86, 69 → 34.4 → 34, 131 → 65.2 → 65.
    assertEquals("[173.0,69.0,131.0,0.0]", AppContent.getInstance().getStringPref("COLOR_RGBS"));
  }

  @Test
  public void colourReelSendsTheSampledColourAtMostEvery200msAndSavesItsAngleOnRelease() throws Exception {
    View reel = openColourPage().findViewById(R.id.lb_color_picker);
    // Drawn once before the touches, so the reel has a size and has sampled a colour.
    draw(reel);
    int from = settled();
    // Each noted angle is that of the point around (70, 70), counted clockwise on screen from the
    // right: (70, 130) is 90 and (30, 30) is 225.
    touch(reel, MotionEvent.ACTION_DOWN, 130, 70);   // 0 degrees
    long start = System.currentTimeMillis();         // the throttle's clock
    touch(reel, MotionEvent.ACTION_MOVE, 70, 130);   // 90: sampled and sent
    touch(reel, MotionEvent.ACTION_MOVE, 10, 70);    // 180: sampled, sent only 200 ms after the first
    long quick = System.currentTimeMillis() - start;
    Thread.sleep(250);
    touch(reel, MotionEvent.ACTION_MOVE, 30, 30);    // 225: sent
    touch(reel, MotionEvent.ACTION_UP, 30, 30);
    settled();
    List<byte[]> sent = sent(from, 2);
    // At most one send per 200 ms after the first, so the bound grows with the time the two quick
    // moves took: quick = 50 allows 2 frames, and quick = 450 allows 4.
    assertTrue(quick + "ms " + text(sent), sent.size() <= 2 + quick / 200);
    for (byte[] frame : sent) {
      // The reel's colour (255, 112, 67) at brightness 127 of 255.
      assertArrayEquals(f(0x11, 127, 55, 33, 0), frame);
    }
    assertEquals(225f, AppContent.getInstance().getFloatPref("COLOR_DEGREE"), 0.01f);
  }

  @Test
  public void colourReelLiftedOutsideItsCircleSavesItsAngleAndLaterFramesSendNothing() throws Exception {
    View reel = openColourPage().findViewById(R.id.lb_color_picker);
    draw(reel);
    touch(reel, MotionEvent.ACTION_DOWN, 130, 70);   // 0 degrees
    touch(reel, MotionEvent.ACTION_MOVE, 70, 130);   // 90
    touch(reel, MotionEvent.ACTION_UP, 135, 135);    // lifted beyond the rim
    // Lifted outside the circle, the reel saves the angle of the last move, 90, and not that of
    // the lift point.
    assertEquals(90f, AppContent.getInstance().getFloatPref("COLOR_DEGREE"), 0.01f);
    Thread.sleep(250);                               // past the 200 ms throttle
    int from = settled();
    draw(reel);
    // After the 200 ms have passed and the reel has been drawn again, expect with no frames
    // requires that nothing more is sent.
    expect(from);
  }

  @Test
  public void aReelSampleHeldBackByThe200msLimitIsSentWhenTheDragEnds() throws Exception {
    LampActivity lamp = openColourPage();
    View reel = lamp.findViewById(R.id.lb_color_picker);
    draw(reel);
    // The limit counts from a send it takes as just made, however slow the machine: the sample waits.
    List<?> pages = ReflectionHelpers.getField(lamp, "tabFragments");
    // tabFragments entry 0 is the colour page; with its last send a minute ahead, every sample in
    // the drag is held back, and the single frame expected is the one the release sends.
    ReflectionHelpers.setField(pages.get(0), "lastColorSentTime", System.currentTimeMillis() + 60_000);
    int from = settled();
    touch(reel, MotionEvent.ACTION_DOWN, 130, 70);
    touch(reel, MotionEvent.ACTION_MOVE, 70, 130);
    touch(reel, MotionEvent.ACTION_UP, 70, 130);
    expect(from, f(0x11, 127, 55, 33, 0));
  }

  @Test
  public void aReelAsLargeAsItsImageKeepsDrawingAfterItsColourIsSampled() throws Exception {
    View reel = openColourPage().findViewById(R.id.lb_color_picker);
    Bitmap image = BitmapFactory.decodeResource(reel.getResources(), R.mipmap.lb_colorreel);
    reel.layout(0, 0, image.getWidth(), image.getHeight()); // the image needs no scaling
    draw(reel);
    AppHarness.idle(20); // the colour is sampled at 0 degrees
    assertFalse(((Bitmap) ReflectionHelpers.getField(reel, "reelBitmap")).isRecycled()); // else drawing crashes
    draw(reel);
  }

  @Test
  public void brightnessBarResendsTheColourAndTheSwitchSendsLampOnAndOff() throws Exception {
    LampActivity lamp = openColourPage();
    int from = settled();
    // Pressed at the bar's right end, brightness reaches 255, red is resent at 255, and LAMP_LIGHT
    // stores 255.
    slide(lamp.findViewById(R.id.lb_lamp_bright_seekbar), 1f);
    AppHarness.await(() -> state.brightness == 255);
    View sw = lamp.findViewById(R.id.lb_color_sw);
    sw.performClick(); // off
    sw.performClick(); // on: the status, then the colour
    assertTrue(state.lampOn);
    // At least five frames; the bar may send more than one colour frame, so the last four are
    // counted from the end: colour, off, on, colour.
    List<byte[]> sent = sent(from, 5);
    assertArrayEquals(f(0x11, 255, 0, 0, 0), sent.get(0));
    assertArrayEquals(f(0x11, 255, 0, 0, 0), sent.get(sent.size() - 4));
    assertArrayEquals(f(0x0F, 0), sent.get(sent.size() - 3));
    assertArrayEquals(f(0x0F, 1), sent.get(sent.size() - 2));
    assertArrayEquals(f(0x11, 255, 0, 0, 0), sent.get(sent.size() - 1));
    assertEquals(255, AppContent.getInstance().getIntPref("LAMP_LIGHT", 0));
  }

  @Test
  public void reopeningTheColourPageRestoresSwitchBrightnessAngleAndColourFromThePreferences() throws Exception {
    // Mode index 1 opens the colour page.
    state.setRgbModeIndex(1);
    ActivityController<LampActivity> first = open(LampActivity.class, null);
    LampActivity lamp = first.get();
    View reel = lamp.findViewById(R.id.lb_color_picker);
    draw(reel);
    touch(reel, MotionEvent.ACTION_DOWN, 130, 70);
    touch(reel, MotionEvent.ACTION_MOVE, 70, 130);
    touch(reel, MotionEvent.ACTION_UP, 70, 130);   // released at 90 degrees
    lamp.findViewById(R.id.lamp_greenbtn).performClick();
    slide(lamp.findViewById(R.id.lb_lamp_bright_seekbar), 1f);
    close(first);
    // What the app holds only in memory is lost, as after a restart; the switch state stays.
    state.brightness = 127;
    state.rgbw = new float[] {255, 0, 0, 0};
    state.colorDegree = 0;

    // The reopened page must take the switch, brightness 255, angle 90 and the colour from the
    // preferences, because the values in memory were just reset.
    lamp = open(LampActivity.class, null).get();
    CheckBox sw = lamp.findViewById(R.id.lb_color_sw);
    assertTrue(sw.isChecked());
    assertEquals(255, ((SeekBar) lamp.findViewById(R.id.lb_lamp_bright_seekbar)).getProgress());
    assertEquals(90f, (float) ReflectionHelpers.getField(lamp.findViewById(R.id.lb_color_picker), "degree"), 0.01f);
    int from = settled();
    sw.performClick();
    sw.performClick();
    // Off and on, then the green chosen after the reel, {0, 255, 0, 0}, at brightness 255.
    expect(from, f(0x0F, 0), f(0x0F, 1), f(0x11, 0, 255, 0, 0));
  }

  @Test
  public void whiteLightSwitchSendsLampOnAndOffAndKeepsBothTogglesInStep() throws Exception {
    // With a new AppState the screen opens on the white-light page.
    LampActivity lamp = open(LampActivity.class, null).get();
    CheckBox sw = lamp.findViewById(R.id.lb_lamp_light_sw);
    CheckBox icon = lamp.findViewById(R.id.lb_lamp_light_iv);
    int from = settled();
    sw.performClick();
    assertTrue(icon.isChecked() && state.lampOn);
    sw.performClick();
    // The icon toggle follows the switch both ways, and so does lampOn.
    assertFalse(icon.isChecked() || sw.isChecked() || state.lampOn);
    expect(from, f(0x0F, 1), f(0x0F, 0));
  }

  @Test
  public void theWhiteLightPageShownWhileTheLampIsOffTakesTheNewBrightnessAndLeavesTheLampOff() throws Exception {
    LampActivity lamp = openColourPage();
    slide(lamp.findViewById(R.id.lb_lamp_bright_seekbar), 1f);   // brightness 255: the lamp goes on
    AppHarness.await(() -> state.brightness == 255);
    lamp.findViewById(R.id.lb_color_sw).performClick();          // off
    int from = settled();
    lamp.findViewById(R.id.lamp_title_lightbtn).performClick();
    // Switching to the light page while the lamp is off: its bar takes brightness 255, the lamp
    // stays off, and only {0x10, 0} goes out, with no white light.
    assertEquals(255, ((SeekBar) lamp.findViewById(R.id.lb_lamp_light_seekbar)).getProgress());
    assertFalse(((CheckBox) lamp.findViewById(R.id.lb_lamp_light_sw)).isChecked() || state.lampOn);
    expect(from, f(0x10, 0));
  }

  @Test
  public void whiteLightBarsSendTheScaledLightAndThePageRestoresFromItsPreferences() throws Exception {
    ActivityController<LampActivity> first = open(LampActivity.class, null);
    LampActivity lamp = first.get();
    int from = settled();
    slide(lamp.findViewById(R.id.lb_lamp_light_seekbar), 1f);   // brightness 255 of 255
    AppHarness.await(() -> state.brightness == 255);
    slide(lamp.findViewById(R.id.lb_lamp_temper_seekbar), 0f);  // warmest: blue limit 255 - 0
    AppHarness.await(() -> "[255.0,255.0,255.0,255.0]".equals(AppContent.getInstance().getStringPref("LIGHT_RGBS")));
    // At least three frames: the first is the light at 255 with blue limited to 127; the last,
    // after the temperature bar reaches 0, has blue at 255.
    List<byte[]> sent = sent(from, 3);
    assertArrayEquals(f(0x11, 255, 255, 127, 255), sent.get(0));
    assertArrayEquals(f(0x11, 255, 255, 255, 255), sent.get(sent.size() - 1));
    assertTrue(((CheckBox) lamp.findViewById(R.id.lb_lamp_light_iv)).isChecked());
    assertTrue(((CheckBox) lamp.findViewById(R.id.lb_lamp_light_sw)).isChecked());
    close(first);
    // In-memory brightness and limit are reset as after a restart; switching to the light page
    // after reopening must restore 255 and the full limit and resend them.
    state.brightness = 127;
    state.rgbwLimit = new float[] {255, 255, 127, 255};

    state.setRgbModeIndex(1);
    lamp = open(LampActivity.class, null).get();
    from = settled();
    lamp.findViewById(R.id.lamp_title_lightbtn).performClick();
    assertEquals(255, ((SeekBar) lamp.findViewById(R.id.lb_lamp_light_seekbar)).getProgress());
    expect(from, f(0x10, 0), f(0x11, 255, 255, 255, 255));
  }

  @Test
  public void scenesButtonOpensTheScenesWhereATapSendsTheSceneAndASecondTapTurnsItOff() throws Exception {
    LampActivity lamp = openColourPage();
    lamp.findViewById(R.id.lamp_presetbtn).performClick();
    Intent scenes = shadowOf(lamp).getNextStartedActivity();
    assertEquals(LampPresetsActivity.class.getName(), scenes.getComponent().getClassName());
    RecyclerView list = open(LampPresetsActivity.class, scenes).get().findViewById(R.id.secen_list);
    int from = settled();
    scene(list, 0).performClick();   // the music rhythm
    scene(list, 2).performClick();   // scene 3
    AppHarness.idle(50);
    // Only the chosen scene shows its on image: choosing scene 3 takes the highlight off the
    // rhythm.
    assertTrue(shows(scene(list, 2), R.mipmap.scene_2_on) && shows(scene(list, 0), R.mipmap.scene_0));
    assertEquals(2, AppContent.getInstance().getIntPref("sencestate", 0));
    scene(list, 2).performClick();   // off
    AppHarness.idle(50);
    assertTrue(shows(scene(list, 2), R.mipmap.scene_2));
    assertEquals(3, AppContent.getInstance().getIntPref("sencestate", 0));
    // The rhythm sends {0x12, 1}; position 2 sends {0x13, 3}, one more than its position; the
    // second tap sends {0x13, 0}.
    expect(from, f(0x12, 1), f(0x13, 3), f(0x13, 0));
  }

  @Test
  public void aSceneReportMovesTheHighlightAndTheSelectionIsKeptForTheNextVisit() throws Exception {
    ActivityController<LampPresetsActivity> first = open(LampPresetsActivity.class, null);
    RecyclerView list = first.get().findViewById(R.id.secen_list);
    speaker.report((byte) 0x13, (byte) 4);   // the speaker is on scene 4, the page's position 3
    AppHarness.await(() -> shows(scene(list, 3), R.mipmap.scene_3_on));
    close(first);

    // A new screen shows position 3 highlighted without any new report, and tapping it sends only
    // {0x13, 0}.
    RecyclerView again = open(LampPresetsActivity.class, null).get().findViewById(R.id.secen_list);
    assertTrue(shows(scene(again, 3), R.mipmap.scene_3_on));
    int from = settled();
    scene(again, 3).performClick();   // the kept selection: a tap turns it off
    expect(from, f(0x13, 0));
  }

  private static View scene(RecyclerView list, int position) {
    // Null until the list has bound that position.
    return list.findViewHolderForAdapterPosition(position).itemView;
  }

  private static boolean shows(View item, int drawable) {
    // Drawables loaded from the same resource share one constant state, so equal states mean that
    // the item shows that image.
    return item.getBackground().getConstantState() == item.getContext().getDrawable(drawable).getConstantState();
  }

  private LampActivity openColourPage() {
    // Mode index 1 makes LampActivity open on its colour page.
    state.setRgbModeIndex(1);
    return open(LampActivity.class, null).get();
  }

  private <T extends Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
    // Built through the full setup lifecycle and recorded, so that closeAll destroys it if the
    // test does not.
    ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
    opened.add(controller);
    return controller;
  }

  private void close(ActivityController<?> screen) {
    screen.pause().stop().destroy();
    // Removed from opened so that closeAll does not destroy it a second time.
    opened.remove(screen);
  }

  private static void touch(View view, int action, float x, float y) {
    long now = SystemClock.uptimeMillis();
    MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
    view.dispatchTouchEvent(event);
    // Recycled once dispatch has returned; the view has handled it by then.
    event.recycle();
    // A touch that invalidated the view is followed by a draw, as a real frame would be, because
    // the reel samples and sends its colour only after drawing.
    if (view.isDirty()) {
      draw(view); // the frame drawn after an invalidating touch
    }
    AppHarness.idle(20);
  }

  /** Draws the view as a frame on screen does; the reel samples its colour after each draw. */
  private static void draw(View view) {
    view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
  }

  /** Presses the bar at a fraction of its width and lets go there. */
  private static void slide(View bar, float at) {
    // A fraction of the width: 1f presses the right end, which brings the bars to 255, and 0f
    // presses the left end.
    float x = at * bar.getWidth();
    float y = bar.getHeight() / 2f;
    touch(bar, MotionEvent.ACTION_DOWN, x, y);
    touch(bar, MotionEvent.ACTION_UP, x, y);
  }

  private List<byte[]> sent(int from, int count) throws InterruptedException {
    // Waits for from + count frames, then returns every frame from index from on, which may be
    // more than count.
    AppHarness.await(() -> speaker.written().size() >= from + count);
    List<byte[]> all = speaker.written();
    return new ArrayList<>(all.subList(from, all.size()));
  }

  /** Exactly these frames, and no other, reach the speaker. */
  private void expect(int from, byte[]... frames) throws InterruptedException {
    sent(from, frames.length);
    settled(); // room for a frame too many to arrive
    List<byte[]> sent = sent(from, 0);
    String all = text(sent);
    // The count is checked first, then each frame in order; both failures print every frame sent
    // since from.
    assertEquals(all.toString(), frames.length, sent.size());
    for (int i = 0; i < frames.length; i++) {
      assertArrayEquals(all.toString(), frames[i], sent.get(i));
    }
  }

  /** Waits until the frames already queued have reached the speaker; returns how many it has. */
  private int settled() throws InterruptedException {
    int size;
    // Repeats until a whole round of ten 10 ms sleeps with idling adds no frame; each round takes
    // at least 100 ms, so frames still queued after the last action land before the count is
    // returned.
    do {
      size = speaker.written().size();
      for (int i = 0; i < 10; i++) {
        Thread.sleep(10);
        AppHarness.idle(10);
      }
    } while (speaker.written().size() != size);
    return size;
  }

  private static String text(List<byte[]> frames) {
    StringBuilder all = new StringBuilder();
    for (byte[] frame : frames) {
      all.append(Arrays.toString(frame));
    }
    return all.toString();
  }

  private static byte[] f(int... values) {
    byte[] frame = new byte[values.length];
    // As in frame in the EQ test: each int keeps its low eight bits, so 255 becomes -1.
    for (int i = 0; i < values.length; i++) {
      frame[i] = (byte) values[i];
    }
    return frame;
  }
}
