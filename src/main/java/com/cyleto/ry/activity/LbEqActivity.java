/*
 * Shows volume and equalizer pages in a pager selected by a title radio group. The page index is
 * kept in volumeSettings.eqTabIndex, so the screen reopens on the last tab. When the mic tab is
 * checked while subSecondEnabled is false, the sub_tips toast is shown, both when restoring and on
 * a user press.
 */
package com.cyleto.ry.activity;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.cyleto.ry.R;
import com.cyleto.ry.adapter.FragmentListAdapter;
import com.cyleto.ry.base.AppContent;
import com.cyleto.ry.base.BaseActivity;
import com.cyleto.ry.base.BaseFragment;
import com.cyleto.ry.databinding.EqualizerPageBinding;
import com.cyleto.ry.util.ActivityHelper;

import java.util.ArrayList;
import java.util.List;

public class LbEqActivity extends BaseActivity {
    /**
     * Index 0 is VolumeFragment and index 1 is EqualizerFragment; page numbers come straight from
     * radio button positions.
     */
    private List<BaseFragment> tabFragments = new ArrayList<>();
    private EqualizerPageBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.lb_eq);
        setupViews();
        returnToMain=true;
        ActivityHelper.addActivity(this);
        ActivityHelper.cleanUp();
        ActivityHelper.setCurrent(this.getClass());
    }

    private void setupViews() {
        homeMenuIcon = (ImageView) findViewById(R.id.home_menu);
        homeMenuIcon.setOnClickListener(menuClickListener);
        eqMenuIcon = (ImageView) findViewById(R.id.eq_menu);
        eqMenuIcon.setOnClickListener(menuClickListener);
        lampMenuIcon = (ImageView) findViewById(R.id.lamp_menu);
        lampMenuIcon.setOnClickListener(menuClickListener);
        eqMenuIcon.setImageResource(R.mipmap.eqmenu_ch);
        tabFragments.add(new VolumeFragment());
        tabFragments.add(new EqualizerFragment());
        binding.eqViewpage.setAdapter(new FragmentListAdapter(getSupportFragmentManager(), tabFragments));
        // With two fragments, a limit of 3 keeps both pages alive.
        binding.eqViewpage.setOffscreenPageLimit(3);
        binding.eqViewpage.setNoscroll(true);
        // Restores the checked tab before the listener is attached. For tab 2, the sub_tips toast
        // is shown when subSecondEnabled is false.
        switch (AppContent.getInstance().volumeSettings.eqTabIndex) {
            case 0:
                binding.lbLampTitleGroup.check(R.id.lb_eq_volume);
                break;
            case 1:
                binding.lbLampTitleGroup.check(R.id.lb_eq_equalizer);
                break;
            case 2:
                binding.lbLampTitleGroup.check(R.id.lb_eq_mic);
                if (!AppContent.getInstance().volumeSettings.subSecondEnabled) {
                    AppContent.getInstance().toaster.show(R.string.sub_tips, 100, Gravity.CENTER);
                }
                break;
        }
        // Runs after the restore switch, before the listener is attached, so restoring the tab
        // does not write eqTabIndex again.
        binding.eqViewpage.setCurrentItem(AppContent.getInstance().volumeSettings.eqTabIndex);
        binding.lbLampTitleGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The index is the checked button's position among the group's children, so the
                // button order in the layout must match the page order.
                AppContent.getInstance().volumeSettings.eqTabIndex = group.indexOfChild(group.findViewById(checkedId));
                binding.eqViewpage.setCurrentItem(AppContent.getInstance().volumeSettings.eqTabIndex);
                // The toast is gated on the third child being pressed, so a check made in code
                // without a touch on that button shows nothing here.
                if (group.getChildAt(2).isPressed()) {
                    switch (checkedId) {
                        case R.id.lb_eq_mic:
                            if (!AppContent.getInstance().volumeSettings.subSecondEnabled) {
                                AppContent.getInstance().toaster.show(R.string.sub_tips, 100,Gravity.CENTER);
                            }
                            break;
                    }
                }
            }
        });
    }

}
