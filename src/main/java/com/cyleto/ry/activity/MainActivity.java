/*
 * The app's home screen, which turns mode-button taps and "INTENT_ACTION" bus events into a jump
 * to another screen. Before jumping, it may stop MusicServic playback and set flags on the shared
 * AppContent volumeSettings. Those flags are mode switching, device playback and native playing,
 * and the other screens read them. While the mode-switching flag is set, bus-driven jumps are
 * ignored, so a jump started by a button is not overridden. When started, the screen closes itself
 * if the device has no Bluetooth adapter, and asks the system to turn Bluetooth on if it is off.
 */
package com.cyleto.ry.activity;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import com.cyleto.ry.R;
import com.cyleto.ry.base.AppContent;
import com.cyleto.ry.base.BaseActivity;
import com.cyleto.ry.event.MessageEvent;
import com.cyleto.ry.util.ActivityHelper;
import com.cyleto.ry.service.MusicServic;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BaseActivity implements View.OnClickListener {
    private ImageView usbBtn;
    private ImageView sdcardBtn;
    private ImageView nativeBtn;
    private ImageView radioBtn;
    private ImageView searchBtn;
    private ImageView auxBtn;
    /**
     * Null when the device has no Bluetooth support; onStart finishes the activity in that case.
     */
    private BluetoothAdapter bluetoothAdapter;

    @SuppressLint("WrongViewCast")
    private void initViews() {
        searchBtn = (ImageView) findViewById(R.id.searchbt_btn);
        searchBtn.setOnClickListener(this);
        nativeBtn = (ImageView) findViewById(R.id.native_btn);
        nativeBtn.setOnClickListener(this);
        radioBtn = (ImageView) findViewById(R.id.radio_btn);
        radioBtn.setOnClickListener(this);
        usbBtn = (ImageView) findViewById(R.id.usb_btn);
        usbBtn.setOnClickListener(this);
        sdcardBtn = (ImageView) findViewById(R.id.sdcard_btn);
        sdcardBtn.setOnClickListener(this);

        // The menu icons are not declared here and use menuClickListener rather than this class's
        // onClick, so their taps go elsewhere.
        homeMenuIcon = (ImageView) findViewById(R.id.home_menu);
        homeMenuIcon.setOnClickListener(menuClickListener);
        homeMenuIcon.setImageResource(R.mipmap.home_ch);
        eqMenuIcon = (ImageView) findViewById(R.id.eq_menu);
        eqMenuIcon.setOnClickListener(menuClickListener);
        lampMenuIcon = (ImageView) findViewById(R.id.lamp_menu);
        lampMenuIcon.setOnClickListener(menuClickListener);
        auxBtn = (ImageView) findViewById(R.id.aux_btn);
        auxBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Stays null for an unknown id or when the SD card or USB drive is absent, and then
        // nothing is launched.
        Intent intent = null;
        switch (v.getId()) {
            case R.id.aux_btn:
                if (MusicServic.getInstance() != null) {
                    MusicServic.getInstance().stopPlayback();
                }
                intent = new Intent(MainActivity.this, AuxActivity.class);
                AppContent.getInstance().volumeSettings.setModeSwitching(true);
                break;
            // Unlike aux, radio, SD and USB, local music does not stop current playback, so a
            // running song carries over to the local player.
            case R.id.native_btn:
                intent = new Intent(MainActivity.this, NativeMusicActivity.class);
                AppContent.getInstance().volumeSettings.setModeSwitching(true);
                break;
            case R.id.radio_btn:
                if (MusicServic.getInstance() != null) {
                    MusicServic.getInstance().stopPlayback();
                }
                intent = new Intent(MainActivity.this, RadioActivity.class);
                AppContent.getInstance().volumeSettings.setModeSwitching(true);
                break;
            case R.id.sdcard_btn:
                // Only an inserted card leads anywhere; otherwise a toast is shown and intent
                // stays null.
                if (AppContent.getInstance().volumeSettings.isSdCardOnline()) {
                    if (MusicServic.getInstance() != null) {
                        MusicServic.getInstance().stopPlayback();
                    }
                    // Device playback is marked on and native playing off, so the local player
                    // treats its next play tap as a fresh start.
                    AppContent.getInstance().volumeSettings.setDevicePlayback(true);
                    AppContent.getInstance().volumeSettings.setNativePlaying(false);
                    intent = new Intent(MainActivity.this, SDCardplayActivity.class);
                    AppContent.getInstance().volumeSettings.setModeSwitching(true);
                } else {
                    AppContent.getInstance().toaster.show("SD card not inserted", 100, Gravity.CENTER);
                }
                break;
            // Bluetooth scanning is not a mode change, so playback and the mode-switching flag are
            // left alone.
            case R.id.searchbt_btn:
                intent = new Intent(MainActivity.this, ScanBTActivity.class);
                break;
            case R.id.usb_btn:
                if (AppContent.getInstance().volumeSettings.isUsbOnline()) {
                    if (MusicServic.getInstance() != null) {
                        MusicServic.getInstance().stopPlayback();
                    }
                    AppContent.getInstance().volumeSettings.setDevicePlayback(true);
                    AppContent.getInstance().volumeSettings.setNativePlaying(false);
                    intent = new Intent(MainActivity.this, USBPlayActivity.class);
                    AppContent.getInstance().volumeSettings.setModeSwitching(true);
                } else {
                    AppContent.getInstance().toaster.show("USB not inserted", 100, Gravity.CENTER);
                }
                break;
            default:
                break;
        }
        if (intent != null) {
            jumpToActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        doubleBackToExit = true;
        ActivityHelper.setCurrent(getClass());
        // Registered before the views exist and unregistered in onDestroy; events arrive only
        // while the activity is alive.
        EventBus.getDefault().register(this);
        initViews();
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        ActivityHelper.finishAll();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // If BT is not on, request that it be enabled.
        if (bluetoothAdapter == null) {
            finish();
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Opens the system prompt to enable Bluetooth, with request code 2.
            startActivityForResult(enableIntent, 2);
        }
    }

    /**
     * Priority 3 means EventBus delivers to this subscriber before lower-priority main-thread
     * subscribers of the same event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, priority = 3)
    public void onMessageEvent(MessageEvent messageEvent) {
        switch (messageEvent.getAction()) {
            case "INTENT_ACTION":
                // While a button-started mode switch is in progress, bus requests to jump are
                // dropped.
                if (AppContent.getInstance().volumeSettings.isModeSwitching()) {
                    return;
                }
                if (MusicServic.getInstance() != null) {
                    MusicServic.getInstance().stopPlayback();
                }
                // A USB or SD target gets the same device-playback flags as the button path.
                if (messageEvent.getTargetClass().equals(USBPlayActivity.class) || messageEvent.getTargetClass().equals(SDCardplayActivity.class)) {
                    AppContent.getInstance().volumeSettings.setDevicePlayback(true);
                    AppContent.getInstance().volumeSettings.setNativePlaying(false);
                }
                // The tracked screens are cleared and finished before the new one is started, so
                // only the target remains above this one.
                ActivityHelper.clearCurrent();
                ActivityHelper.finishAll();
                Intent intent = new Intent(MainActivity.this, messageEvent.getTargetClass());
                jumpToActivity(intent);
                break;
        }
    }
}
