/*
 * Controls a lamp's colour: six fixed colour buttons, a colour wheel, a brightness bar and an
 * on/off switch all write the shared AppContent volumeSettings and then call applyLampColor.
 * applyLampColor scales rgbw by the brightness bar and sends it through LightController. It also
 * persists the colour and turns the switch on. Wheel samples are rate-limited, and the last
 * skipped one is sent when the drag ends. Saved prefs are loaded into volumeSettings and the views
 * on creation. restoreViews copies volumeSettings back into the views whenever the fragment
 * becomes visible or resumes. An EventBus "COLOR_LAMP_MODE_ACTION" event resends the current
 * colour while the lamp is on.
 */
package com.cyleto.ry.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.SeekBar;

import com.alibaba.fastjson.JSONArray;
import com.cyleto.library.BtManager;
import com.cyleto.library.controller.LightController;
import com.cyleto.ry.R;
import com.cyleto.ry.base.AppContent;
import com.cyleto.ry.base.BaseFragment;
import com.cyleto.ry.databinding.LampColorBinding;
import com.cyleto.ry.event.MessageEvent;
import com.cyleto.ry.view.ColorReelView;

import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LampColorFragment extends BaseFragment {
    private LampColorBinding binding;
    private LightController lampController;
    /**
     * RGB triples indexed by the colorIndex set in colorClickListener, in button order red,
     * yellow, cyan, green, blue, purple.
     */
    private final int[][] colorTable = {{255, 0, 0}, {255, 255, 0}, {0, 255, 255}, {0, 255, 0}, {0, 0, 255}, {173, 69, 131}};
    /**
     * Time of the last wheel sample actually sent. It starts at 0, so the first sample is always
     * sent.
     */
    private long lastColorSentTime = 0L;
    // Set when the 200 ms limit skips a sample; the drag's release then sends it.
    private boolean colorUnsent = false;

    /**
     * Shared by all six colour buttons. It checks only the tapped button in the group, copies its
     * triple into rgbw and sends.
     */
    private View.OnClickListener colorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            binding.colorbtnGroup.clearCheck();
            // A view id not listed below falls back to index 0, the first triple.
            int colorIndex = 0;

            int viewId = v.getId();
            switch (viewId) {
                case R.id.lamp_redbtn:
                    binding.colorbtnGroup.check(R.id.lamp_redbtn);
                    colorIndex = 0;
                    break;
                case R.id.lamp_yellowbtn:
                    binding.colorbtnGroup.check(R.id.lamp_yellowbtn);
                    colorIndex = 1;
                    break;
                case R.id.lamp_cyanbtn:
                    binding.colorbtnGroup.check(R.id.lamp_cyanbtn);
                    colorIndex = 2;
                    break;
                case R.id.lamp_greenbtn:
                    binding.colorbtnGroup.check(R.id.lamp_greenbtn);
                    colorIndex = 3;
                    break;
                case R.id.lamp_bluebtn:
                    binding.colorbtnGroup.check(R.id.lamp_bluebtn);
                    colorIndex = 4;
                    break;
                case R.id.lamp_purplebtn:
                    binding.colorbtnGroup.check(R.id.lamp_purplebtn);
                    colorIndex = 5;
                    break;
            }

            // Gives the tapped button a 200 ms press effect: it shrinks to 70% and returns to full
            // size.
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(v, "scaleX", 1f, .7f, 1f);
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(v, "scaleY", 1f, .7f, 1f);
            AnimatorSet set = new AnimatorSet();
            set.setDuration(200);
            set.setInterpolator(new DecelerateInterpolator());
            set.play(scaleX).with(scaleY);
            set.start();

            // Only the first three entries of rgbw are written. Any further entry keeps its value.
            for (int i = 0; i < 3; i++) {
                AppContent.getInstance().volumeSettings.rgbw[i] = colorTable[colorIndex][i];
            }

            applyLampColor();
        }
    };

    private void setupViews() {
        // The controller is attached before any listener is set, because every listener ends in
        // applyLampColor, which needs it.
        lampController = BtManager.getInstance().attach(new LightController());

        binding.lampBluebtn.setOnClickListener(colorClickListener);
        binding.lampCyanbtn.setOnClickListener(colorClickListener);
        binding.lampGreenbtn.setOnClickListener(colorClickListener);
        binding.lampPurplebtn.setOnClickListener(colorClickListener);
        binding.lampYellowbtn.setOnClickListener(colorClickListener);
        binding.lampRedbtn.setOnClickListener(colorClickListener);

        binding.lbColorPicker.setCallBack(new ColorReelView.ReelCallback() {
            @Override
            public void onDegreeChanged(float angle) {
                // The angle is saved when the drag ends so setupViews can put the reel back where
                // it was.
                AppContent.getInstance().volumeSettings.colorDegree = angle;
                saveColorState();
                // A last sample skipped by the limit below reaches the lamp here.
                if (colorUnsent) {
                    colorUnsent = false;
                    applyLampColor();
                }
            }

            @Override
            public void onColorSampled(int sector, int r, int g, int b) {
                AppContent.getInstance().volumeSettings.rgbw[0] = r;
                AppContent.getInstance().volumeSettings.rgbw[1] = g;
                AppContent.getInstance().volumeSettings.rgbw[2] = b;
                // Send to the lamp at most once every 200 ms while the wheel is dragged
                colorUnsent = System.currentTimeMillis() - LampColorFragment.this.lastColorSentTime <= 200;
                // With the last send at t=1000 ms, a sample at 1150 (gap 150, at most 200) is only
                // stored and flagged. A sample at 1250 (gap 250) is sent and moves
                // lastColorSentTime to 1250. Stored values are still written to rgbw, so the next
                // send or the drag's end uses the newest colour.
                if (!colorUnsent) {
                Log.e("TAG", "getColor: " + sector);
                    lastColorSentTime = System.currentTimeMillis();
                    applyLampColor();
                }
            }
        });

        binding.lbColorSw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching on sends status 1 and then the current colour. Switching off sends
                // only status 0. Either way lampOn mirrors the switch.
                if (binding.lbColorSw.isChecked()) {
                    lampController.setLampStatus(1, 0);
                    applyLampColor();
                } else {
                    lampController.setLampStatus(0, 0);
                }
                AppContent.getInstance().volumeSettings.lampOn = binding.lbColorSw.isChecked();
            }
        });

        binding.lbLampBrightSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Live brightness changes are sent on every step, without the wheel's time limit.
                if (fromUser) {
                    applyLampColor();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // volumeSettings.brightness is updated only when the touch ends. During the drag
                // saveColorState still stores the earlier value.
                AppContent.getInstance().volumeSettings.brightness = seekBar.getProgress();
                applyLampColor();
            }
        });

        binding.lampPresetbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), LampPresetsActivity.class);
                startActivityWithAnim(intent);
            }
        });

        // LAMP_LIGHT defaults to 127 when nothing is saved. setProgress here is not from the user,
        // so it sends nothing.
        AppContent.getInstance().volumeSettings.brightness = AppContent.getInstance().getIntPref("LAMP_LIGHT", 127);
        binding.lbLampBrightSeekbar.setProgress(AppContent.getInstance().volumeSettings.brightness);

        AppContent.getInstance().volumeSettings.colorDegree = AppContent.getInstance().getFloatPref("COLOR_DEGREE");
        binding.lbColorPicker.setDegree(AppContent.getInstance().volumeSettings.colorDegree);

        // Reads back the array saved by saveColorState, e.g. "[255.0, 0.0, 0.0]". A missing or
        // empty array leaves rgbw unchanged.
        JSONArray jsonArray = JSONArray.parseArray(AppContent.getInstance().getStringPref("COLOR_RGBS"));
        if (jsonArray != null && !jsonArray.isEmpty()) {
            for (int i = 0; i < jsonArray.size(); i++) {
                // Entries are copied by position. The saved array is written from rgbw by
                // saveColorState, so it has as many entries as rgbw.
                AppContent.getInstance().volumeSettings.rgbw[i] = Float.parseFloat(jsonArray.get(i).toString());
            }
        }
    }

    /**
     * Brightness is a fraction of the bar, applied to each channel and cut toward zero. At half of
     * the bar's maximum, purple (173, 69, 131) is sent as (86, 34, 65). The last two arguments are
     * always 0.
     */
    private void applyLampColor() {
        float lightRate = (float) binding.lbLampBrightSeekbar.getProgress() / binding.lbLampBrightSeekbar.getMax();
        if (null != lampController) {
            lampController.setRgbw((int) (lightRate * AppContent.getInstance().volumeSettings.rgbw[0]), (int) (lightRate * AppContent.getInstance().volumeSettings.rgbw[1]), (int) (lightRate * AppContent.getInstance().volumeSettings.rgbw[2]), 0, 0);
        }
        // Every send also persists state and forces the switch on, so changing colour or
        // brightness while the lamp is off turns it on in the UI and in lampOn.
        saveColorState();
        ensureLampOn();
    }

    /**
     * setChecked does not fire the switch's click listener, so no extra status command is sent
     * here.
     */
    private void ensureLampOn() {
        if (!binding.lbColorSw.isChecked()) {
            binding.lbColorSw.setChecked(true);
            AppContent.getInstance().volumeSettings.lampOn = binding.lbColorSw.isChecked();
        }
    }

    /**
     * Writes the three prefs that setupViews reads back: the wheel angle, the RGB array and
     * brightness.
     */
    private void saveColorState() {
        AppContent.getInstance().putPref("COLOR_DEGREE", AppContent.getInstance().volumeSettings.colorDegree);
        // Turns rgbw into text with Arrays.toString and parses that text as a JSON array, so the
        // pref holds a JSON list of the channel values.
        JSONArray jsonArray = JSONArray.parseArray(Arrays.toString(AppContent.getInstance().volumeSettings.rgbw));
        AppContent.getInstance().putPref("COLOR_RGBS", jsonArray.toJSONString());
        AppContent.getInstance().putPref("LAMP_LIGHT", AppContent.getInstance().volumeSettings.brightness);
    }

    /**
     * Copies volumeSettings into the views without sending anything: setChecked does not trigger
     * the click listener, and programmatic setProgress reports fromUser as false.
     */
    private void restoreViews() {
        if (binding == null) {
            return;
        }
        if (binding.lbColorSw != null) {
            binding.lbColorSw.setChecked(AppContent.getInstance().volumeSettings.lampOn);
        }
        if (binding.lbLampBrightSeekbar != null) {
            binding.lbLampBrightSeekbar.setProgress(AppContent.getInstance().volumeSettings.brightness);
        }
        if (binding.lbColorPicker != null) {
            binding.lbColorPicker.setDegree(AppContent.getInstance().volumeSettings.colorDegree);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.lb_color_fragment, container, false);
        setupViews();

        // Registered once the views exist, because the handler calls applyLampColor, which reads
        // the binding. It is unregistered in onDestroy.
        EventBus.getDefault().register(this);
        Log.e("TAG", "onCreateView: ");
        return binding.getRoot();
    }

    @Override
    protected void onVisible() {
        super.onVisible();
        // Called both on becoming visible and on resume, so the views show volumeSettings as it is
        // at that moment.
        restoreViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        restoreViews();
    }

    /**
     * Runs on the main thread because applyLampColor touches views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void useLampMessage(MessageEvent event) {
        String action = event.getAction();

        switch (action) {
            case "COLOR_LAMP_MODE_ACTION":
                if (AppContent.getInstance().volumeSettings.lampOn) {
                    applyLampColor();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
