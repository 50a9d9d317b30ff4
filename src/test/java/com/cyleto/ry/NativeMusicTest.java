/*
 * Drives the phone's music screen under Robolectric. songs() fills a MediaStore provider with
 * songs lasting 5, 10, 15 s and so on, and open() builds the activity on top of it. Each test then
 * taps rows and buttons, lets time pass with idle, and reads the player back from
 * MusicServic.getInstance(). loaded() turns the player's duration back into a row index, so every
 * check of which song plays depends on the durations songs() registers. Speaker tests watch the
 * hex frames written after opening and feed reports back through the Speaker object.
 */
package com.cyleto.ry;

import static com.cyleto.ry.AppHarness.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothProfile;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyleto.ry.activity.NativeMusicActivity;
import com.cyleto.ry.base.AppContent;
import com.cyleto.ry.lamp.AppState;
import com.cyleto.ry.service.MusicServic;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import standin.HostedAppContent;
import standin.Speaker;

/** The phone's own music screen: song list, player buttons, play mode, progress bar. */
@RunWith(RobolectricTestRunner.class)
@Config(application = HostedAppContent.class)
public class NativeMusicTest {
  /**
   * Kept so tearDown can close whatever screen open() built; it stays null in a test that never
   * opens one, such as the service test.
   */
  private ActivityController<NativeMusicActivity> controller;
  private NativeMusicActivity screen;

  /** AppContent keeps the first test's instance; start each test with the state of a fresh start. */
  @Before
  public void freshStart() {
    // A new AppState drops any volume or mute left by a speaker test.
    AppContent.getInstance().volumeSettings = new AppState();
    // Mode 0 is list loop: the mode test reads 0 back after cycling to loop, and 1 after single
    // cycle.
    AppContent.getInstance().putPref("musicplaymode", 0);
    // -1 leaves no saved song; from there the first previous lands on the last row.
    AppContent.getInstance().putPref("lastPlayitem", -1);
  }

  /** Closes the screen, so that it leaves no subscriber on the process-wide event bus. */
  @After
  public void tearDown() {
    if (controller != null) {
      controller.pause().stop().destroy();
    }
  }

