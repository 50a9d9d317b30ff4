package com.cyleto.ry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyleto.ry.activity.MainActivity;
import com.cyleto.ry.activity.SDCardplayActivity;
import com.cyleto.ry.activity.USBPlayActivity;
import com.cyleto.ry.base.AppContent;
import com.cyleto.ry.lamp.AppState;

import java.util.ArrayList;
import java.util.Arrays;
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

@RunWith(RobolectricTestRunner.class)
@Config(application = HostedAppContent.class)
public class DevicePlaybackTest {
  private Speaker speaker;
  private MainActivity home;
  private int from;
  private final List<ActivityController<?>> opened = new ArrayList<>();

  /** Tests share one process: each closes its screens, and starts from a new AppState (see home). */
  @After
  public void close() {
    for (ActivityController<?> screen : opened) {
      screen.destroy();
    }
  }

  /**
   * A connected speaker with these media in (and in this work mode unless -1), these songs on the
   * medium of the screen opened (song n lasts 200 + n seconds), and the home screen open.
   */
  private void home(int usb, int sd, int mode, String... songs) throws InterruptedException {
    AppContent.getInstance().volumeSettings = new AppState(); // AppContent keeps its first instance
    speaker = AppHarness.connectedSpeaker();
    for (int i = 0; i < songs.length; i++) {
      speaker.addSong(mode == -1 ? 1 : mode, songs[i], 201 + i);
    }
    speaker.report((byte) 0x15, (byte) usb, (byte) sd);
    AppHarness.await(() -> state().isSdCardOnline() == (sd == 1) && state().isUsbOnline() == (usb == 1));
    if (mode != -1) {
      speaker.setState(0x16, (byte) mode);
      speaker.report((byte) 0x16, (byte) mode);
      AppHarness.await(() -> state().workMode == mode);
    }
    home = open(Robolectric.buildActivity(MainActivity.class));
    shadowOf(home).clearNextStartedActivities();
    from = speaker.written().size();
  }

  private <T extends Activity> T open(ActivityController<T> screen) {
    opened.add(screen);
    return screen.setup().get();
  }

  /** Taps a medium button on the home screen and opens the screen it starts, or returns null. */
  @SuppressWarnings("unchecked")
  private Activity tap(int button) {
    home.findViewById(button).performClick();
    Intent next = shadowOf(home).getNextStartedActivity();
    if (next == null) {
      return null;
    }
    try {
      return open(Robolectric.buildActivity((Class<Activity>) Class.forName(next.getComponent().getClassName()), next));
    } catch (ClassNotFoundException e) {
      throw new AssertionError(e);
    }
  }

  /** The frames written since the home screen opened, in hex. */
  private List<String> sent() {
    return AppHarness.sent(speaker, from);
  }

  private void awaitSent(String... frames) throws InterruptedException {
    try {
      AppHarness.await(() -> sent().size() >= frames.length);
    } catch (AssertionError shown) {
      // the comparison below shows what was sent
    }
    assertEquals(Arrays.asList(frames), sent());
  }

  private static String[] songs(int count) {
    String[] names = new String[count];
    for (int i = 0; i < count; i++) {
      names[i] = "Song " + (i + 1) + ".mp3";
    }
    return names;
  }

  private static AppState state() {
    return AppContent.getInstance().volumeSettings;
  }

  private static RecyclerView list(Activity screen) {
    ViewGroup pull = screen.findViewById(R.id.music_playlist);
    return (RecyclerView) ((ViewGroup) pull.getChildAt(0)).getChildAt(0);
  }

  private static TextView row(Activity screen, int position) {
    list(screen).scrollToPosition(position);
    AppHarness.idle(10);
    return (TextView) list(screen).findViewHolderForAdapterPosition(position).itemView;
  }

  /** Drags the list back a little, then up to its end. */
  private static void pull(Activity screen) {
    list(screen).scrollBy(0, -100);
    list(screen).scrollBy(0, 5000);
  }

