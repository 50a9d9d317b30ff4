/*
 * Shows three dials for volume, bass and treble, backed by the shared AppContent volumeSettings
 * and a VolumeController. Releasing a dial sends its sector to the device. Bass and treble are
 * sent only while subFirstEnabled is true. Local broadcasts make a dial reload its value from
 * volumeSettings; the receiver is registered when the view is created and unregistered in
 * onDestroy.
 */
package com.cyleto.ry.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyleto.library.BtManager;
import com.cyleto.library.controller.VolumeController;
import com.cyleto.ry.R;
import com.cyleto.ry.base.AppContent;
import com.cyleto.ry.base.BaseFragment;
import com.cyleto.ry.databinding.VolumeSettingsBinding;
import com.cyleto.ry.view.SoundControlViewTemp;

public class VolumeFragment extends BaseFragment implements SoundControlViewTemp.VolumeChangeListener {
    private VolumeController volumeController;
    private VolumeSettingsBinding binding;
    private LocalBroadcastManager broadcastManager;

    private IntentFilter createVolumeFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("DEVICE_VOLUME");
        filter.addAction("DEVICE_VOLUME_TREBLE");
        filter.addAction("DEVICE_VOLUME_BASS");
        return filter;
    }

    /**
     * The broadcasts carry no value that is read here. Each action only picks a dial, which then
     * reloads its value from volumeSettings.
     */
    private BroadcastReceiver volumeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            SoundControlViewTemp target = null;
            switch (action) {
                case "DEVICE_VOLUME":
                    target = binding.lpVolumeVol;
                    target.setProgress(AppContent.getInstance().volumeSettings.getVolume());
                    break;
                case "DEVICE_VOLUME_TREBLE":
                    target = binding.lpVolumeHeight;
                    target.setProgress(AppContent.getInstance().volumeSettings.volumeTreble);
                    break;
                case "DEVICE_VOLUME_BASS":
                    target = binding.lpVolumeLow;
                    target.setProgress(AppContent.getInstance().volumeSettings.volumeBass);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Must run after binding is inflated. The controller is attached first, so the listeners set
     * below can send through it. Each dial then starts at the value currently held in
     * volumeSettings.
     */
    private void initVolumeControls() {
        volumeController = BtManager.getInstance().attach(new VolumeController());
        broadcastManager = LocalBroadcastManager.getInstance(getContext());
        // Registered for the life of the fragment, not only while resumed, so dials keep updating
        // while the fragment is paused.
        broadcastManager.registerReceiver(volumeReceiver, createVolumeFilter());
        binding.lpVolumeVol.setListener(this);
        binding.lpVolumeLow.setListener(this);
        binding.lpVolumeHeight.setListener(this);
        binding.lpVolumeVol.setProgress(AppContent.getInstance().volumeSettings.getVolume());
        binding.lpVolumeHeight.setProgress(AppContent.getInstance().volumeSettings.volumeTreble);
        binding.lpVolumeLow.setProgress(AppContent.getInstance().volumeSettings.volumeBass);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        binding = DataBindingUtil.inflate(inflater, R.layout.lb_eq_volume, container, false);

        initVolumeControls();
        return binding.getRoot();
    }

    /**
     * Nothing is sent while a dial turns. Only onAngleReleased sends values.
     */
    @Override
    public void onAngleChanged(SoundControlViewTemp scv, int sector, float sweep) {
    }

    @Override
    protected void onVisible() {
        super.onVisible();
    }

    @Override
    public void onAngleReleased(SoundControlViewTemp scv, int sector, float sweep) {
        // The dial's sector is the value sent. Volume is always sent. Bass and treble are refused
        // while subFirstEnabled is false: a toast is shown, the dial goes back to 0 and nothing is
        // sent.
        switch (scv.getId()) {
            case R.id.lp_volume_vol:
                volumeController.setVolume(sector);
                return;
            case R.id.lp_volume_low:
                if (!AppContent.getInstance().volumeSettings.subFirstEnabled) {
                    AppContent.getInstance().toaster.show(R.string.sub_tips, 100, Gravity.CENTER);
                    binding.lpVolumeLow.setProgress(0);
                    return;
                }
                volumeController.setBass(sector);
                return;
            case R.id.lp_volume_height:
                if (!AppContent.getInstance().volumeSettings.subFirstEnabled) {
                    AppContent.getInstance().toaster.show(R.string.sub_tips, 100, Gravity.CENTER);
                    binding.lpVolumeHeight.setProgress(0);
                    return;
                }
                volumeController.setTreble(sector);
                return;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in initVolumeControls.
        broadcastManager.unregisterReceiver(volumeReceiver);
    }
}
