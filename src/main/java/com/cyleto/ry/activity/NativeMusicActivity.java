/*
 * The local music player screen, a view over the MusicServic singleton, which owns the playlist,
 * current index and playback. A Handler polls the service every 100 ms to move the progress bar
 * and time labels. Taps on buttons or list rows act on the service, then update the play icon and
 * call notifySongChanged and refreshPlaylistSelection. playingIndex decides which row is drawn
 * highlighted. EventBus messages from other parts of the app keep the icon, list, volume popup,
 * mute icon and song title in step. The service must be initialised in onCreate before initViews,
 * because initViews and the adapter read its state and playlist.
 */
package com.cyleto.ry.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyleto.library.BtManager;
import com.cyleto.library.controller.MusicController;
import com.cyleto.ry.R;
import com.cyleto.ry.adapter.BaseRecyclerAdapter;
import com.cyleto.ry.adapter.ItemViewHolder;
import com.cyleto.ry.base.AppContent;
import com.cyleto.ry.base.BaseActivity;
import com.cyleto.ry.model.MusicInfo;
import com.cyleto.ry.event.MessageEvent;
import com.cyleto.ry.util.ActivityHelper;
import android.support.v7.widget.DividerItemDecoration;
import com.cyleto.ry.util.TimeFormatter;
import com.cyleto.ry.lamp.AppState;
import com.cyleto.ry.pullloadmore.PullLoadMoreRecyclerView;
import com.cyleto.ry.service.MusicServic;
import com.cyleto.ry.ui.VolumePopup;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NativeMusicActivity extends BaseActivity implements SeekBar.OnSeekBarChangeListener ,View.OnClickListener{
    private ImageView homeMenuButton, eqMenuButton, lampMenuButton;
    private SeekBar progressSeekBar;
    private SeekBar volumeSeekBar;
    /**
     * playModeIndex cycles 0 (list loop), 1 (single cycle), 2 (random) and is saved as
     * "musicplaymode"; playingIndex is the highlighted row, -1 for none.
     */
    private int playModeIndex = 0, seekProgress = 0, playingIndex = -1;
    private AppState appState;
    private TextView songTitleText, startTimeText, endTimeText;
    private ImageView prevButton, playButton, nextButton, playModeButton, soundButton;
    private PopupWindow volumePopupWindow;
    private VolumePopup volumeDialog;
    private PullLoadMoreRecyclerView playlistView;
    private RecyclerView.LayoutManager layoutManager;
    private BaseRecyclerAdapter songAdapter;
    private Handler progressHandler = new Handler();

    /**
     * Reschedules itself every 100 ms even when paused, but updates only while playing.
     * onProgressChanged removes it during a drag, onStopTrackingTouch reposts it, and onDestroy
     * removes it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (MusicServic.getInstance().isPlaying()) {
                progressSeekBar.setMax(MusicServic.getInstance().getDuration());
                progressSeekBar.setProgress(MusicServic.getInstance().getCurrentPosition());
                startTimeText.setText(TimeFormatter.formatTime(MusicServic.getInstance().getCurrentPosition()));
                endTimeText.setText(TimeFormatter.formatTime(MusicServic.getInstance().getDuration()));
            }
            progressHandler.postDelayed(this, 100);
        }
    };

    /**
     * 初始化
     */
    private void initViews() {
        // The shared settings object, later handed to each VolumePopup.
        appState = AppContent.getInstance().volumeSettings;
        startTimeText = (TextView) findViewById(R.id.play_starttime);
        endTimeText = (TextView) findViewById(R.id.play_endtime);
        prevButton = (ImageView) findViewById(R.id.music_pre);
        nextButton = (ImageView) findViewById(R.id.music_next);
        soundButton = (ImageView) findViewById(R.id.sound_btn);
        playButton = (ImageView) findViewById(R.id.music_play);
        playModeButton = (ImageView) findViewById(R.id.music_playmode);
        progressSeekBar = (SeekBar) findViewById(R.id.music_progress);
        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        soundButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        playModeButton.setOnClickListener(this);
        progressSeekBar.setOnSeekBarChangeListener(this);
        homeMenuButton = (ImageView) findViewById(R.id.home_menu);
        homeMenuButton.setOnClickListener(menuClickListener);
        eqMenuButton = (ImageView) findViewById(R.id.eq_menu);
        eqMenuButton.setOnClickListener(menuClickListener);
        lampMenuButton = (ImageView) findViewById(R.id.lamp_menu);
        lampMenuButton.setOnClickListener(menuClickListener);
        // Puts the speaker in Bluetooth music mode (work mode 0), whatever the current mode.
        BtManager.getInstance().attach(new MusicController()).setBtMode();
        // The list must be built before the block below, because refreshPlaylistSelection uses
        // songAdapter and playlistView.
        initPlaylist();
        if (MusicServic.getInstance().isPlaying()) {
            MusicServic.getInstance().notifySongChanged();
            refreshPlaylistSelection();
        }
        // The title view is only looked up here, and its text later comes from "UP_SONGE_FOR_PLAY"
        // events.
        songTitleText = (TextView) findViewById(R.id.show_songe_top);
        songTitleText.setOnClickListener(this);
    }

    /**
     * Syncs the button with the service state. On this screen music_play is the image for playing
     * and music_pause for paused. When paused, notifySongChanged is called only if a current index
     * exists.
     */
    private void syncPlayButton() {
        if (MusicServic.getInstance().isPlaying()) {
            playButton.setImageResource(R.mipmap.music_play);
            MusicServic.getInstance().notifySongChanged();
        } else {
            playButton.setImageResource(R.mipmap.music_pause);
            if (MusicServic.getInstance().getCurrentIndex() != -1) {
                MusicServic.getInstance().notifySongChanged();
            }
        }
        refreshPlaylistSelection();
    }

    /**
     * Copies the service's current index into playingIndex, redraws the rows for the previous and
     * current songs, and scrolls to the current one. With no previous index, a current index of -1
     * falls back to row 0 for scrolling and redrawing. For example, previous 2 and current 5
     * redraw rows 2 and 5 and scroll to 5.
     */
    private void refreshPlaylistSelection() {
        if (MusicServic.getInstance().getPreviousIndex() != -1) {
            playingIndex = MusicServic.getInstance().getCurrentIndex();
            songAdapter.notifyItemChanged(MusicServic.getInstance().getPreviousIndex());
            songAdapter.notifyItemChanged(MusicServic.getInstance().getCurrentIndex());
            playlistView.scrollToPosition(MusicServic.getInstance().getCurrentIndex());
        } else {
            playingIndex = MusicServic.getInstance().getCurrentIndex();
            songAdapter.notifyItemChanged(MusicServic.getInstance().getCurrentIndex());
            playlistView.scrollToPosition(MusicServic.getInstance().getCurrentIndex() == -1 ? 0 : MusicServic.getInstance().getCurrentIndex());
            songAdapter.notifyItemChanged(MusicServic.getInstance().getCurrentIndex() == -1 ? 0 : MusicServic.getInstance().getCurrentIndex());
        }
    }


    /**
     * 初始化列表
     */
    private void initPlaylist() {
        playlistView = (PullLoadMoreRecyclerView) findViewById(R.id.music_playlist);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setHasFixedSize(true);
        playlistView.setLinearLayout();
        playlistView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
        // Rows are bound from the list that getPlayList returns, so row positions match the
        // service's song indexes.
        songAdapter = new BaseRecyclerAdapter<MusicInfo>(NativeMusicActivity.this, R.layout.othermusic_list_item, (ArrayList) MusicServic.getInstance().getPlayList()) {
            @Override
            public void convert(final ItemViewHolder holder, final MusicInfo musicInfo, final int position) {
                holder.setText(R.id.tf_songName, musicInfo.getName());
                // Only the row equal to playingIndex gets the select_play_item colour; every other
                // row uses item_color.
                holder.setTextColor(R.id.tf_songName, playingIndex == position ? getResources().getColor(R.color.select_play_item) : getResources().getColor(R.color.item_color));
                holder.setClickListener(R.id.tf_songName, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // notifyItemChanged only schedules a rebind, so both rows redraw after
                        // playingIndex is updated: the old row loses its highlight and the tapped
                        // one gains it.
                        songAdapter.notifyItemChanged(position);
                        songAdapter.notifyItemChanged(playingIndex);
                        playingIndex = position;
                        // Tapping the current song toggles pause/resume, and the icon shows the
                        // state it has just switched to.
                        if (MusicServic.getInstance().getCurrentIndex() == position) {
                            if (MusicServic.getInstance().isPlaying()) {
                                MusicServic.getInstance().togglePlayPause();
                                playButton.setImageResource(R.mipmap.music_pause);
                            } else {
                                MusicServic.getInstance().togglePlayPause();
                                playButton.setImageResource(R.mipmap.music_play);
                            }
                        } else {
                            // A different song becomes the current index and starts from its path;
                            // the native-playing flag and the icon follow whether it actually
                            // started.
                            MusicServic.getInstance().setCurrentIndex(position);
                            MusicServic.getInstance().playSong((MusicServic.getInstance().getPlayList().get(position)).getPath());
                            AppContent.getInstance().volumeSettings.setNativePlaying(MusicServic.getInstance().isPlaying());
                            playButton.setImageResource(MusicServic.getInstance().isPlaying() ? R.mipmap.music_play : R.mipmap.music_pause);
                        }
                        MusicServic.getInstance().notifySongChanged();
                    }
                });
            }
        };
        playlistView.setAdapter(songAdapter);
        playlistView.setPullRefreshEnable(false);
        playlistView.setPushRefreshEnable(false);
        playlistView.setOnPullLoadMoreListener(new PullLoadMoreRecyclerView.PullLoadMoreListener() {
            @Override
            public void onRefresh() {

            }

            @Override
            public void onLoadMore() {

            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sound_btn:
                // Each tap builds a new popup placed at the sound button's left edge. Its window
                // and seek bar are kept for "VOLUME_LEVE" updates and for dismissal in onDestroy.
                volumeDialog = new VolumePopup(NativeMusicActivity.this.getWindowManager(),
                        NativeMusicActivity.this, appState, soundButton.getLeft(), Gravity.BOTTOM);
                volumePopupWindow = volumeDialog.getPopup();
                volumeSeekBar = volumeDialog.getVolumeSeekBar();
                break;
            case R.id.music_pre:
                // Previous, play and next show a toast and do nothing on an empty playlist, so no
                // index into it is used.
                if (MusicServic.getInstance().getPlayList().size() <= 0) {
                    AppContent.getInstance().toaster.show(R.string.nomusictoast, 100, Gravity.CENTER);
                    return;
                }
                MusicServic.getInstance().playPrevious();
                playButton.setImageResource(MusicServic.getInstance().isPlaying() ? R.mipmap.music_play : R.mipmap.music_pause);
                MusicServic.getInstance().notifySongChanged();
                refreshPlaylistSelection();
                break;
            case R.id.music_play:
                if (MusicServic.getInstance().getPlayList().size() <= 0) {
                    AppContent.getInstance().toaster.show(R.string.nomusictoast, 100, Gravity.CENTER);
                    return;
                }
                // Three cases: playing pauses; paused with native playing set resumes; otherwise a
                // song is chosen and started from scratch.
                if (MusicServic.getInstance().isPlaying()) {
                    MusicServic.getInstance().togglePlayPause();
                    playButton.setImageResource(R.mipmap.music_pause);
                    refreshPlaylistSelection();
                } else {
                    if (AppContent.getInstance().volumeSettings.isNativePlaying()) {
                        MusicServic.getInstance().togglePlayPause();
                        playButton.setImageResource(R.mipmap.music_play);
                        MusicServic.getInstance().notifySongChanged();
                        refreshPlaylistSelection();

                    } else {
                        // A fresh start picks the index as follows. If there is no current index
                        // and no saved "lastPlayitem", or the saved one is past the end of the list
                        // (songs were removed since), row 0 is played. If there is no current
                        // index, the saved one is used. Otherwise the current one is used.
                        // For example, lastPlayitem 3 and current -1 plays row 3.
                        if ((AppContent.getInstance().getIntPref("lastPlayitem", -1) == -1 || AppContent.getInstance().getIntPref("lastPlayitem", -1) >= MusicServic.getInstance().getPlayList().size()) && MusicServic.getInstance().getCurrentIndex() == -1) {
                            MusicServic.getInstance().setCurrentIndex(0);
                            MusicServic.getInstance().playSong((MusicServic.getInstance().getPlayList().get(0)).getPath());
                        } else {
                            if (MusicServic.getInstance().getCurrentIndex() == -1) {
                                MusicServic.getInstance().setCurrentIndex(AppContent.getInstance().getIntPref("lastPlayitem", -1));
                                MusicServic.getInstance().playSong((MusicServic.getInstance().getPlayList().get(AppContent.getInstance().getIntPref("lastPlayitem", -1))).getPath());
                            } else {
                                MusicServic.getInstance().setCurrentIndex(MusicServic.getInstance().getCurrentIndex());
                                MusicServic.getInstance().playSong((MusicServic.getInstance().getPlayList().get(MusicServic.getInstance().getCurrentIndex())).getPath());
                            }
                        }
                        // Set after starting, so the next tap takes the pause/resume branch above once the
                        // song has started; a song that failed to start is tried again.
                        AppContent.getInstance().volumeSettings.setNativePlaying(MusicServic.getInstance().isPlaying());
                        playButton.setImageResource(MusicServic.getInstance().isPlaying() ? R.mipmap.music_play : R.mipmap.music_pause);
                        MusicServic.getInstance().notifySongChanged();
                        refreshPlaylistSelection();
                    }
                }
                break;
            case R.id.music_playmode:
                // Advances the mode and wraps 2 back to 0, so taps go 0→1→2→0.
                playModeIndex++;
                if (playModeIndex > 2) {
                    playModeIndex = 0;
                }
                switch (playModeIndex) {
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
                        break;
                }
                // Saved so that onResume restores the same mode and icon.
                AppContent.getInstance().putPref("musicplaymode", playModeIndex);

                break;
            case R.id.music_next:
                if (MusicServic.getInstance().getPlayList().size() <= 0) {
                    AppContent.getInstance().toaster.show(R.string.nomusictoast, 100, Gravity.CENTER);
                    return;
                }
                MusicServic.getInstance().playNext(true);
                playButton.setImageResource(MusicServic.getInstance().isPlaying() ? R.mipmap.music_play : R.mipmap.music_pause);
                MusicServic.getInstance().notifySongChanged();
                refreshPlaylistSelection();
                break;
            // Tapping the title has no action.
            case R.id.show_songe_top:

                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nativeplay_activity);
        // returnToMain and the ActivityHelper calls are handled by the base class and helper,
        // which track this screen as the current one.
        returnToMain = true;
        ActivityHelper.addActivity(this);
        ActivityHelper.cleanUp();
        ActivityHelper.setCurrent(this.getClass());
        // Must run before initViews, which reads isPlaying, the playlist and the indexes from the
        // service.
        MusicServic.getInstance().init(NativeMusicActivity.this);
        initViews();
        if (MusicServic.getInstance() != null) {
            playingIndex = MusicServic.getInstance().getCurrentIndex();
        }
        // Starts the progress polling, which runs until onDestroy.
        progressHandler.post(progressUpdater);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        if (volumePopupWindow != null) {
            volumePopupWindow.dismiss();
        }
        progressHandler.removeCallbacks(progressUpdater);
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags by the user seek; the updater's own setProgress calls come with fromUser
        // false and are ignored. Polling is stopped so it does not pull the thumb back, and every
        // change during a drag seeks again.
        if (fromUser) {
            seekProgress = progress;
            progressHandler.removeCallbacks(progressUpdater);
            startTimeText.setText(TimeFormatter.formatTime(progress));
            MusicServic.getInstance().seekTo(seekProgress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Polling resumes when the drag ends. A paused player whose end time is not "00:00" is
        // resumed from the new spot; otherwise the bar snaps back to 0.
        progressHandler.post(progressUpdater);
        if (!MusicServic.getInstance().isPlaying()) {
            if (!endTimeText.getText().equals("00:00")) {
                MusicServic.getInstance().togglePlayPause();
                playButton.setImageResource(R.mipmap.music_play);
            } else {
                progressSeekBar.setProgress(0);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restores the saved mode; a stored value outside 0–2 leaves the icon unchanged.
        playModeIndex = AppContent.getInstance().getIntPref("musicplaymode", 0);
        switch (playModeIndex) {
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
        // Playback may have changed while the screen was hidden, so the icon and the highlighted
        // row are synced again.
        syncPlayButton();
        soundButton.setImageResource(AppContent.getInstance().volumeSettings.isMuted() ? R.mipmap.sounddialog_mute : R.mipmap.sound);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(MessageEvent messageEvent) {
        switch (messageEvent.getAction()) {
            // Play-state report: with a non-empty list, playing marks native playing and shows the
            // playing icon; otherwise the paused icon is shown.
            case "NAV_PLAY_BTN_STATE":
                if (MusicServic.getInstance().getPlayList().size() <= 0) {
                    return;
                }
                if (MusicServic.getInstance().isPlaying()) {
                    AppContent.getInstance().volumeSettings.setNativePlaying(true);
                    playButton.setImageResource(R.mipmap.music_play);
                    MusicServic.getInstance().notifySongChanged();
                } else {
                    playButton.setImageResource(R.mipmap.music_pause);
                }
                refreshPlaylistSelection();
                break;
            // Playback started elsewhere, so native playing is set to true without checking the
            // service.
            case "NAV_PLAY_STATE":
                MusicServic.getInstance().notifySongChanged();
                AppContent.getInstance().volumeSettings.setNativePlaying(true);
                playButton.setImageResource(R.mipmap.music_play);
                MusicServic.getInstance().notifySongChanged();
                refreshPlaylistSelection();
                break;
            case "VOLUME_LEVE":
                // Does nothing until the popup has been opened once. The auto-hide timer is
                // cancelled and restarted so the popup stays up while the volume changes.
                if (volumeSeekBar != null) {
                    volumeDialog.cancelAutoHide();
                    volumeSeekBar.setProgress(AppContent.getInstance().volumeSettings.getVolume());
                    volumeDialog.scheduleAutoHide();
                }
                break;
            case "DEV_MUTE_EVE_MSG":
                // Guards against events that arrive before initViews has assigned the button.
                if (soundButton == null) {
                    return;
                }
                soundButton.setImageResource(AppContent.getInstance().volumeSettings.isMuted() ? R.mipmap.sounddialog_mute : R.mipmap.sound);
                break;
            case "DEV_BTN_PLAY_BTN":
                syncPlayButton();
                break;
            case "UP_SONGE_FOR_PLAY":
                // The event data is expected to be the song title as a String.
                songTitleText.setText((String) messageEvent.getData());
                break;
            // Previous/next done outside this screen, so the highlighted row follows the new
            // current song.
            case "LOCAL_MUSIC_FRONT":
            case "LOCAL_MUSIC_NEXT":
                refreshPlaylistSelection();
                MusicServic.getInstance().notifySongChanged();
                break;
        }
    }
}
