/*
 * Plays local music files through one MediaPlayer and gives bound clients play, pause, seek and
 * track navigation. init loads the track list through MusicLoader and must run before navigation,
 * which indexes that list by currentIndex. playNext picks the next index by the "musicplaymode"
 * preference: 0 plays in order, 1 repeats unless the user skips, and 2 picks at random. Navigation
 * and play-state changes are announced by broadcast and EventBus. The service pauses during calls
 * and resumes after them, pauses when A2DP audio disconnects, and stops on the Bluetooth service's
 * disconnection broadcast.
 */
package com.cyleto.ry.service;

import android.app.Service;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.cyleto.ry.base.AppContent;
import com.cyleto.ry.event.MessageEvent;
import com.cyleto.ry.model.MusicInfo;
import com.cyleto.ry.util.MusicLoader;

import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;

public class MusicServic extends Service {
	/**
	 * Static handle filled through setInstance, not by the service itself.
	 */
	private static MusicServic sInstance;
	private final IBinder binder = new LocalBinder();
	private List<MusicInfo> playList;
	/**
	 * init assigns the same loaded list to both this field and playList.
	 */
	private List<MusicInfo> shuffledList;
	private int currentIndex = -1;
	/**
	 * Returned by getCurrentPosition while not playing. seekTo and each pause keep it current.
	 */
	private int lastPosition = 0;
	private MediaPlayer mediaPlayer = null;
	private Context context;
	/**
	 * Holds the index from before the last next or previous move.
	 */
	private int previousIndex = -1;
	/**
	 * True while playback is held because of a call, and only then does IDLE resume it.
	 */
	private boolean pausedByCall = false;
	private PhoneStateListener phoneStateListener;
	private BroadcastReceiver bluetoothReceiver;

	public static MusicServic getInstance() {
		return sInstance;
	}

	public static void setInstance(MusicServic instance) {
		MusicServic.sInstance = instance;
	}

	public class LocalBinder extends Binder {
		public MusicServic getService() {
			return MusicServic.this;
		}
	}

	// 发送播放状态广播
	private void broadcastPlayState(boolean isPlaying) {
		// Sends both a broadcast carrying the "isplay" flag and an EventBus post, so receivers and
		// subscribers alike can refresh.
		Intent intent = new Intent("com.cyleto.rc.NATIVEPLAY_STATE");
		intent.putExtra("isplay", isPlaying);
		sendBroadcast(intent);
		EventBus.getDefault().post(new MessageEvent("NAV_PLAY_BTN_STATE"));
	}

	public void seekTo(int position) {
		mediaPlayer.seekTo(position);
		lastPosition = position;
	}

	public void init(Context mContext) {
		context = mContext;
		// Must run before playNext, playPrevious or notifySongChanged, which all read playList.
		shuffledList = MusicLoader.load(mContext);
		playList = shuffledList;
	}

