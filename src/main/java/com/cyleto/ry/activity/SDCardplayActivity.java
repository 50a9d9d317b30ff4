/*
 * Shows and controls playback of music stored on a Bluetooth device's SD card, keeping the screen
 * in step with the device. User taps go out as MusicController commands. The device's state comes
 * back as EventBus events and one local broadcast, and these update the shared AppState, the
 * playlist and the progress views. A one-second Runnable moves the progress bar between device
 * reports. The playlist is fetched in pages; a flag plus a five-second timeout message make sure
 * only one page request is pending at a time.
 */
package com.cyleto.ry.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyleto.library.BtManager;
import com.cyleto.library.controller.MusicController;
import com.cyleto.library.message.DeviceMessage;
import com.cyleto.library.message.MusicList;
import com.cyleto.ry.R;
import com.cyleto.ry.adapter.BaseRecyclerAdapter;
import com.cyleto.ry.adapter.ItemViewHolder;
import com.cyleto.ry.base.AppContent;
import com.cyleto.ry.base.BaseActivity;
import com.cyleto.ry.event.MessageEvent;
import com.cyleto.ry.lamp.AppState;
import com.cyleto.ry.model.PlayProgress;
import com.cyleto.ry.pullloadmore.PullLoadMoreRecyclerView;
import com.cyleto.ry.ui.VolumePopup;
import com.cyleto.ry.util.ActivityHelper;
import android.support.v7.widget.DividerItemDecoration;
import com.cyleto.ry.util.TimeFormatter;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * SD卡音乐播放界面
 */
