/*
 * Opens AuxActivity against a connected Speaker and checks the frames it sends and the play icon
 * it shows. What opening sends depends on the work mode the app holds: a work-mode switch, or only
 * a play-status query. Each test therefore resets that mode first. The next helper asserts that
 * exactly one new frame went out for each step.
 */
package com.cyleto.ry;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.cyleto.ry.activity.AuxActivity;
import com.cyleto.ry.base.AppContent;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.HostedAppContent;
import standin.Speaker;

@RunWith(RobolectricTestRunner.class)
@Config(application = HostedAppContent.class)
public class AuxTest {
  private ActivityController<AuxActivity> screen;

  /** AppContent keeps its first instance, and its state, for every test of the sandbox. */
  @Before
  public void clear() {
    // Resets the work mode, so a mode report from an earlier test cannot change what opening
    // sends.
    AppContent.getInstance().volumeSettings.workMode = -1;
  }

  @After
  public void close() {
    if (screen != null) {
      screen.destroy();
    }
  }

  private ImageView open() {
    screen = Robolectric.buildActivity(AuxActivity.class).setup();
    return screen.get().findViewById(R.id.aux_play_btn);
  }

  private static String hex(byte[] frame) {
    StringBuilder out = new StringBuilder();
    for (byte b : frame) {
      out.append(String.format("%02X", b));
    }
    return out.toString();
  }

  /** Waits for the next frame after the first from and returns it in hex. */
  private static String next(Speaker speaker, int from) throws InterruptedException {
    AppHarness.await(() -> speaker.written().size() > from);
    List<byte[]> written = speaker.written();
    // Exactly one new frame; a second frame from the same step fails the test here.
    assertEquals(from + 1, written.size());
    return hex(written.get(from));
  }

  private static int icon(ImageView button) {
    // The resource id the button's drawable was created from, used to tell the play icon from the
    // pause one.
    return shadowOf(button.getDrawable()).getCreatedFromResId();
  }

  @Test
  public void openingSwitchesTheSpeakerToLineInAndPlayTogglesItsIcon() throws Exception {
    Speaker speaker = AppHarness.connectedSpeaker();
    // Sets what the Speaker answers to a 0x21 query; here the second byte is 0, and in the next
    // test it is 1.
    speaker.setState(0x21, (byte) 4, (byte) 0);
    int from = speaker.written().size();
    ImageView play = open();
    // With the work mode reset, opening sends 0x16 with 4, the same pair whose report sets
    // workMode to 4 in the next test.
    assertEquals("1604", next(speaker, from));
    play.performClick();
    // Each tap sends the same frame, 0x19 then 0x81; the icon change is waited for, not checked at
    // once.
    assertEquals("1981", next(speaker, from + 1));
    AppHarness.await(() -> icon(play) == R.mipmap.aux_pasue);
    play.performClick();
    assertEquals("1981", next(speaker, from + 2));
    AppHarness.await(() -> icon(play) == R.mipmap.aux_play);
  }

  @Test
  public void openingInLineInAsksForThePlayStatusAndItsReportSetsTheIcon() throws Exception {
    Speaker speaker = AppHarness.connectedSpeaker();
    speaker.report((byte) 0x16, (byte) 4);
    // A 0x16 report with 4 sets the app's work mode.
    AppHarness.await(() -> AppContent.getInstance().volumeSettings.workMode == 4);
    speaker.setState(0x21, (byte) 4, (byte) 1);
    int from = speaker.written().size();
    ImageView play = open();
    // Already in that mode, opening sends only the 0x21 query, and the answer 4, 1 turns the icon
    // to pause.
    assertEquals("21", next(speaker, from));
    AppHarness.await(() -> icon(play) == R.mipmap.aux_pasue);
  }
}
