/*
 * Shows a volume slider in a popup over the given activity and hides it after five seconds without
 * interaction. Slider moves made by the user are sent to the Bluetooth connection manager and
 * stored in the passed AppState. Message 1 on hideHandler is the only dismiss signal: touching the
 * slider removes it and releasing it queues it again. cancelAutoHide and scheduleAutoHide do the
 * same for callers.
 */
package com.cyleto.ry.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.SeekBar;

import com.cyleto.library.BtManager;
import com.cyleto.ry.R;
import com.cyleto.ry.base.AppContent;
import com.cyleto.ry.lamp.AppState;

public class VolumePopup {
	private SeekBar volumeSeekBar;
	PopupWindow popup;
	/**
	 * Created without a looper argument, so it uses the looper of the thread that builds the
	 * popup; construct this class on the main thread.
	 */
	private Handler hideHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(popup != null && popup.isShowing()) {
				popup.dismiss();
			}
		}
	};
	/**
	 * 音量显示弹窗
	 * @param windowManager 用于获取屏幕宽度的WindowManager
	 * @param context 上下文
	 * @param appState 音量条读取和写入的音量状态
	 * @param marginH 音量条显示位置的参考高度
	 * @param gravity 音量条相对窗口显示位置
     */
	public VolumePopup(WindowManager windowManager, Context context, final AppState appState, int marginH, int gravity){
		// The layout variant is chosen from the app-wide volumeSettings mute flag, not from the
		// appState argument.
		ViewGroup menuView = (ViewGroup) LayoutInflater.from(context).inflate(!AppContent.getInstance().volumeSettings.isMuted() ? R.layout.volumset_layout : R.layout.volumset_mute_layout, null);
		if (menuView == null)
			return;
		volumeSeekBar = (SeekBar) menuView.findViewById(R.id.volume_seekbar);
		// The range is 0 to 100, so the volume read from appState is expected to fall in that
		// range. The value sent to the device is the slider progress unchanged.
		volumeSeekBar.setMax(100);
		volumeSeekBar.setProgress(appState.getVolume());
		volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Ignores programmatic setProgress calls such as the one above, so opening the
				// popup sends nothing to the device.
				if (fromUser) {
					if (appState != null) {
						BtManager.getInstance().getConnectionManager().setVolumeLevel(progress);
						appState.setVolume(progress);
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				hideHandler.removeMessages(1);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				hideHandler.sendEmptyMessageDelayed(1, 5000);
			}
		});
		final int windowWidth = windowManager.getDefaultDisplay().getWidth();
		// Example: a screen 1080 px wide with marginH 200 gives a popup 864 px wide, shown 120 px
		// from the gravity position.
		int yOffset = (int) (marginH * 0.6f);
		int popupWidth = (int) (windowWidth * 0.8);
		menuView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		popup = new PopupWindow(context);
		popup.setWidth(popupWidth);
		popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popup.setContentView(menuView);
		popup.setTouchable(true);
		popup.setOutsideTouchable(true);
		popup.setFocusable(true);
		// context is cast to Activity, so it must be one. gravity is combined with CENTER to pick
		// where the popup is placed.
		popup.showAtLocation(((Activity) context).getWindow().getDecorView(), Gravity.CENTER | gravity, 0, yOffset);
		hideHandler.sendEmptyMessageDelayed(1, 5000);
	}

	public SeekBar getVolumeSeekBar() {
		return volumeSeekBar;
	}

	public PopupWindow getPopup() {
		return popup;
	}

	/**
	 * 取消popup音量条自动消失功能
	 */
	public void cancelAutoHide(){
		hideHandler.removeMessages(1);
	}

	/**
	 * 启动popup自动消失功能
	 */
	public void scheduleAutoHide(){
		// Pending messages are not removed first, so after repeated calls the earliest one
		// dismisses the popup. Dismissing twice has no effect, because the handler checks
		// isShowing.
		hideHandler.sendEmptyMessageDelayed(1, 5000);

	}
}
