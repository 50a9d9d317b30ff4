/*
 * Shows the live EQ screen: eight bars whose gains go to the device through the Buildwin power
 * control, plus a volume control and buttons to open the presets list or reset every band to 12.
 * The gains array comes from the shared volume settings in onResume and again on an
 * "ACTION_EQ_CHANGE" event. Bar moves update the array, and a committed move sends all eight
 * gains. EventBus events refresh the volume view and bars only between onStart and onStop.
 */
package com.cyleto.ry.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.buildwin.power.cwpower.CwBluetoothPower;
import com.cyleto.ry.R;
import com.cyleto.ry.base.AppContent;
import com.cyleto.ry.base.BaseActivity;
import com.cyleto.ry.event.MessageEvent;
import com.cyleto.ry.util.ActivityHelper;
import com.cyleto.ry.util.ToastHelper;
import com.cyleto.ry.view.EQVolumeView;
import com.cyleto.ry.view.VerticalSeekBar;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EqActivity extends BaseActivity implements
		View.OnClickListener, EQVolumeView.LevelCallback, VerticalSeekBar.SeekListener {
	/**
	 * Null until onResume loads it; the bar listeners that index into it are attached there as
	 * well.
	 */
	private int[] gains;
	private Button presetButton, saveButton, resetButton;
	private List<VerticalSeekBar> seekBars;
	private VerticalSeekBar seekBar1, seekBar2, seekBar3, seekBar4, seekBar5, seekBar6,
	seekBar7, seekBar8;
	private EQVolumeView volumeView;
	private ToastHelper toastHelper;

	private void initViews() {
		powerControl = CwBluetoothPower.getInstance();

		seekBar1 = (VerticalSeekBar) findViewById(R.id.eq_seekbar1);
		seekBar2 = (VerticalSeekBar) findViewById(R.id.eq_seekbar2);
		seekBar3 = (VerticalSeekBar) findViewById(R.id.eq_seekbar3);
		seekBar4 = (VerticalSeekBar) findViewById(R.id.eq_seekbar4);
		seekBar5 = (VerticalSeekBar) findViewById(R.id.eq_seekbar5);
		seekBar6 = (VerticalSeekBar) findViewById(R.id.eq_seekbar6);
		seekBar7 = (VerticalSeekBar) findViewById(R.id.eq_seekbar7);
		seekBar8 = (VerticalSeekBar) findViewById(R.id.eq_seekbar8);
		seekBars = new ArrayList<VerticalSeekBar>();
		seekBars.add(seekBar1);
		seekBars.add(seekBar2);
		seekBars.add(seekBar3);
		seekBars.add(seekBar4);
		seekBars.add(seekBar5);
		seekBars.add(seekBar6);
		seekBars.add(seekBar7);
		seekBars.add(seekBar8);
		saveButton = (Button) findViewById(R.id.eqsave_btn);
		saveButton.setOnClickListener(this);
		presetButton = (Button) findViewById(R.id.eqpreset_btn);
		presetButton.setOnClickListener(EqActivity.this);
		resetButton = (Button) findViewById(R.id.eqreset_btn);
		resetButton.setOnClickListener(EqActivity.this);
		toastHelper = new ToastHelper(EqActivity.this);

		homeMenuIcon = (ImageView) findViewById(R.id.home_menu);
		homeMenuIcon.setOnClickListener(menuClickListener);
		eqMenuIcon = (ImageView) findViewById(R.id.eq_menu);
		eqMenuIcon.setOnClickListener(menuClickListener);
		lampMenuIcon = (ImageView) findViewById(R.id.lamp_menu);
		lampMenuIcon.setOnClickListener(menuClickListener);
		eqMenuIcon.setImageResource(R.mipmap.eqmenu_ch);

		volumeView = (EQVolumeView) findViewById(R.id.set_vol);
		volumeView.setCallBack(EqActivity.this);
		volumeView.setProgress(AppContent.getInstance().volumeSettings.getVolume());

		// Sent once during setup with a fixed two-byte payload, through the service's power
		// control rather than the powerControl field.
		AppContent.getInstance().buildwinService.getPowerControl().customMethod("DEV_VOLUME", new byte[]{2,2});
	}



	private CwBluetoothPower powerControl;

	/**
	 * Sends all eight bands in one call, so committing a move on one bar re-sends every band.
	 */
	private void applyGainsToDevice() {
		powerControl.getPowerControl().CustomEqType(gains[0],gains[1],gains[2],gains[3],
				gains[4],gains[5],gains[6],gains[7]);
	}

	@Override
	public void onProgressCommitted(int value, int index) {
		// Sets the shared preset index to -1 before sending, whereas the reset button sets it to
		// 0.
		AppContent.getInstance().volumeSettings.eqIndex = -1;
		applyGainsToDevice();
	}

	@Override
	public void onProgressChanged(VerticalSeekBar seekbar, int progress, boolean fromUser, int id) {
		// Records every change, whether or not it came from the user, so the array tracks whatever
		// the bars show.
		gains[id] = progress;
	}

	@Override
	public void onLevelChanged(int level) {
		// The level goes to the device first, then into the shared settings that initViews and the
		// "CHANGVOLUME" event read back.
		powerControl.getPowerControl().soundVolume(level);
		AppContent.getInstance().volumeSettings.setVolume(level);
	}


	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.eqpreset_btn:
				Intent intent = new Intent(EqActivity.this, EqPresetsActivity.class);
				jumpToActivity(intent);
				break;
			case R.id.eqreset_btn:
				// Bars and array are reset together, then one call pushes the eight values of 12
				// to the device.
				for (int i = 0; i < seekBars.size(); i++) {
					gains[i] = 12;
					seekBars.get(i).setProgress(12);
				}

				applyGainsToDevice();

				AppContent.getInstance().volumeSettings.eqIndex = 0;
				break;
			case R.id.eqsave_btn:
				break;
			default:
				break;
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.eq_activity);
		returnToMain = true;

		ActivityHelper.addActivity(this);
		ActivityHelper.cleanUp();
		ActivityHelper.setCurrent(getClass());
		initViews();

	}

	protected void onDestroy() {
		super.onDestroy();
	}

	protected void onResume() {
		super.onResume();
		// Reloaded on every resume, so coming back from another screen shows whatever gains that
		// screen stored in the shared settings.
		gains = AppContent.getInstance().volumeSettings.getPresetValues();
		for (int i = 0; i < seekBars.size(); i++) {
			seekBars.get(i).setProgress(gains[i]);
			seekBars.get(i).setListener(this, i);
		}
	}

	protected void onStart() {
		super.onStart();
		// Events posted while the activity is stopped are not delivered here, because registration
		// lasts only from onStart to onStop.
		EventBus.getDefault().register(this);
	}

	protected void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(MessageEvent event) {
		String action = event.getAction();
		switch (action) {
			case "DEV_MUTE_EVE_MSG":
				if(volumeView == null) return;
				volumeView.refresh();
				break;
			case "CHANGVOLUME":
				if (volumeView != null) {
					volumeView.setProgress(AppContent.getInstance().volumeSettings.getVolume());
				}
				break;
			case "ACTION_EQ_CHANGE"://EQ
				// The bars move to the new values, but this branch sends nothing to the device.
				gains = AppContent.getInstance().volumeSettings.getPresetValues();
				for (int i = 0; i < seekBars.size(); i++) {
					seekBars.get(i).setProgress(gains[i]);
				}
				break;
		}
	}
}