	/**
	 * The playing state is broadcast before preparing. Any exception from reset through start is
	 * printed, the native session ended and the state broadcast again as not playing.
	 */
	public void playSong(String path) {
		broadcastPlayState(true);
		try {
			// reset returns the player to idle so a new data source can be set, whatever state the
			// last song left it in.
			mediaPlayer.reset(); // 重置 MediaPlayer
			mediaPlayer.setDataSource(path); // 设置文件路径
			mediaPlayer.prepare(); // 准备播放
			mediaPlayer.start(); // 开始播放
			// 当一首歌曲播放完毕后，自动切换到下一首
			mediaPlayer.setOnCompletionListener(
					new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mediaPlayer) {
							// The listener is set again for each song. Completion calls
							// playNext(false), so in repeat mode the same track restarts.
							playNext(false);
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
			AppContent.getInstance().volumeSettings.setNativePlaying(false);
			broadcastPlayState(false);
		}
	}

	public void playNext(boolean userPressed) {
		if (playList.size() <= 0) {
			return;
		}
		// Saved first so getPreviousIndex reports the track that was left.
		previousIndex = currentIndex;
		switch (AppContent.getInstance().getIntPref("musicplaymode", 0)) {
		// Example with three tracks: index 2 advances to 3, which wraps to 0.
		case 0:
			// 顺序播放逻辑
			currentIndex = (currentIndex + 1);
			if (currentIndex >= playList.size()) {
				// 到达列表末尾，返回到列表开头
				currentIndex = 0;
			}
			break;
		case 1:
			// 单曲循环逻辑，仅在用户切换时前进
			if (userPressed) {
				currentIndex = (currentIndex + 1);
			}
			if (currentIndex >= playList.size()) {
				// 到达列表末尾，返回到列表开头
				currentIndex = 0;
			}
			break;
		case 2:
			// 随机播放逻辑
			Random random = new Random();
			int nextIndex;
			do {
				nextIndex = random.nextInt(playList.size());
			} while (nextIndex == currentIndex && playList.size() > 1);
			currentIndex = nextIndex;
			break;
		// An unknown mode keeps currentIndex and replays that track.
		default:
			break;
		}
		// 播放下一首歌曲
		playSong(playList.get(currentIndex).getPath());
		sendBroadcast(new Intent("com.cyleto.rc.alubmsongname"));
		// A second broadcast with the player's real state, which is false if playSong failed.
		broadcastPlayState(mediaPlayer.isPlaying());
		EventBus.getDefault().post(new MessageEvent("LOCAL_MUSIC_NEXT"));
	}

	public void stopPlayback() {
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
			// A stopped player must be prepared again before start(), so it is prepared here and
			// the next play starts the song afresh.
			try {
				mediaPlayer.prepare();
			} catch (Exception e) {
				e.printStackTrace();
			}
			AppContent.getInstance().volumeSettings.setNativePlaying(false);
			broadcastPlayState(false);
		}

		// The index is saved even when nothing was playing.
		AppContent.getInstance().putPref("lastPlayitem", Integer.valueOf(getCurrentIndex()));
	}

	public void setCurrentIndex(int index) {
		this.currentIndex = index;
	}

	public void playPrevious() {
		if (playList.size() <= 0) {
			return;
		}
		previousIndex = currentIndex;
		// Ignores the play mode. Example with five tracks: index 0 becomes -1 and wraps to 4.
		currentIndex = currentIndex - 1;
		if (currentIndex < 0) {
			currentIndex = playList.size() - 1;
		}
		// 播放上一首歌曲
		playSong(playList.get(currentIndex).getPath());
		sendBroadcast(new Intent("com.cyleto.rc.alubmsongname"));
		broadcastPlayState(mediaPlayer.isPlaying());
		EventBus.getDefault().post(new MessageEvent("LOCAL_MUSIC_FRONT"));
	}

	public void notifySongChanged() {

		sendBroadcast(new Intent("com.cyleto.rc.alubmsongname"));
		// The song name is posted only when the index is within the list.
		if (currentIndex >= 0 && playList.size() > currentIndex) {
			EventBus.getDefault().post(new MessageEvent("UP_SONGE_FOR_PLAY", playList.get(currentIndex).getName()));
		}
	}

	public boolean isPlaying() {
		return mediaPlayer.isPlaying();
	}

	public int getDuration() {
		return mediaPlayer.getDuration();
	}

	public int getCurrentPosition() {
		if (mediaPlayer.isPlaying()) {
			return mediaPlayer.getCurrentPosition();
		} else {
			// 返回上次暂停时的播放位置
			return lastPosition;
		}
	}

