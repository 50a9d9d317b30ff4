/*
 * Shows the AUX-mode screen, where one play/pause button sends key presses through a
 * ModeController attached to the BtManager singleton. The button's icon follows play-status
 * broadcasts from the device. initViews registers the local receiver, wires the menu icons, then
 * either switches the device to AUX or asks for its play status. The receiver stays registered
 * from onCreate until onDestroy.
 */
package com.cyleto.ry.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;

import com.cyleto.library.BtManager;
import com.cyleto.library.controller.ModeController;
import com.cyleto.library.message.DeviceMessage;
import com.cyleto.ry.R;
import com.cyleto.ry.base.AppContent;
import com.cyleto.ry.base.BaseActivity;
import com.cyleto.ry.util.ActivityHelper;

public class AuxActivity extends BaseActivity implements View.OnClickListener {
    private ModeController playController;
    private ImageView playButton;

    private LocalBroadcastManager broadcastManager;

    private BroadcastReceiver playStatusReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "DEVICE_VOLUME":
                    break; //音量
                case "DEVICE_PLAY_STATUS":
                    DeviceMessage msg = (DeviceMessage) intent.getSerializableExtra("DEVICE_PLAY_STATUS");
                    int[] data = (int[]) msg.getData();
                    // Only a status whose first element is 0x04 changes the icon, and the second
                    // element picks the image; e.g. data {0x04, 1} shows the pause image.
                    if (data[0] == 0x04)
                        updatePlayIcon(data[1]);
                    break;//播放
            }
        }

    };

    /**
     * Maps 0 to the play image and 1 to the pause image; any other value leaves the icon as it
     * was.
     */
    private void updatePlayIcon(int type) {
        switch (type) {
            case 0:
                playButton.setImageResource(R.mipmap.aux_play);
                break;
            case 1:
                playButton.setImageResource(R.mipmap.aux_pasue);
                break;
        }
    }

    private IntentFilter buildFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("DEVICE_PLAY_STATUS");
        intentFilter.addAction("DEVICE_VOLUME");
        return intentFilter;
    }

    private void initViews() {
        // The receiver is registered before any status request goes out below, so the device's
        // reply to requestPlayStatus can already reach it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.registerReceiver(playStatusReceiver, buildFilter());

        playController = BtManager.getInstance().attach(new ModeController());

        playButton = (ImageView) findViewById(R.id.aux_play_btn);
        playButton.setOnClickListener(this);

        homeMenuIcon = (ImageView) findViewById(R.id.home_menu);
        homeMenuIcon.setOnClickListener(menuClickListener);
        eqMenuIcon = (ImageView) findViewById(R.id.eq_menu);
        eqMenuIcon.setOnClickListener(menuClickListener);
        lampMenuIcon = (ImageView) findViewById(R.id.lamp_menu);
        lampMenuIcon.setOnClickListener(menuClickListener);

        // Switch the device to AUX if needed, otherwise query its status
        if (AppContent.getInstance().volumeSettings.isConnected()) {
            // When connected and the work mode is not 4, the mode switch is sent and no status
            // request follows; when not connected, the status is requested only if the work mode
            // is 3.
            if (AppContent.getInstance().volumeSettings.workMode != 4) {
                playController.setAuxMode();
                return;
            }
        } else {
            if (AppContent.getInstance().volumeSettings.workMode != 3) {
                return;
            }
        }
        BtManager.getInstance().getConnectionManager().requestPlayStatus();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.aux_play_btn:
                // The icon is not changed here; it updates only when the device broadcasts a new
                // play status.
                playController.pressKey1();
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aux_activity);
        initViews();
        returnToMain = true;

        ActivityHelper.addActivity(this);
        ActivityHelper.cleanUp();
        ActivityHelper.setCurrent(getClass());
    }

    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in initViews so the receiver does not outlive the activity.
        broadcastManager.unregisterReceiver(playStatusReceiver);
    }
}