  /** A finger drags the list up by 300 px and lets go. */
  private static void pullUp(Activity screen) {
    ViewGroup pull = screen.findViewById(R.id.music_playlist);
    long t = SystemClock.uptimeMillis();
    pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 500, 0));
    pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 200, 0));
    pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 200, 0));
  }

  private static int icon(Activity screen, int id) {
    return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
  }

  private static String text(Activity screen, int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  @Test
  public void usbOpensOnlyWhenInsertedSwitchesTheSpeakerToUsbAndListsTheFirstPage() throws Exception {
    home(1, 0, -1, songs(12));
    assertNull(tap(R.id.sdcard_btn));
    assertEquals("SD card not inserted", ShadowToast.getTextOfLatestToast());
    Activity usb = tap(R.id.usb_btn);
    assertTrue(usb instanceof USBPlayActivity);
    awaitSent("1601", "1A0001000B");
    AppHarness.await(() -> list(usb).getAdapter().getItemCount() == 11);
    assertEquals("Song 1.mp3", row(usb, 0).getText().toString());
    assertEquals("Song 11.mp3", row(usb, 10).getText().toString());
    assertEquals(state().getUsbMusicList(), Arrays.asList(songs(11)));
  }

  @Test
  public void onAFreshConnectionTheSdScreenListsTheCardAndTheUsbScreenTheStick() throws Exception {
    home(1, 1, -1, songs(2));
    for (int i = 1; i <= 11; i++) {
      speaker.addSong(2, "Card " + i + ".mp3", 200);
    }
    Activity sd = tap(R.id.sdcard_btn);
    awaitSent("1602", "1A0001000B");
    AppHarness.await(() -> list(sd).getAdapter().getItemCount() == 11);
    assertEquals("Card 11.mp3", row(sd, 10).getText().toString());
    assertTrue(state().getUsbMusicList().isEmpty());
    Activity usb = tap(R.id.usb_btn);
    AppHarness.await(() -> list(usb).getAdapter().getItemCount() == 2);
    assertEquals(Arrays.asList(songs(2)), state().getUsbMusicList());
  }

  @Test
  @Config(qualifiers = "w360dp-h800dp")
  public void whenTheFirstPageFitsTheScreenAPullUpAsksForTheNext() throws Exception {
    home(1, 0, -1, songs(13));
    Activity usb = tap(R.id.usb_btn);
    AppHarness.await(() -> list(usb).getAdapter().getItemCount() == 11);
    AppHarness.idle(1000);
    assertFalse(list(usb).canScrollVertically(1));
    pullUp(usb);
    awaitSent("1601", "1A0001000B", "1A000C0011");
    AppHarness.await(() -> list(usb).getAdapter().getItemCount() == 13);
  }

  @Test
  public void sdAlreadyInSdModeOnlyAsksForTheModeInfoAndListsTheFirstPageOnce() throws Exception {
    home(0, 1, 2, songs(11));
    Activity sd = tap(R.id.sdcard_btn);
    assertTrue(sd instanceof SDCardplayActivity);
    awaitSent("36", "1A0001000B");
    AppHarness.await(() -> list(sd).getAdapter().getItemCount() == 11);
    assertEquals("Song 11.mp3", row(sd, 10).getText().toString());
    assertEquals(state().getSdMusicList(), Arrays.asList(songs(11)));
    sd.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    assertTrue(sd.isFinishing());
    Activity again = tap(R.id.sdcard_btn);
    awaitSent("36", "1A0001000B", "36");
    for (int i = 0; i < 30; i++) {
      Thread.sleep(10);
      AppHarness.idle(10);
    }
    assertEquals(3, sent().size());
    assertEquals("Song 11.mp3", row(again, 10).getText().toString());
  }

  @Test
  public void pullingUpAsksForTheNextPageOnceUntilTheFiveSecondFallback() throws Exception {
    home(0, 1, 2, songs(20));
    Activity sd = tap(R.id.sdcard_btn);
    AppHarness.await(() -> list(sd).getAdapter().getItemCount() == 11);
    assertFalse(state().isListLoading());
    pull(sd);
    awaitSent("36", "1A0001000B", "1A000C0011");
    AppHarness.await(() -> list(sd).getAdapter().getItemCount() == 17);
    AppHarness.idle(1000);
    pull(sd);
    AppHarness.idle(1000);
    assertEquals(3, sent().size());
    AppHarness.idle(3100);
    pull(sd);
    awaitSent("36", "1A0001000B", "1A000C0011", "1A00120017");
    AppHarness.await(() -> list(sd).getAdapter().getItemCount() == 20);
    assertEquals("Song 20.mp3", row(sd, 19).getText().toString());
  }

  @Test
  public void tappingASongPlaysItThePlayingOnePausesAndTheButtonsMoveThePlayer() throws Exception {
    home(1, 0, -1, songs(12));
    Activity usb = tap(R.id.usb_btn);
    AppHarness.await(() -> list(usb).getAdapter().getItemCount() == 11);
    assertTrue(row(usb, 2).performClick());
    AppHarness.await(() -> state().getPlayIndex() == 3 && state().isPlaying());
    assertTrue(row(usb, 2).performClick());
    AppHarness.await(() -> icon(usb, R.id.music_play) == R.mipmap.music_pause);
    usb.findViewById(R.id.music_play).performClick();
    AppHarness.await(() -> icon(usb, R.id.music_play) == R.mipmap.music_play);
    usb.findViewById(R.id.music_pre).performClick();
    AppHarness.await(() -> "Song 2.mp3".equals(text(usb, R.id.show_songe_top)));
    usb.findViewById(R.id.music_next).performClick();
    AppHarness.await(() -> "Song 3.mp3".equals(text(usb, R.id.show_songe_top)));
    awaitSent("1601", "1A0001000B", "1D0003", "1981", "1981", "1984", "1985");
  }

  @Test
  public void aClosedUsbScreenTakesNoMoreSongNames() throws Exception {
    home(1, 0, -1, songs(2));
    Activity closed = tap(R.id.usb_btn);
    AppHarness.await(() -> list(closed).getAdapter().getItemCount() == 2);
    String title = text(closed, R.id.show_songe_top);
    opened.remove(opened.size() - 1).destroy();
    Activity usb = tap(R.id.usb_btn);
    AppHarness.await(() -> list(usb).getAdapter().getItemCount() == 2);
    assertTrue(row(usb, 1).performClick());
    AppHarness.await(() -> "Song 2.mp3".equals(text(usb, R.id.show_songe_top)));
    assertEquals(title, text(closed, R.id.show_songe_top));
  }

  @Test
  public void thePlayModeButtonCyclesTheRepeatModeAndTheSpeakersReportSetsTheIcon() throws Exception {
    home(1, 0, -1, songs(3));
    Activity usb = tap(R.id.usb_btn);
    assertEquals(R.mipmap.music_loop, icon(usb, R.id.music_playmode));
    usb.findViewById(R.id.music_playmode).performClick();
    assertEquals(R.mipmap.music_single, icon(usb, R.id.music_playmode));
    assertEquals(usb.getString(R.string.single_cycle), ShadowToast.getTextOfLatestToast());
    usb.findViewById(R.id.music_playmode).performClick();
    usb.findViewById(R.id.music_playmode).performClick();
    assertEquals(R.mipmap.music_loop, icon(usb, R.id.music_playmode));
    awaitSent("1601", "1A0001000B", "2301", "2302", "2300");
    speaker.report((byte) 0x23, (byte) 2);
    AppHarness.await(() -> icon(usb, R.id.music_playmode) == R.mipmap.music_random);
    assertEquals(usb.getString(R.string.random_play), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void onTheSdScreenThePlayModeButtonGoesFromShuffleBackToRepeatAll() throws Exception {
    home(0, 1, 2, songs(2));
    state().setPlayMode(2);
    Activity sd = tap(R.id.sdcard_btn);
    assertEquals(R.mipmap.music_random, icon(sd, R.id.music_playmode));
    sd.findViewById(R.id.music_playmode).performClick();
    assertEquals(R.mipmap.music_loop, icon(sd, R.id.music_playmode));
    assertEquals(0, state().getPlayMode());
    awaitSent("36", "1A0001000B", "2300");
  }

  @Test
  public void trackInfoPlayStatusAndNameDriveTheBarTheTickerTheHighlightAndTheTitle() throws Exception {
    home(0, 1, 2, "Intro.mp3", "Rain.mp3\u0000\u0000\u0000", "Sea.wav", "Wind.mp3");
    Activity sd = tap(R.id.sdcard_btn);
    AppHarness.await(() -> list(sd).getAdapter().getItemCount() == 4);
    SeekBar bar = sd.findViewById(R.id.music_progress);
    assertTrue(row(sd, 1).performClick());
    AppHarness.await(() -> "Rain.mp3".equals(text(sd, R.id.show_songe_top)));
    AppHarness.await(() -> icon(sd, R.id.music_play) == R.mipmap.music_play);
    assertEquals("03:22", text(sd, R.id.play_endtime));
    assertEquals(202, bar.getMax());
    int at = bar.getProgress();
    AppHarness.idle(3000);
    assertEquals(at + 3, bar.getProgress());
    assertEquals(String.format("00:%02d", at + 3), text(sd, R.id.play_starttime));
    speaker.report((byte) 0x21, (byte) 2, (byte) 1);
    AppHarness.await(() -> icon(sd, R.id.music_play) == R.mipmap.music_pause);
    speaker.report((byte) 0x1C, (byte) 0, (byte) 4, (byte) 0, (byte) 4, (byte) 0, (byte) 204, (byte) 0, (byte) 10);
    AppHarness.await(() -> "03:24".equals(text(sd, R.id.play_endtime)));
    AppHarness.idle(2000);
    assertEquals("00:10", text(sd, R.id.play_starttime));
    int highlight = sd.getResources().getColor(R.color.select_play_item);
    assertEquals(highlight, row(sd, 3).getCurrentTextColor());
    assertTrue(highlight != row(sd, 1).getCurrentTextColor());
  }

  @Test
  public void theSoundButtonOpensTheVolumePopupWhichTheSpeakersVolumeMoves() throws Exception {
    home(0, 1, 2, songs(2));
    Activity sd = tap(R.id.sdcard_btn);
    sd.findViewById(R.id.sound_btn).performClick();
    PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    assertTrue(popup.isShowing());
    SeekBar volume = popup.getContentView().findViewById(R.id.volume_seekbar);
    speaker.report((byte) 0x17, (byte) 40);
    AppHarness.await(() -> volume.getProgress() == 40);
    speaker.report((byte) 0x18, (byte) 1);
    AppHarness.await(() -> icon(sd, R.id.sound_btn) == R.mipmap.sounddialog_mute);
  }

  @Test
  public void pullingTheCardOutOrLosingTheSpeakerReturnsHome() throws Exception {
    home(1, 1, 2, songs(2));
    Activity sd = tap(R.id.sdcard_btn);
    speaker.report((byte) 0x15, (byte) 1, (byte) 0);
    AppHarness.await(sd::isFinishing);
    assertEquals(MainActivity.class.getName(), shadowOf(sd).getNextStartedActivity().getComponent().getClassName());
    Activity usb = tap(R.id.usb_btn);
    speaker.powerOff();
    AppHarness.await(usb::isFinishing);
    assertEquals(MainActivity.class.getName(), shadowOf(usb).getNextStartedActivity().getComponent().getClassName());
  }
}