	public void togglePlayPause() {
		// Pausing records the position first so getCurrentPosition keeps reporting it, and start
		// resumes from the paused point.
		boolean isPlaying = mediaPlayer.isPlaying();
		if (isPlaying) {
			// 保存当前播放位置
			lastPosition = mediaPlayer.getCurrentPosition();
			mediaPlayer.pause();
			isPlaying = false;
		} else {
			mediaPlayer.start();
			isPlaying = true;
		}
		broadcastPlayState(isPlaying);
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public List<MusicInfo> getPlayList() {
		return playList;
	}

	public int getPreviousIndex() {
		return previousIndex;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if (mediaPlayer == null) {
			mediaPlayer = new MediaPlayer();

		}

		// 来电话的封装
		phoneStateListener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				switch (state) {
				case TelephonyManager.CALL_STATE_IDLE: // 无呼叫状态下恢复音乐播放
					if (pausedByCall) {
						togglePlayPause(); // 恢复播放
						pausedByCall = false;
					}
					break;
				case TelephonyManager.CALL_STATE_RINGING: // 响铃状态下暂停音乐
					// 检查如果铃声音量为0，则不应暂停
					if (((AudioManager) getSystemService(
							Context.AUDIO_SERVICE)).getStreamVolume(
									AudioManager.STREAM_RING) > 0) {
						pausedByCall = mediaPlayer.isPlaying()
								|| pausedByCall;
						if (mediaPlayer.isPlaying()) {
							// The position is kept before pausing so getCurrentPosition still
							// reports it while paused.
							lastPosition = mediaPlayer.getCurrentPosition();
							mediaPlayer.pause();
						}
						EventBus.getDefault().post(new MessageEvent("NAV_PLAY_BTN_STATE"));
					}
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK: // 用户接听或拨打电话时暂停音乐
					pausedByCall = mediaPlayer.isPlaying()
							|| pausedByCall;
					if (mediaPlayer.isPlaying()) {
						lastPosition = mediaPlayer.getCurrentPosition();
						mediaPlayer.pause();
					}
					EventBus.getDefault().post(new MessageEvent("NAV_PLAY_BTN_STATE"));
					break;
				}
			}
		};
		TelephonyManager telephonyManager = (TelephonyManager) this
				.getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(phoneStateListener,
				PhoneStateListener.LISTEN_CALL_STATE);

		// 蓝牙链接的封装
		IntentFilter bluetoothActFilter = new IntentFilter();
		bluetoothActFilter.addAction(
				BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
		bluetoothActFilter.addAction("com.cyleto.rc.BLUETOOTHDISCONNECTION");
		bluetoothReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(
						action)) {
					int state = intent.getIntExtra(
							BluetoothProfile.EXTRA_STATE, -1);
					// Connected, connecting and disconnecting states are ignored, and only
					// DISCONNECTED pauses and saves the position.
					switch (state) {
					case BluetoothA2dp.STATE_CONNECTED:
					case BluetoothA2dp.STATE_CONNECTING:
					case BluetoothA2dp.STATE_DISCONNECTING:
						break;
					// 连接断开 蓝牙音频断开
					case BluetoothA2dp.STATE_DISCONNECTED:
						if (mediaPlayer.isPlaying()) {
							lastPosition = mediaPlayer.getCurrentPosition();
							mediaPlayer.pause();
						}
						EventBus.getDefault().post(new MessageEvent("NAV_PLAY_BTN_STATE"));
						Intent a2dpState = new Intent(
								"com.cyleto.rc.BLUETOOTHA2DPSTATE");
						sendBroadcast(a2dpState);
						break;
					}
				} else if ("com.cyleto.rc.BLUETOOTHDISCONNECTION".equals(action)) {
					// Sent by the Bluetooth services on disconnection. stopPlayback stops only a
					// playing player, as stop() throws in the idle state, and prepares it again.
					stopPlayback();
				}
			}
		};
		// 注册接收器以监听蓝牙状态
		registerReceiver(bluetoothReceiver, bluetoothActFilter);
	}

	@Override
	public void onDestroy() {
		// 在Service销毁时取消注册电话状态监听器
		TelephonyManager tm = (TelephonyManager) getSystemService(
				Context.TELEPHONY_SERVICE);
		// The call listener and receiver are removed before release, so no later call-state or
		// Bluetooth event reaches the released player.
		tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		unregisterReceiver(bluetoothReceiver);
		mediaPlayer.release();
		super.onDestroy();
	}
}
