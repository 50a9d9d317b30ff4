/*
 * Screen that shows and controls music playing from a USB disk on a device reached through
 * BtManager, with a play-mode cycle, a volume popup and a paged song list. Commands go out through
 * the attached MusicController. Results come back as main-thread EventBus MessageEvents and as a
 * local broadcast carrying the song name. The shared AppState from AppContent holds the play
 * index, play mode and song list, and the adapter reads that list directly. Between device
 * progress reports, a one-second tick advances the shown time locally, and each report overwrites
 * the counter so the two never drift far apart.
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

public class USBPlayActivity extends BaseActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    private ImageView playModeButton, prevButton, playButton, nextButton, soundButton,homeMenuButton,eqMenuButton,lampMenuButton;
    private SeekBar progressBar, volumeSeekBar;
    private TextView songNameView, startTimeView, endTimeView,titleView ;
    /**
     * Seconds shown as elapsed. The tick raises it by one each second, and every
     * DEV_CURR_PLAY_USB_MUSIC report resets it to the device's time.
     */
    private int currentSecond;
    private VolumePopup volumeHelper;
    private RecyclerView.LayoutManager layoutManager;
    private PopupWindow volumePopupWindow;
    private PullLoadMoreRecyclerView playlistView;
    /**
     * Playing flag as reported by the device: 1 means playing, and any other value stops the tick
     * from advancing.
     */
    private int playState;
    private AppState player;
    private BaseRecyclerAdapter playlistAdapter;
    /**
     * 0-based list row currently highlighted; -1 means none. convert compares each row against it
     * when choosing the text colour.
     */
    private int playingIndex = -1;
    private int songDuration;
    /**
     * Total number of songs the device reports; clearSongListIfNeeded compares the loaded list
     * size against it.
     */
    private int songCount;
    private LocalBroadcastManager localBroadcastManager;
    private MusicController playerController;
    /**
     * Only DEVICE_MUSIC_NAME is handled, even though the filter registers many more actions; it
     * stores the duration and updates the title.
     */
    private BroadcastReceiver musicInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "DEVICE_MUSIC_NAME":
                    DeviceMessage message = (DeviceMessage) intent.getSerializableExtra("DEVICE_MUSIC_NAME");
                    songDuration = ((MusicList) message.getData()).getDuration();
                    StringBuffer sb = new StringBuffer();
                    try {
                        // 截取到扩展名之后的3个字符; a shorter extension is kept whole.
                        String name = ((MusicList) message.getData()).getName();
                        // With no '.' in the name, lastIndexOf gives -1, so the end is min(length,
                        // 3) and only the first three characters are kept.
                        sb.append(name.substring(0, Math.min(name.length(), name.lastIndexOf('.')+4)));
                    }catch (IndexOutOfBoundsException e){

                    }
                    // With an empty name the buffer stays empty and the previous title is left on
                    // screen.
                    if (!TextUtils.isEmpty(sb.toString())) {
                        songNameView.setText(sb.toString());
                    }
                    break;

            }
        }
    };
    private Handler handler = new Handler();
    /**
     * Reposts itself every second from its first run until onDestroy removes it, whether or not
     * anything is playing.
     */
    private Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            if (playState == 1) {
                currentSecond++;
                // Stops moving the bar once the count passes the device-reported total, so a late
                // progress report cannot push the bar past its max.
                if(currentSecond<=progressBar.getMax()) {
                    startTimeView.setText(TimeFormatter.format(currentSecond));
                    progressBar.setProgress(currentSecond);
                }
            }
            handler.postDelayed(tickRunnable, 1000);
        }
    };
    private boolean loadMoreEnabled = true;
    /**
     * Five-second fallback that ends the loading state and re-allows paging when no LOAD_FINISH
     * event arrives; LOAD_FINISH removes this pending message and does the same work itself.
     */
    private Handler loadFinishHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            AppContent.getInstance().volumeSettings.setListLoading(false);
            loadMoreEnabled = true;
        }
    };

    /**
     * 更新播放模式UI
     *
     * @param isToast 是否弹出提示
     */
    private void showPlayMode(boolean isToast) {
        // Both branches pick the icon for modes 0 (list loop), 1 (single) and 2 (random); only the
        // toast differs. Any other mode value leaves the icon unchanged.
        if (isToast) {
            switch (player.getPlayMode()) {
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
                default:
                    return;
            }
        } else {
            switch (player.getPlayMode()) {
                case 0:
                    playModeButton.setImageResource(R.mipmap.music_loop);
                    break;
                case 1:
                    playModeButton.setImageResource(R.mipmap.music_single);
                    break;
                case 2:
                    playModeButton.setImageResource(R.mipmap.music_random);
                    break;
                default:
                    return;
            }
        }
    }

    /**
     * Asks the device for the page after the songs already loaded, passing start+1 and start+6.
     * With 10 songs loaded, that sends (11, 16).
     */
    private void requestSongs(int start) {
        playerController.setMusicList(start + 1, start + 6);
    }

    /**
     * Rebuilds the list from the first page when it looks incomplete: more than 10 songs exist but
     * fewer than 10 are loaded, or fewer than 10 exist and none are loaded. At first call
     * songCount is still 0, so an empty list always triggers the (1, 11) request. A count of
     * exactly 10 matches neither case.
     */
    private void clearSongListIfNeeded() {
        if (songCount > 10 && player.getUsbMusicList().size() < 10 || songCount < 10 && player.getUsbMusicList().size() <= 0) {
            player.getUsbMusicList().clear();
            playerController.setMusicList(1, 11);
        }
    }

    /**
     * Only acts when the shared state says playback is off. It zeroes the bar, the counter flag
     * and the start time, and shows the pause icon.
     */
    private void resetPlayUi() {
        if (!AppContent.getInstance().volumeSettings.isPlaying()) {
            progressBar.setProgress(0);
            playState = 0;
            playButton.setImageResource(R.mipmap.music_pause);
            startTimeView.setText(TimeFormatter.format(0));
        }
    }

    /**
     * Registers the receiver and attaches the controller before any command is sent, and builds
     * the list last. If the controller is null, it returns before the playlist is set up at all.
     */
    private void initViews() {
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.registerReceiver(musicInfoReceiver, buildIntentFilter());
        playerController = BtManager.getInstance().attach(new MusicController());
        player = AppContent.getInstance().volumeSettings;
        titleView =  (TextView) findViewById(R.id.music_title);
        titleView.setText(R.string.u_music_view_title);
        progressBar = (SeekBar) findViewById(R.id.music_progress);
        progressBar.setEnabled(false);
        startTimeView = (TextView) findViewById(R.id.play_starttime);
        endTimeView = (TextView) findViewById(R.id.play_endtime);
        playlistView = (PullLoadMoreRecyclerView) findViewById(R.id.music_playlist);
        playModeButton = (ImageView) findViewById(R.id.music_playmode);
        prevButton = (ImageView) findViewById(R.id.music_pre);
        playButton = (ImageView) findViewById(R.id.music_play);
        nextButton = (ImageView) findViewById(R.id.music_next);
        soundButton = (ImageView) findViewById(R.id.sound_btn);
        songNameView = (TextView) findViewById(R.id.show_songe_top);
        homeMenuButton = (ImageView) findViewById(R.id.home_menu);
        homeMenuIcon = homeMenuButton;
        homeMenuButton.setOnClickListener(menuClickListener);
        eqMenuButton = (ImageView) findViewById(R.id.eq_menu);
        eqMenuButton.setOnClickListener(menuClickListener);
        eqMenuIcon = eqMenuButton;
        lampMenuButton = (ImageView) findViewById(R.id.lamp_menu);
        lampMenuButton.setOnClickListener(menuClickListener);
        lampMenuIcon = lampMenuButton;
        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        soundButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        playModeButton.setOnClickListener(this);
        // When connected and workMode is not 1, the device is switched to USB mode (setUsbMode
        // sends work mode 1). Otherwise only its current mode is queried.
        if (AppContent.getInstance().volumeSettings.isConnected()) {
            if (playerController == null) return;
            if (AppContent.getInstance().volumeSettings.workMode != 1) {
                playerController.setUsbMode();
            } else {
                playerController.queryModeInfo();
            }
        } else {
            if (playerController == null) return;
            playerController.queryModeInfo();
        }
        setupPlaylist();
        clearSongListIfNeeded();
    }

    /**
     * Actions the receiver is subscribed to; onReceive reacts only to DEVICE_MUSIC_NAME.
     */
    private IntentFilter buildIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("MUSICFRAGMENT_MUSIC_NAME");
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
        filter.addAction("com.cyleto.rc.BLUETOOTHDISCONNECTION");
        return filter;
    }

    private void scrollToPlayingSong() {
        // Only moves the highlight when the device is the playback source.
        if (player.isDevicePlayback()) {
            // playingIndex is a 0-based list row, while player.getPlayIndex() is the device's
            // 1-based number, hence the -1. Device song 5 is row 4.
            if (playingIndex == -1 || playingIndex > player.getUsbMusicList().size()) {
                if (player.getPlayIndex() != -1) {
                    playlistAdapter.notifyItemChanged(player.getPlayIndex() - 1);
                    playlistView.scrollToPosition(player.getPlayIndex() - 1);
                    playingIndex = player.getPlayIndex() - 1;
                } else {
                    playlistView.scrollToPosition(0);
                }
            } else {
                // Redraws the old row first so it loses the highlight, then moves playingIndex and
                // redraws the new row in the selected colour.
                playlistAdapter.notifyItemChanged(playingIndex);
                playingIndex = player.getPlayIndex() - 1;
                playlistAdapter.notifyItemChanged(playingIndex);
                playlistView.scrollToPosition(player.getPlayIndex() - 1);
            }
        }
    }

    /**
     * The adapter holds the shared AppState list itself, so songs appended there show up once
     * UP_DEV_MUSIC_LIST notifies an insertion.
     */
    private void setupPlaylist() {
        playlistView = (PullLoadMoreRecyclerView) findViewById(R.id.music_playlist);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLinearLayout();
        playlistView.setHasFixedSize(true);
        playlistView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        playlistAdapter = new BaseRecyclerAdapter(this, R.layout.othermusic_list_item, (ArrayList<String>) player.getUsbMusicList()) {

            @Override
            public void convert(ItemViewHolder holder, final Object item, final int position) {
                holder.setText(R.id.tf_songName, player.getUsbMusicList().get(position).toString());
                holder.setTextColor(R.id.tf_songName, playingIndex == position
                        ? getResources().getColor(R.color.select_play_item)
                        : getResources().getColor(R.color.item_color));
                holder.setClickListener(R.id.tf_songName, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Redraws both the tapped row and the previously highlighted row. The new
                        // highlight itself only appears after the next progress report runs
                        // scrollToPlayingSong.
                        playlistAdapter.notifyItemChanged(position);
                        playlistAdapter.notifyItemChanged(playingIndex);
                        // Tapping the song the device is already on toggles play or pause with key
                        // 1 instead of restarting it. If it was playing, the pause icon is set and
                        // the method returns early.
                        if (player.getPlayIndex() - 1 == position) {
                            //当前播放歌曲
                            if (playState == 1) {
                                playerController.pressKey1();
                                playButton.setImageResource(R.mipmap.music_pause);
                                return;
                            } else {
                                playerController.pressKey1();
                            }
                        } else {
                            //播放选中歌曲
                            playerController.playMusicId(position + 1);
                        }
                        // Shows the playing icon optimistically; the next
                        // DEV_CURR_ISPLAY_USB_MUSIC event sets the icon again from the real state.
                        playButton.setImageResource(R.mipmap.music_play);
                    }
                });
            }
        };
        playlistView.setAdapter(playlistAdapter);
        playlistView.setPullRefreshEnable(false);
        playlistView.setOnPullLoadMoreListener(new PullLoadMoreRecyclerView.PullLoadMoreListener() {

            @Override
            public void onRefresh() {

            }

            @Override
            public void onLoadMore() {
                if (loadMoreEnabled) {
                    loadMoreSongs();
                    loadFinishHandler.sendEmptyMessageDelayed(1, 5000);
                    loadMoreEnabled = false;
                }
                // Hides the pull-to-load indicator after one second even when the request was
                // skipped, so the spinner never waits on the device.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        playlistView.setPullLoadMoreCompleted();
                    }
                }, 1000);
            }
        });
    }

    /**
     * The current list size is both the count already loaded and the 0-based index where the next
     * page begins.
     */
    private void loadMoreSongs() {
        int start = player.getUsbMusicList().size();
        requestSongs(start);
    }

    @Override
    public void onClick(View v) {
        // Transport buttons map to device keys: 4 is previous, 1 is play/pause and 5 is next. Each
        // checks first that a controller was attached.
        switch (v.getId()) {
            case R.id.music_pre:
                if (playerController == null) return;
                playerController.pressKey4();
                break;
            case R.id.music_play:
                if (playerController == null) return;
                playerController.pressKey1();
                break;
            case R.id.music_next:
                if (playerController == null) return;
                playerController.pressKey5();
                break;
            case R.id.sound_btn:
                // Builds a new popup on every tap. The stored seek bar lets volume events from the
                // device move the slider while the popup exists.
                volumeHelper = new VolumePopup(getWindowManager(), this, player, soundButton.getLeft(), Gravity.BOTTOM);
                volumePopupWindow = volumeHelper.getPopup();
                volumeSeekBar = volumeHelper.getVolumeSeekBar();
                break;
            case R.id.music_playmode:
                if (playerController == null) return;
                // Cycles the mode 0→1→2→0; from random (2), 2+1 = 3 wraps to 0. The local state
                // and icon change before the device is told through setRepeatMode.
                int currentMode = player.getPlayMode() + 1;
                if (currentMode > 2) {
                    currentMode = 0;
                }
                switch (currentMode) {
                    case 0:
                        playModeButton.setImageResource(R.mipmap.music_loop);
                        player.setPlayMode(currentMode);
                        AppContent.getInstance().toaster.show(R.string.list_loop, 100, Gravity.CENTER);
                        break;
                    case 1:
                        playModeButton.setImageResource(R.mipmap.music_single);
                        player.setPlayMode(currentMode);
                        AppContent.getInstance().toaster.show(R.string.single_cycle, 100, Gravity.CENTER);
                        break;
                    case 2:
                        playModeButton.setImageResource(R.mipmap.music_random);
                        player.setPlayMode(currentMode);
                        AppContent.getInstance().toaster.show(R.string.random_play, 100, Gravity.CENTER);
                        break;
                }
                playerController.setRepeatMode(currentMode);
                break;

        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews looks up views. The tick starts after initViews
        // because its first run reads progressBar.
        setContentView(R.layout.nativeplay_activity);
        returnToMain = true;
        ActivityHelper.addActivity(this);
        ActivityHelper.cleanUp();
        ActivityHelper.setCurrent(this.getClass());
        // The list is loading until a page finishes or the 5-second fallback fires.
        AppContent.getInstance().volumeSettings.setListLoading(true);
        initViews();
        handler.post(tickRunnable);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        // Undoes everything registered in onCreate: the broadcast receiver, the one-second tick
        // and the EventBus subscription. It also closes any volume popup that is still open.
        super.onDestroy();
        localBroadcastManager.unregisterReceiver(musicInfoReceiver);
        if(volumePopupWindow != null) {
            volumePopupWindow.dismiss();
        }
        handler.removeCallbacks(tickRunnable);
        EventBus.getDefault().unregister(this);
    }

    /**
     * Runs on the main thread, so every branch may touch views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, priority = 3)
    public void onMessageEvent(MessageEvent messageEvent) {
        switch (messageEvent.getAction()) {
            case "VOLUME_LEVE":
                // Skipped until the volume popup has been opened once. While the slider is being
                // moved, the auto-hide timer is restarted so the popup stays visible.
                if (volumeSeekBar != null) {
                    volumeHelper.cancelAutoHide();
                    volumeSeekBar.setProgress(AppContent.getInstance().volumeSettings.getVolume());
                    volumeHelper.scheduleAutoHide();
                }
                break;
            case "MUSICPLAYREP":
                showPlayMode(true);
                break;
            case "DEV_BTN_STOP_STATE":
                resetPlayUi();
                break;
            case "UP_DEV_MUSIC_LIST":
                // Each event announces a single new row at the end of the shared list.
                playlistAdapter.notifyItemInserted(player.getUsbMusicList().size() - 1);
                break;
            case "UDISK_PULLOUT"://usb模式断开
                Intent intent = new Intent(this, MainActivity.class);
                jumpToActivity(intent);
                break;
            case "UDISK_INSERT":
                playState = 1;
                break;
            case "LOAD_FINISH": //更多歌曲获取完成
                loadFinishHandler.removeMessages(1);
                AppContent.getInstance().volumeSettings.setListLoading(false);
                loadMoreEnabled = true;
                break;
            case "DEV_MUTE_EVE_MSG":
                if (soundButton == null) return;
                if (!AppContent.getInstance().volumeSettings.isMuted()) {
                    soundButton.setImageResource(R.mipmap.sound);
                } else {
                    soundButton.setImageResource(R.mipmap.sounddialog_mute);
                }
                break;
            case "DEV_CURR_PLAY_USB_MUSIC": //当前播放歌曲进度等信息
                // getData must hold a PlayProgress for this message, or the cast throws.
                PlayProgress playProgress = (PlayProgress) messageEvent.getData();
                // Sets the max before the time views change so the tick's bound check uses the new
                // total. Resyncing currentSecond here corrects any drift from the local tick.
                progressBar.setMax(playProgress.getTotalTime());
                startTimeView.setText(TimeFormatter.format(playProgress.getCurrentTime()));
                endTimeView.setText(TimeFormatter.format(playProgress.getTotalTime()));
                currentSecond = playProgress.getCurrentTime();
                player.setPlayIndex(playProgress.getPlayIndex());
                songCount = playProgress.getSongCount();
                scrollToPlayingSong();
                break;
            case "DEV_CURR_ISPLAY_USB_MUSIC": //当前播放歌曲暂停播放状态
                // Only a value of 1 sets the shared playing flag. Any other value leaves that flag
                // as it was, and resetPlayUi runs only while the flag is still false.
                playState = messageEvent.getValue();
                if (playState == 1) {
                    AppContent.getInstance().volumeSettings.setPlaying(true);
                    playButton.setImageResource(R.mipmap.music_play);
                } else {
                    playButton.setImageResource(R.mipmap.music_pause);
                }
                if (AppContent.getInstance().volumeSettings.isPlaying()) break;
                resetPlayUi();
                break;
            case "com.cyleto.rc.BLUETOOTHDISCONNECTION":
                // The event's data is unboxed to a boolean, and only a disconnect (false) leaves
                // for MainActivity.
                boolean connected = (boolean) messageEvent.getData();
                if (!connected) {
                    Intent disconnectIntent = new Intent(this, MainActivity.class);
                    jumpToActivity(disconnectIntent);
                }
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    protected void onResume() {
        // Refreshes the play-mode and mute icons on every return to the screen, without showing a
        // toast, since those settings may have changed while it was hidden.
        super.onResume();
        showPlayMode(false);
        if (!AppContent.getInstance().volumeSettings.isMuted()) {
            soundButton.setImageResource(R.mipmap.sound);
        } else {
            soundButton.setImageResource(R.mipmap.sounddialog_mute);
        }
    }
}