public class SDCardplayActivity extends BaseActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private LocalBroadcastManager localBroadcastManager;
    private TextView titleView;
    private SeekBar progressBar;
    private TextView startTimeView, endTimeView;
    private RecyclerView.LayoutManager layoutManager;
    private PullLoadMoreRecyclerView playListView;
    private BaseRecyclerAdapter playListAdapter;
    private ImageView playModeButton, previousButton, nextButton, playButton, soundButton;
    private TextView songTitleTop;
    /**
     * Attached through BtManager in initViews; every command path checks it for null first, since
     * a null controller makes that path do nothing.
     */
    private MusicController musicController;
    /**
     * Zero-based playlist row drawn in the highlight colour, or -1 when no row is highlighted yet.
     */
    private int selectedIndex = -1;
    private VolumePopup volumePopup;
    private PopupWindow popupWindow;
    private SeekBar volumeSeekBar;
    /**
     * The same AppContent volumeSettings object that other methods reach through
     * AppContent.getInstance(), so writes through either name change one shared state.
     */
    private AppState musicPlayer;
    // 1 表示正在播放
    private int playStatus;
    /**
     * Total song count last reported by the device in a progress event; requestPlaylistIfNeeded
     * reads it.
     */
    private int songCount;
    /**
     * True while no page request is pending; cleared in onLoadMore and set again by LOAD_FINISH or
     * by the five-second timeout in delayHandler.
     */
    private boolean canLoadMore = true;
    private ImageView homeMenuButton;
    private ImageView eqMenuButton;
    private ImageView lampMenuButton;

    /**
     * Maps play mode 0, 1 and 2 to the loop, single and random icons. Any other value leaves the
     * icon unchanged. The toast is shown only when showToast is true, which is when the device
     * reports a mode change.
     */
    private void updatePlayModeIcon(boolean showToast) {
        if (showToast) {
            switch (musicPlayer.getPlayMode()) {
                case 0:
                    playModeButton.setImageResource(R.mipmap.music_loop);
                    AppContent.getInstance().toaster.show(R.string.list_loop, 100, Gravity.CENTER);
                    break;
                case 1:
                    playModeButton.setImageResource(R.mipmap.music_single);
                    AppContent.getInstance().toaster.show(R.string.single_cycle, 100, Gravity.CENTER);
                    break;
                case 2:
                    playModeButton.setImageResource(R.mipmap.music_random);
                    AppContent.getInstance().toaster.show(R.string.random_play, 100, Gravity.CENTER);
                    break;
            }
        } else {
            switch (musicPlayer.getPlayMode()) {
                case 0:
                    playModeButton.setImageResource(R.mipmap.music_loop);
                    break;
                case 1:
                    playModeButton.setImageResource(R.mipmap.music_single);
                    break;
                case 2:
                    playModeButton.setImageResource(R.mipmap.music_random);
                    break;
            }
        }
    }

    /**
     * Asks the device for the songs after the ones already loaded, passing startIndex + 1 and
     * startIndex + 6; with 10 songs loaded that is 11 and 16.
     */
    private void requestSongs(int startIndex) {
        musicController.setMusicList(startIndex + 1, startIndex + 6);
    }

    /**
     * Actions from the device's local broadcasts; musicNameReceiver acts only on
     * DEVICE_MUSIC_NAME.
     */
    private IntentFilter createActionFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("DEVICE_MUSIC_NAME");
        filter.addAction("DEVICE_MUSIC_INFO");
        filter.addAction("DEVICE_PLAY_MUSICID");
        filter.addAction("DEVICE_PLAY_MUSIC_TOTAL");
        filter.addAction("DEVICE_PLAY_CUR_TIME");
        filter.addAction("DEVICE_PLAY_TOTAL_TIME");
        filter.addAction("DEVICE_PLAY_STATUS");
        filter.addAction("DEVICE_REP_MODE");
        filter.addAction("DEVICE_MUSIC_INFO");
        filter.addAction("DEVICE_WORK_MODE");
        return filter;
    }

    private BroadcastReceiver musicNameReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions other than DEVICE_MUSIC_NAME fall through the switch and change nothing.
            switch (intent.getAction()) {
                case "DEVICE_MUSIC_NAME":
                    DeviceMessage deviceMessage = (DeviceMessage) intent.getSerializableExtra("DEVICE_MUSIC_NAME");
                    currentMusicId = ((MusicList) deviceMessage.getData()).getId();
                    StringBuffer songTitleBuffer = new StringBuffer();
                    try {
                        // Keeps the name up to the last dot plus three characters, e.g.
                        // "track01.mp3" followed by padding (dot at 7) is cut at index 11 to
                        // "track01.mp3". With no dot the cut is at index 3. A name shorter than
                        // the cut index, e.g. "track01.aa", is kept whole.
                        String songName = ((MusicList) deviceMessage.getData()).getName();
                        songTitleBuffer.append(songName.substring(0, Math.min(songName.length(), songName.lastIndexOf('.') + 4)));
                    } catch (IndexOutOfBoundsException e) {
                        // 名称长度不足时不截取
                    }
                    // If the trimmed name is empty, the previous title stays on screen.
                    if (!TextUtils.isEmpty(songTitleBuffer.toString()))
                        songTitleTop.setText(songTitleBuffer.toString());
                    break;
            }
        }
    };

    /**
     * Playback position in progress-bar units. Device progress events set it, and progressRunnable
     * adds one each second.
     */
    private int playPosition;
    private Handler handler = new Handler();
    private int currentMusicId;
    /**
     * Keeps the clock moving between device reports. Started in onCreate and removed in onDestroy.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Counts only while the device reports playing (playStatus 1), so a paused song keeps
            // its shown time.
            if (playStatus == 1) {
                playPosition++;
                // Stops at the bar's maximum. With a max of 180, the display halts at 180 until
                // the next device report resets playPosition.
                if (playPosition <= progressBar.getMax()) {
                    startTimeView.setText(TimeFormatter.format(playPosition));
                    progressBar.setProgress(playPosition);
                }
            }
            // Reposts itself in both cases, so ticking goes on while paused and resumes as soon as
            // playStatus turns to 1.
            handler.postDelayed(progressRunnable, 1000);
        }
    };

    /**
     * Resets the time text and play state only when the shared state says nothing is playing. The
     * progress bar is set back to zero in either case.
     */
    private void resetPlaybackUi() {
        if (!AppContent.getInstance().volumeSettings.isPlaying()) {
            playStatus = 0;
            playButton.setImageResource(R.mipmap.music_pause);
            startTimeView.setText(TimeFormatter.format(0));
        }
        if (progressBar == null)
            return;
        progressBar.setProgress(0);
    }

    /**
     * Registers the receiver, attaches the controller, binds the views and then syncs with the
     * device. Its order matters: the playlist steps at the end need musicController and the views
     * bound above.
     */
    private void initViews() {
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.registerReceiver(musicNameReceiver, createActionFilter());
        musicController = BtManager.getInstance().attach(new MusicController());
        musicPlayer = AppContent.getInstance().volumeSettings;
        titleView = findViewById(R.id.music_title);
        titleView.setText(R.string.sd_music_view_title);
        progressBar = findViewById(R.id.music_progress);
        // Disabled, so the user cannot seek. The SeekBar listener methods below are empty.
        progressBar.setEnabled(false);
        startTimeView = findViewById(R.id.play_starttime);
        endTimeView = findViewById(R.id.play_endtime);
        playListView = findViewById(R.id.music_playlist);
        playModeButton = findViewById(R.id.music_playmode);
        previousButton = findViewById(R.id.music_pre);
        playButton = findViewById(R.id.music_play);
        nextButton = findViewById(R.id.music_next);
        soundButton = findViewById(R.id.sound_btn);
        songTitleTop = (TextView) findViewById(R.id.show_songe_top);

        homeMenuButton = findViewById(R.id.home_menu);
        // Hands the three menu icons to fields inherited from BaseActivity, which share the
        // inherited menuClickListener.
        homeMenuIcon = homeMenuButton;
        homeMenuButton.setOnClickListener(menuClickListener);

        eqMenuButton = findViewById(R.id.eq_menu);
        eqMenuButton.setOnClickListener(menuClickListener);
        eqMenuIcon = eqMenuButton;

        lampMenuButton = findViewById(R.id.lamp_menu);
        lampMenuButton.setOnClickListener(menuClickListener);
        lampMenuIcon = lampMenuButton;

        previousButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        soundButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        playModeButton.setOnClickListener(this);

        if (AppContent.getInstance().volumeSettings.isConnected()) {
            // A null controller returns here, skipping both setupPlaylist and
            // requestPlaylistIfNeeded, so no adapter is attached.
            if (musicController == null)
                return;
            // Work mode 2 only triggers a mode query. Any other mode sends setSdMode.
            if (AppContent.getInstance().volumeSettings.workMode != 2)
                musicController.setSdMode();
            else
                musicController.queryModeInfo();
        }

        setupPlaylist();
        requestPlaylistIfNeeded();
    }

    /**
     * Whenever the cached SD list holds fewer than 10 songs (an empty list included), the list is
     * cleared and the first page is requested with 1 and 11. With 10 or more cached songs nothing
     * is sent.
     */
    private void requestPlaylistIfNeeded() {
        if (musicController == null)
            return;
        if (musicPlayer.getSdMusicList().size() < 10 || (songCount < 10 && musicPlayer.getSdMusicList().size() <= 0)) {
            musicPlayer.getSdMusicList().clear();
            musicController.setMusicList(1, 1 + 10);
        }
    }

    /**
     * Runs only when the device is the playback source. It moves the highlight to the device's
     * current song and scrolls to it.
     */
    private void highlightPlayingItem() {
        if (musicPlayer.isDevicePlayback()) {
            // With no selection, or a selection past the list's end, there is no old row to
            // redraw. A play index of -1 means no current song, so the list just scrolls to the
            // top.
            if (selectedIndex == -1 || selectedIndex > musicPlayer.getSdMusicList().size()) {
                if (musicPlayer.getPlayIndex() == -1) {
                    playListView.scrollToPosition(0);
                } else {
                    // getPlayIndex is the device's 1-based song number, so 1 is subtracted to
                    // get the list row. Song 3 is row 2.
                    playListAdapter.notifyItemChanged(musicPlayer.getPlayIndex() - 1);
                    playListView.scrollToPosition(musicPlayer.getPlayIndex() - 1);
                    selectedIndex = musicPlayer.getPlayIndex() - 1;
                }
            } else {
                // The old row is redrawn before selectedIndex changes so that it loses the
                // highlight colour; the new row is redrawn to gain it.
                playListAdapter.notifyItemChanged(selectedIndex);
                playListAdapter.notifyItemChanged(musicPlayer.getPlayIndex() - 1);
                selectedIndex = musicPlayer.getPlayIndex() - 1;
                playListView.scrollToPosition(musicPlayer.getPlayIndex() - 1);
            }
        }
    }

    /**
     * Builds the adapter over the shared SD music list and enables paged loading only;
     * pull-to-refresh is turned off.
     */
    private void setupPlaylist() {
        layoutManager = new LinearLayoutManager(this);
        playListView.setLinearLayout();
        playListView.setHasFixedSize(true);
        playListView.addItemDecoration(new DividerItemDecoration(SDCardplayActivity.this, LinearLayoutManager.VERTICAL));
        // The adapter holds the shared list itself, so notifyDataSetChanged in the
        // UP_DEV_MUSIC_LIST event shows whatever has been added to that list.
        playListAdapter = new BaseRecyclerAdapter(SDCardplayActivity.this, R.layout.othermusic_list_item, (ArrayList) musicPlayer.getSdMusicList()) {
            @Override
            public void convert(ItemViewHolder holder, Object item, final int position) {
                holder.setText(R.id.tf_songName, musicPlayer.getSdMusicList().get(position).toString());
                // Only the row equal to selectedIndex gets the select_play_item colour; every
                // other row uses item_color.
                holder.setTextColor(R.id.tf_songName, selectedIndex == position ? getResources().getColor(R.color.select_play_item) : getResources().getColor(R.color.item_color));
                holder.setClickListener(R.id.tf_songName, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Redraws the tapped row, the previously selected row and the row now
                        // playing, so that the highlight moves from either old row to the tapped
                        // one.
                        playListAdapter.notifyItemChanged(position);
                        playListAdapter.notifyItemChanged(selectedIndex);
                        playListAdapter.notifyItemChanged(musicPlayer.getPlayIndex() - 1);
                        selectedIndex = position;
                        if (musicController == null)
                            return;
                        // Tapping the song that is already playing sends key 1 instead of a play
                        // command. If it was playing, the pause icon is shown at once; if not, the
                        // code falls through to show the play icon.
                        if (musicPlayer.getPlayIndex() - 1 == position) {
                            if (playStatus == 1) {
                                musicController.pressKey1();
                                playButton.setImageResource(R.mipmap.music_pause);
                                return;
                            } else {
                                musicController.pressKey1();
                            }
                        } else {
                            // Device song numbers start at 1, so row 0 plays song 1.
                            musicController.playMusicId(position + 1);
                        }
                        playButton.setImageResource(R.mipmap.music_play);
                    }
                });
            }
        };
        playListView.setAdapter(playListAdapter);
        playListView.setPullRefreshEnable(false);
        playListView.setOnPullLoadMoreListener(new PullLoadMoreRecyclerView.PullLoadMoreListener() {
            @Override
            public void onRefresh() {

            }

            @Override
            public void onLoadMore() {
                // Sends at most one page request at a time. The delayed message 1 re-enables
                // loading after five seconds if LOAD_FINISH never arrives.
                if (canLoadMore) {
                    loadMore();
                    delayHandler.sendEmptyMessageDelayed(1, 5000);
                    canLoadMore = false;
                }
                // Ends the load-more animation after one second, whether or not a request was
                // sent.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        playListView.setPullLoadMoreCompleted();
                    }
                }, 1000);
            }
        });
    }

    /**
     * Requests the page that follows the songs already held in the shared list.
     */
    private void loadMore() {
        requestSongs(musicPlayer.getSdMusicList().size());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.music_pre:
                if (musicController == null)
                    return;
                musicController.pressKey4();
                break;
            case R.id.music_play:
                if (musicController == null)
                    return;
                musicController.pressKey1();
                break;
            case R.id.music_next:
                if (musicController == null)
                    return;
                musicController.pressKey5();
                break;
            case R.id.music_playmode:
                if (musicController == null)
                    return;
                // Cycles the mode 0, 1, 2 and back to 0; from mode 2, 2 + 1 = 3 wraps to 0. The
                // new mode is stored locally and also sent to the device.
                int mode = musicPlayer.getPlayMode() + 1;
                if (mode > 2)
                    mode = 0;
                switch (mode) {
                    case 0:
                        playModeButton.setImageResource(R.mipmap.music_loop);
                        musicPlayer.setPlayMode(0);
                        AppContent.getInstance().toaster.show(R.string.list_loop, 100, Gravity.CENTER);
                        break;
                    case 1:
                        playModeButton.setImageResource(R.mipmap.music_single);
                        musicPlayer.setPlayMode(1);
                        AppContent.getInstance().toaster.show(R.string.single_cycle, 100, Gravity.CENTER);
                        break;
                    case 2:
                        playModeButton.setImageResource(R.mipmap.music_random);
                        musicPlayer.setPlayMode(2);
                        AppContent.getInstance().toaster.show(R.string.random_play, 100, Gravity.CENTER);
                        break;
                }
                musicController.setRepeatMode(mode);
                break;
            case R.id.sound_btn:
                // Builds a new popup on each tap. popupWindow and volumeSeekBar are kept so that
                // volume events can update it and onDestroy can dismiss it.
                volumePopup = new VolumePopup(
                        getWindowManager(), SDCardplayActivity.this,
                        musicPlayer, soundButton.getLeft(), Gravity.BOTTOM);
                popupWindow = volumePopup.getPopup();
                volumeSeekBar = volumePopup.getVolumeSeekBar();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nativeplay_activity);
        returnToMain = true;
        ActivityHelper.addActivity(SDCardplayActivity.this);
        ActivityHelper.cleanUp();
        ActivityHelper.setCurrent(getClass());

        // The list is loading until the first page load finishes or times out.
        AppContent.getInstance().volumeSettings.setListLoading(true);
        // Runs after the loading flag is set, because initViews may send the first page request.
        initViews();
        handler.post(progressRunnable);
        // Registered after initViews, so every view the event handler touches is already bound.
        EventBus.getDefault().register(this);
    }

    // 加载超时后恢复状态，允许再次加载
    private Handler delayHandler = new Handler(){
        // Handles every message the same way; only message 1, sent from onLoadMore, is ever
        // posted.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            AppContent.getInstance().volumeSettings.setListLoading(false);
            canLoadMore = true;
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in initViews.
        localBroadcastManager.unregisterReceiver(musicNameReceiver);
        // Null until the sound button has been tapped at least once.
        if (popupWindow != null)
            popupWindow.dismiss();
        handler.removeCallbacks(progressRunnable);
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restores icons that may have changed while another screen was shown, without the mode
        // toast.
        updatePlayModeIcon(false);

        //恢复音量图标
        if (!AppContent.getInstance().volumeSettings.isMuted())
            soundButton.setImageResource(R.mipmap.sound);
        else
            soundButton.setImageResource(R.mipmap.sounddialog_mute);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Runs on the main thread, so the view updates below happen there.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, priority = 3)
    public void onMessageEvent(MessageEvent messageEvent) {
        switch (messageEvent.getAction()) {
            case "MUSICPLAYREP":
                updatePlayModeIcon(true);
                break;
            // Ignored until the volume popup has been opened. Cancelling and then rescheduling the
            // auto-hide keeps the popup visible while the volume changes.
            case "VOLUME_LEVE":
                if (volumeSeekBar == null)
                    return;

                volumePopup.cancelAutoHide();
                volumeSeekBar.setProgress(AppContent.getInstance().volumeSettings.getVolume());
                volumePopup.scheduleAutoHide();
                break;
            case "DEV_BTN_STOP_STATE":
                resetPlaybackUi();
                break;
            case "DEV_MUTE_EVE_MSG":
                if (soundButton == null)
                    return;
                if (!AppContent.getInstance().volumeSettings.isMuted())
                    soundButton.setImageResource(R.mipmap.sound);
                else
                    soundButton.setImageResource(R.mipmap.sounddialog_mute);
                break;
            case "DEV_CURR_ISPLAY_SD_MUSIC":
                // This branch sets the shared playing flag to true but never back to false. After
                // a pause report, the reset below therefore runs only if that flag is already
                // false.
                playStatus = messageEvent.getValue();
                if (playStatus == 1) {
                    AppContent.getInstance().volumeSettings.setPlaying(true);
                    playButton.setImageResource(R.mipmap.music_play);
                } else {
                    playButton.setImageResource(R.mipmap.music_pause);
                }
                if (AppContent.getInstance().volumeSettings.isPlaying())
                    return;
                resetPlaybackUi();
                break;
            // The adapter shares the list, so a plain refresh shows the songs just received.
            case "UP_DEV_MUSIC_LIST":
                playListAdapter.notifyDataSetChanged();
                break;
            case "DEV_CURR_PLAY_SD_MUSIC":
                PlayProgress playProgress = (PlayProgress) messageEvent.getData();
                progressBar.setMax(playProgress.getTotalTime());
                startTimeView.setText(TimeFormatter.format(playProgress.getCurrentTime()));
                endTimeView.setText(TimeFormatter.format(playProgress.getTotalTime()));
                // Resyncs the ticking counter to the device's time, so drift from progressRunnable
                // lasts at most until the next report.
                playPosition = playProgress.getCurrentTime();
                musicPlayer.setPlayIndex(playProgress.getPlayIndex());
                // Stores the play index first, because highlightPlayingItem reads it through
                // musicPlayer.
                songCount = playProgress.getSongCount();
                highlightPlayingItem();
                break;
            case "SDCARD_INSERT":
                playStatus = 1;
                break;
            // When the card is removed, playback stops here and the app goes back to MainActivity.
            case "SDCARD_PULLOUT":
                playStatus = 0;
                Intent intentSDCard = new Intent(this, MainActivity.class);
                jumpToActivity(intentSDCard);
                break;
            case "LOAD_FINISH":
                delayHandler.removeMessages(1);
                AppContent.getInstance().volumeSettings.setListLoading(false);
                canLoadMore = true;
                break;
            case "com.cyleto.rc.BLUETOOTHDISCONNECTION":
                //如果蓝牙断开了，要跳转到主界面
                boolean connected = (boolean) messageEvent.getData();
                // The event data carries the connection state; only a false value leaves this
                // screen for MainActivity.
                if (!connected) {
                    Intent bluetooth = new Intent(this, MainActivity.class);
                    jumpToActivity(bluetooth);
                }
                break;
        }
    }
}
