/*
 * Hosts a colour page and a light page in a pager switched by a title radio group, and sends the
 * chosen RGB mode to the lamp. The start page comes from volumeSettings.rgbModeIndex. Each tab
 * change stores the new index, sends it through a LightController attached to BtManager, and posts
 * a MessageEvent naming the mode.
 */
package com.cyleto.ry.activity;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.widget.RadioGroup;

import com.cyleto.library.BtManager;
import com.cyleto.library.controller.LightController;
import com.cyleto.ry.R;
import com.cyleto.ry.adapter.FragmentListAdapter;
import com.cyleto.ry.base.AppContent;
import com.cyleto.ry.base.BaseActivity;
import com.cyleto.ry.base.BaseFragment;
import com.cyleto.ry.databinding.LampPageBinding;
import com.cyleto.ry.event.MessageEvent;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public class LampActivity extends BaseActivity {

    /**
     * Index 0 is LampColorFragment and index 1 is LightLampFragment; the tab handlers and the
     * restore step depend on this order.
     */
    private List<BaseFragment> tabFragments = new ArrayList<>();
    private LampPageBinding lampBinding;
    private LightController lampCommand;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lampBinding = DataBindingUtil.setContentView(this, R.layout.lb_lamp);
        returnToMain = true;
        setupListeners();
    }

    private void setupListeners() {
        lampBinding.menuLayoutBinding.homeMenu.setOnClickListener(menuClickListener);
        lampBinding.menuLayoutBinding.eqMenu.setOnClickListener(menuClickListener);
        lampBinding.menuLayoutBinding.lampMenu.setOnClickListener(menuClickListener);
        lampBinding.menuLayoutBinding.lampMenu.setImageResource(R.mipmap.lampmenu_ch);
        // The controller is attached once here and reused by every tab change below.
        lampCommand= BtManager.getInstance().attach(new LightController());
        tabFragments.add(new LampColorFragment());
        tabFragments.add(new LightLampFragment());
        lampBinding.lampViewpage.setAdapter(new FragmentListAdapter(getSupportFragmentManager(), tabFragments));
        // With only two pages, a limit of 1 keeps both fragments alive while either is shown.
        lampBinding.lampViewpage.setOffscreenPageLimit(1);
        lampBinding.lampViewpage.setNoscroll(true);
        // rgbModeIndex 1 opens the colour page, and any other value opens the light page. This runs
        // before the listener is attached, so restoring the page sends no setRgbMode and posts no
        // event.
        if (AppContent.getInstance().volumeSettings.getRgbModeIndex() == 1) {
            lampBinding.lampViewpage.setCurrentItem(0);
        } else {
            lampBinding.lampViewpage.setCurrentItem(1);
            // Only the light branch checks a radio button in code; for the colour page the group
            // keeps whatever its layout checks.
            lampBinding.lbLampTitleGroup.check(R.id.lamp_title_lightbtn);
        }
        lampBinding.lbLampTitleGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.lamp_title_colorbtn:
                        lampBinding.lampViewpage.setCurrentItem(0);
                        // rgbModeIndex is set before setRgbMode reads it back, so the command receives
                        // 1 here and 0 in the light case. The posted event tells other parts which
                        // mode is active.
                        AppContent.getInstance().volumeSettings.setRgbModeIndex(1);
                        // The second argument is always 0 from this screen; only the first
                        // argument changes between the two tabs.
                        lampCommand.setRgbMode(AppContent.getInstance().volumeSettings.getRgbModeIndex(),0);
                       EventBus.getDefault().post(new MessageEvent("COLOR_LAMP_MODE_ACTION"));
                        break;
                    case R.id.lamp_title_lightbtn:
                        lampBinding.lampViewpage.setCurrentItem(1);
                        AppContent.getInstance().volumeSettings.setRgbModeIndex(0);
                        lampCommand.setRgbMode(AppContent.getInstance().volumeSettings.getRgbModeIndex(),0);
                        // Same order as the colour case: page, stored index, device command, then
                        // the event.
                        EventBus.getDefault().post(new MessageEvent("LIGHT_LAMP_MODE_ACTION"));
                        break;
                }
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();


    }

}