  /** MediaStore's audio table as the phone holds it. */
  public static class MediaRows extends ContentProvider {
    /**
     * Static so songs() can fill it before the provider is built. songs() clears it first, so each
     * open() sees only its own titles, and an empty list gives an empty cursor rather than null.
     */
    static final List<Object[]> rows = new ArrayList<>();

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      // Only the title and file-path columns, in the same order as the Object[] rows songs() adds.
      MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA});
      for (Object[] row : rows) {
        cursor.addRow(row);
      }
      // Any other URI gets null, so only the external audio table yields songs.
      return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.equals(uri) ? cursor : null;
    }

    @Override
    public boolean onCreate() {
      return true;
    }

    @Override
    public String getType(Uri uri) {
      return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
      return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
      return 0;
    }
  }

  /** Puts songs into MediaStore; song i lasts (i+1)*5 s, so the duration tells which one plays. */
  static void songs(String... titles) {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION);
    MediaRows.rows.clear();
    for (int i = 0; i < titles.length; i++) {
      String path = "/sdcard/Music/" + titles[i] + ".mp3";
      MediaRows.rows.add(new Object[] {titles[i], path});
      // Gives the shadow player a duration for each path: for three titles these are 5000, 10000
      // and 15000 ms.
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo((i + 1) * 5000, 0));
    }
    // Registering under MediaStore.AUTHORITY routes the screen's MediaStore queries to MediaRows.
    Robolectric.buildContentProvider(MediaRows.class).create(MediaStore.AUTHORITY);
  }

  private NativeMusicActivity open(String... titles) {
    // Fills MediaStore before setup so the rows are there when the screen loads its list; with no
    // titles the screen opens on an empty list.
    songs(titles);
    idle(50);
    controller = Robolectric.buildActivity(NativeMusicActivity.class).setup();
    screen = controller.get();
    idle(50);
    return screen;
  }

  private static MusicServic player() {
    return MusicServic.getInstance();
  }

  /** The index of the song loaded in the player, from its duration. */
  private static int loaded() {
    // Inverse of songs(): a duration of 10000 ms gives 10000 / 5000 - 1 = 1, which is Bravo.
    return player().getDuration() / 5000 - 1;
  }

  private TextView row(int position) {
    ViewGroup pull = screen.findViewById(R.id.music_playlist);
    // The RecyclerView sits two levels inside the playlist's pull view. Measuring and laying it
    // out at 320x400 creates the view holders, and without that findViewHolderForAdapterPosition
    // returns null.
    RecyclerView list = (RecyclerView) ((ViewGroup) pull.getChildAt(0)).getChildAt(0);
    list.measure(0, 0);
    list.layout(0, 0, 320, 400);
    return (TextView) list.findViewHolderForAdapterPosition(position).itemView;
  }

  private int icon(int id) {
    Drawable drawable = ((ImageView) screen.findViewById(id)).getDrawable();
    // Compares by the mipmap id the shadow recorded when the drawable was made, not by drawable
    // identity.
    return shadowOf(drawable).getCreatedFromResId();
  }

  private String text(int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  private void click(int id) {
    // performClick returns false when the view has no click listener, so the assert catches a
    // button that is not wired.
    assertTrue(screen.findViewById(id).performClick());
    idle(50);
  }

  /** Drags the bar's thumb to the given share of its length and lets go. */
  static void drag(SeekBar bar, float share) {
    // An exact 400x40 layout gives the bar a width to map touches onto. x lies between the
    // paddings, so on a bar with max 10000 a share of 0.5 lands near progress 5000.
    bar.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
    bar.layout(0, 0, 400, 40);
    float x = bar.getPaddingLeft() + share * (400 - bar.getPaddingLeft() - bar.getPaddingRight());
    long t = SystemClock.uptimeMillis();
    // Down, move and up at one point and one time. The bar takes its progress from x, and the up
    // ends the drag, after which the tests expect the player to have sought.
    for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
      bar.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 20, 0));
    }
    idle(50);
  }

  private String toast() {
    return ShadowToast.getTextOfLatestToast();
  }

  @Test
  public void theListShowsThePhonesSongsATapPlaysAndHighlightsItASecondTapPausesAndPlayResumes() {
    // Rows last 5, 10 and 15 s; tapping row 1 must load the 10 s file, so loaded() is 1.
    open("Alpha", "Bravo", "Charlie");
    assertEquals("Alpha", row(0).getText().toString());
    assertEquals("Charlie", row(2).getText().toString());
    row(1).performClick();
    idle(50);
    assertTrue(player().isPlaying());
    assertEquals(1, loaded());
    assertEquals("Bravo", text(R.id.show_songe_top));
    // Only the playing row takes select_play_item; the others keep item_color.
    assertEquals(screen.getResources().getColor(R.color.select_play_item), row(1).getCurrentTextColor());
    assertEquals(screen.getResources().getColor(R.color.item_color), row(0).getCurrentTextColor());
    // The play button shows music_play while the player runs and music_pause while it is paused.
    assertEquals(R.mipmap.music_play, icon(R.id.music_play));
    // Plays 4000 ms, so the later resume check shows that playback continued from the paused
    // position and did not restart at 0.
    idle(4000);
    row(1).performClick();
    idle(50);
    assertFalse(player().isPlaying());
    assertEquals(R.mipmap.music_pause, icon(R.id.music_play));
    click(R.id.music_play);
    assertTrue(player().isPlaying());
    assertTrue(player().getCurrentPosition() >= 4000);
  }

  @Test
  public void playStartsFromTheSavedSongThenPausesAndResumesIt() {
    // Saved index 2 makes the play button start Charlie, the 15 s song.
    AppContent.getInstance().putPref("lastPlayitem", 2);
    open("Alpha", "Bravo", "Charlie");
    click(R.id.music_play);
    assertTrue(player().isPlaying());
    assertEquals(2, loaded());
    assertEquals("Charlie", text(R.id.show_songe_top));
    assertEquals(R.mipmap.music_play, icon(R.id.music_play));
    idle(4000);
    click(R.id.music_play);
    assertFalse(player().isPlaying());
    assertEquals(R.mipmap.music_pause, icon(R.id.music_play));
    click(R.id.music_play);
    assertTrue(player().isPlaying());
    assertEquals(2, loaded());
    assertTrue(player().getCurrentPosition() >= 4000);
    assertEquals(R.mipmap.music_play, icon(R.id.music_play));
  }

  @Test
  public void aSavedSongPastTheEndOfAShorterListPlaysTheFirst() {
    // Index 4 is past a two-song list, so play falls back to row 0.
    AppContent.getInstance().putPref("lastPlayitem", 4);
    open("Alpha", "Bravo");
    click(R.id.music_play);
    assertTrue(player().isPlaying());
    assertEquals(0, loaded());
    assertEquals("Alpha", text(R.id.show_songe_top));
  }

  @Test
  public void nextAndPreviousWrapAroundTheList() {
    open("Alpha", "Bravo", "Charlie");
    // With no saved song, previous wraps to the last row (2), and next from there wraps to 0.
    click(R.id.music_pre);
    assertEquals(2, loaded());
    assertEquals("Charlie", text(R.id.show_songe_top));
    click(R.id.music_next);
    assertEquals(0, loaded());
    assertEquals("Alpha", text(R.id.show_songe_top));
    // The highlight also follows changes made by the buttons, not only by taps.
    assertEquals(screen.getResources().getColor(R.color.select_play_item), row(0).getCurrentTextColor());
    assertEquals(screen.getResources().getColor(R.color.item_color), row(2).getCurrentTextColor());
    click(R.id.music_pre);
    assertEquals(2, loaded());
    assertTrue(player().isPlaying());
  }

  @Test
  public void withNoSongsOnThePhoneTheButtonsOnlyToast() {
    open();
    String none = screen.getString(R.string.nomusictoast);
    // Play, next and previous each show nomusictoast. The total count of 3 proves there is one
    // toast per click and none from opening.
    for (int id : new int[] {R.id.music_play, R.id.music_next, R.id.music_pre}) {
      click(id);
      assertEquals(none, toast());
    }
    assertEquals(3, ShadowToast.shownToastCount());
    assertFalse(player().isPlaying());
  }

  @Test
  public void thePlayModeCyclesLoopSingleRandomAndTheNextSongFollowsIt() {
    open("Alpha", "Bravo", "Charlie");
    // Mode 0 from freshStart shows the loop icon.
    assertEquals(R.mipmap.music_loop, icon(R.id.music_playmode));
    row(0).performClick();
    click(R.id.music_playmode);
    assertEquals(R.mipmap.music_single, icon(R.id.music_playmode));
    assertEquals(screen.getString(R.string.single_cycle), toast());
    assertEquals(1, AppContent.getInstance().getIntPref("musicplaymode", -1));
    // Alpha lasts 5 s. After 6000 ms, single cycle has it playing again at index 0 rather than
    // moving on to Bravo.
    idle(6000);
    assertEquals(0, player().getCurrentIndex());
    assertTrue(player().isPlaying());
    click(R.id.music_playmode);
    assertEquals(R.mipmap.music_random, icon(R.id.music_playmode));
    assertEquals(screen.getString(R.string.random_play), toast());
    // In random mode next must pick a row other than the current 0.
    click(R.id.music_next);
    int random = loaded();
    assertTrue(random != 0);
    click(R.id.music_playmode);
    assertEquals(R.mipmap.music_loop, icon(R.id.music_playmode));
    assertEquals(screen.getString(R.string.list_loop), toast());
    assertEquals(0, AppContent.getInstance().getIntPref("musicplaymode", -1));
    // Waits out the random song plus 1 s. For example, row 2 lasts 15000 ms, so the wait is 16000
    // ms, after which loop moves to (2 + 1) % 3 = 0.
    idle((random + 1) * 5000 + 1000);
    assertEquals((random + 1) % 3, loaded());
  }

  @Test
  public void dragTheProgressBarToSeekAndTheLabelsFollowPlayback() {
    open("Alpha", "Bravo");
    SeekBar progress = screen.findViewById(R.id.music_progress);
    row(1).performClick();
    // Bravo lasts 10 s. After 3500 ms the start label shows 00:03 in whole seconds, and the bar's
    // max equals the duration in ms.
    idle(3500);
    assertEquals("00:03", text(R.id.play_starttime));
    assertEquals("00:10", text(R.id.play_endtime));
    assertEquals(10000, progress.getMax());
    drag(progress, 0.5f);
    // Half of a 10000 max is about 5000; the 500 ms tolerance covers touch rounding and the time
    // that passes during idle.
    assertEquals(5000, player().getCurrentPosition(), 500);
    idle(2500);
    // 5000 plus 2500 ms of playback gives 7.5 s, shown as 00:07.
    assertEquals("00:07", text(R.id.play_starttime));
    click(R.id.music_play);
    assertFalse(player().isPlaying());
    // Seeking while paused also restarts playback, and the icon follows.
    drag(progress, 0.25f);
    assertTrue(player().isPlaying());
    assertEquals(2500, player().getCurrentPosition(), 500);
    assertEquals(R.mipmap.music_play, icon(R.id.music_play));
  }

  /** The frames the speaker received since the given count, in hex. */
  private static List<String> sent(Speaker speaker, int from) {
    return AppHarness.sent(speaker, from);
  }

  private static SeekBar volumeBar() {
    // The bar lives in the latest popup the application showed, so it is looked up again after
    // each show.
    return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.volume_seekbar);
  }

  @Test
  public void enteringPutsTheSpeakerInBluetoothMusicAndThePopupSetsAndFollowsItsVolume() throws Exception {
    Speaker speaker = AppHarness.connectedSpeaker();
    // from counts the frames written while connecting, so sent() sees only those written by the
    // music screen.
    int from = speaker.written().size();
    open("Alpha");
    // 1600 is the work-mode byte 0x16 with value 0, the mode this screen puts the speaker in.
    AppHarness.await(() -> sent(speaker, from).contains("1600"));
    assertEquals(R.mipmap.sound, icon(R.id.sound_btn));
    click(R.id.sound_btn);
    PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    assertTrue(popup.isShowing());
    assertEquals(0xFFE3F2FD, ((ColorDrawable) popup.getContentView().getBackground()).getColor());
    // A 0.4 drag sets volume 40, written as 0x17 followed by 0x28 (40), hence frame 1728.
    drag(volumeBar(), 0.4f);
    AppHarness.await(() -> sent(speaker, from).contains("1728"));
    assertEquals(40, AppContent.getInstance().volumeSettings.getVolume());
    // A volume report from the speaker moves the open bar to 16.
    speaker.report((byte) 0x17, (byte) 16);
    AppHarness.await(() -> volumeBar().getProgress() == 16);
    // The popup closes by itself within 5100 ms of the last report.
    idle(5100);
    assertFalse(popup.isShowing());
    // A 0x18 report of 1 means muted. The sound button turns to the mute icon, and the next popup
    // opens with its muted background, still at volume 16.
    speaker.report((byte) 0x18, (byte) 1);
    AppHarness.await(() -> icon(R.id.sound_btn) == R.mipmap.sounddialog_mute);
    click(R.id.sound_btn);
    popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    assertEquals(0xFFFFCDD2, ((ColorDrawable) popup.getContentView().getBackground()).getColor());
    assertEquals(16, volumeBar().getProgress());
  }

  @Test
  public void theSpeakersKeysPlayPauseSkipAndGoBackOnThePhone() throws Exception {
    Speaker speaker = AppHarness.connectedSpeaker();
    AppContent.getInstance().putPref("lastPlayitem", 1);
    open("Alpha", "Bravo", "Charlie");
    // Key reports under 0x19: 0x81 starts the saved song (index 1), 0x82 skips ahead, 0x83 goes
    // back, and 0x81 again pauses.
    speaker.report((byte) 0x19, (byte) 0x81);
    AppHarness.await(() -> player().isPlaying() && icon(R.id.music_play) == R.mipmap.music_play);
    assertEquals(1, loaded());
    speaker.report((byte) 0x19, (byte) 0x82);
    AppHarness.await(() -> loaded() == 2 && "Charlie".equals(text(R.id.show_songe_top)));
    speaker.report((byte) 0x19, (byte) 0x83);
    AppHarness.await(() -> loaded() == 1 && "Bravo".equals(text(R.id.show_songe_top)));
    speaker.report((byte) 0x19, (byte) 0x81);
    AppHarness.await(() -> !player().isPlaying() && icon(R.id.music_play) == R.mipmap.music_pause);
  }

  @Test
  public void aCallPausesAndItsEndResumesOnlyWhatTheCallPaused() {
    open("Alpha");
    row(0).performClick();
    TelephonyManager phone = (TelephonyManager) player().getSystemService(Context.TELEPHONY_SERVICE);
    AudioManager audio = (AudioManager) player().getSystemService(Context.AUDIO_SERVICE);
    // With ring volume 0, a ringing call leaves the music playing; only going off-hook pauses it.
    audio.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
    shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
    idle(50);
    assertTrue(player().isPlaying());
    shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
    idle(50);
    assertFalse(player().isPlaying());
    assertEquals(R.mipmap.music_pause, icon(R.id.music_play));
    // The call's end resumes the song the call paused.
    shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
    idle(50);
    assertTrue(player().isPlaying());
    assertEquals(R.mipmap.music_play, icon(R.id.music_play));
    // The song is paused by hand first, so a loud ring followed by the call's end must not restart
    // it, because the call paused nothing.
    click(R.id.music_play);
    audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
    shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
    shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
    idle(50);
    assertFalse(player().isPlaying());
  }

  @Test
  public void losingTheBluetoothAudioLinkPauses() {
    open("Alpha");
    row(0).performClick();
    Intent link = new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
    // One Intent is reused: putExtra replaces EXTRA_STATE, so the second broadcast carries only
    // DISCONNECTED.
    RuntimeEnvironment.getApplication().sendBroadcast(link.putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
    idle(50);
    assertTrue(player().isPlaying());
    RuntimeEnvironment.getApplication().sendBroadcast(link.putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED));
    idle(50);
    assertFalse(player().isPlaying());
    assertEquals(R.mipmap.music_pause, icon(R.id.music_play));
  }

  /** The service's player, made to fail on a call the player's state does not allow. */
  private static void strictPlayer() {
    // Reads the service's private mediaPlayer field. With ASSERT, the shadow throws on any call
    // its current state forbids, so such a call fails the test.
    MediaPlayer media = ReflectionHelpers.getField(player(), "mediaPlayer");
    shadowOf(media).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
  }

  @Test
  public void afterTheSpeakerLinkStopsTheSongACallStartsNoneAndATapPlaysTheSameSongAgain() {
    open("Alpha", "Bravo");
    strictPlayer();
    row(1).performClick();
    idle(50);
    // The app's own disconnection broadcast stops the song. The call that follows must start
    // nothing, and a tap must then load row 1 again from that stopped state.
    RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.cyleto.rc.BLUETOOTHDISCONNECTION"));
    idle(50);
    assertFalse(player().isPlaying());
    TelephonyManager phone = (TelephonyManager) player().getSystemService(Context.TELEPHONY_SERVICE);
    shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
    idle(50);
    assertFalse(player().isPlaying());
    shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
    idle(50);
    row(1).performClick();
    idle(50);
    assertTrue(player().isPlaying());
    assertEquals(1, loaded());
  }

  @Test
  public void whenThePhonesSongsAreGoneThePlayingOneEndsAndNothingFollows() {
    open("Alpha");
    // notifySongChanged with Alpha listed, then a new screen over an empty MediaStore: after
    // Alpha's 5 s run ends, nothing may follow.
    player().notifySongChanged();
    row(0).performClick();
    idle(50);
    controller.pause().stop().destroy();
    open();
    idle(6000);
    assertFalse(player().isPlaying());
  }

  @Test
  public void destroyingTheServiceReleasesItsPlayer() {
    // Only create() runs. destroy must leave the shadow player in END, the state that follows
    // release().
    ServiceController<MusicServic> service = Robolectric.buildService(MusicServic.class).create();
    MediaPlayer media = ReflectionHelpers.getField(service.get(), "mediaPlayer");
    service.destroy();
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(media).getState());
  }
}
