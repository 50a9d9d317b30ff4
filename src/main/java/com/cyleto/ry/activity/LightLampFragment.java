/*
 * Drives a lamp from a switch and two seek bars through a LightController attached to BtManager.
 * The switch sends on/off with setLampStatus. Both bars feed applyLight, which scales the four
 * rgbwLimit values by the brightness bar's fraction and sends them with setRgbw. It then persists
 * brightness and rgbwLimit to preferences and forces both switches on. State lives in AppContent's
 * shared volumeSettings: setupListeners reloads rgbwLimit from the LIGHT_RGBS preference, and
 * onVisible restores the switch and brightness bar from it. EventBus registration in onCreateView
 * pairs with onDestroy, and a LIGHT_LAMP_MODE_ACTION event resends the light while the lamp is on.
 */
package com.cyleto.ry.activity;

import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.cyleto.library.BtManager;
import com.cyleto.library.controller.LightController;
import com.cyleto.ry.R;
import com.cyleto.ry.base.AppContent;
import com.cyleto.ry.base.BaseFragment;
import com.cyleto.ry.databinding.LampLightBinding;
import com.cyleto.ry.event.MessageEvent;

import java.util.Arrays;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 台灯调节:开关/亮度/颜色
 */
public class LightLampFragment extends BaseFragment{

    /**
     * Null until onCreateView inflates the layout, which is why onVisible checks it.
     */
    private LampLightBinding binding;
    /**
     * Set by setupListeners; applyLight skips the send while it is null.
     */
    private LightController lightSender;

     @Override
     public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
         binding = DataBindingUtil.inflate(inflater, R.layout.lb_light_lamp_fragment,container,false);
         // Must follow the inflate, since every listener is set on a view of binding.
         setupListeners();
         EventBus.getDefault().register(this);
         return binding.getRoot();
     }

     /**
      * Attaches the controller and wires the three controls, then overwrites rgbwLimit entries by
      * index from the LIGHT_RGBS preference; a missing or empty array leaves them as they were.
      */
     private void setupListeners() {
         // 台灯控制对象
         lightSender = BtManager.getInstance().attach(new LightController());

         // 台灯开关按钮点击事件
         binding.lbLampLightSw.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) // 点击时发送台灯开关状态，保存并同步两个开关
             {
                 if (binding.lbLampLightSw.isChecked())
                     lightSender.setLampStatus(1, 0);
                 else
                     lightSender.setLampStatus(0, 0);

                 // Stores the new state, then setSwitches copies it to lbLampLightIv so the two
                 // switches agree.
                 AppContent.getInstance().volumeSettings.lampOn = binding.lbLampLightSw.isChecked();
                 setSwitches(AppContent.getInstance().volumeSettings.lampOn);
             }

         });

         // 台灯亮度控制条监听器
         binding.lbLampLightSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
             @Override
             public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                 // Only drags by the user send. setProgress from onVisible restores the bar without
                 // reaching the lamp.
                 if (fromUser)
                     applyLight();
             }

             @Override
             public void onStartTrackingTouch(SeekBar seekBar) {
             }

             @Override
             public void onStopTrackingTouch(SeekBar seekBar) {    // 保存台灯亮度
                 // Brightness is stored only on release, so the saveLightState calls made during a
                 // drag persist the value from the previous release.
                 AppContent.getInstance().volumeSettings.brightness = binding.lbLampLightSeekbar.getProgress();
                 applyLight();
             }
         });

         // 台灯颜色(色温)调节监听器
         binding.lbLampTemperSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
             @Override
             public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                 // Runs for every progress change, not only drags, and stores the reversed value:
                 // with a max of 255, progress 55 stores 200.
                 AppContent.getInstance().volumeSettings.rgbwLimit[2] = seekBar.getMax() - progress; // 颜色调节控制条反向取值

                 applyLight();
             }

             @Override
             public void onStartTrackingTouch(SeekBar seekBar) {
             }

             @Override
             public void onStopTrackingTouch(SeekBar seekBar) {
                 AppContent.getInstance().volumeSettings.rgbwLimit[2] = seekBar.getMax() - seekBar.getProgress();
                 applyLight();
             }

         });

         // 获取上一次色值
         com.alibaba.fastjson.JSONArray mArray = com.alibaba.fastjson.JSONArray.parseArray(AppContent.getInstance().getStringPref("LIGHT_RGBS"));

         // Entries map by index, so an array shorter than rgbwLimit leaves the later channels
         // unchanged.
         if (mArray != null && !mArray.isEmpty()) {
             for (int i = 0; i < mArray.size(); i++) {
                 AppContent.getInstance().volumeSettings.rgbwLimit[i] =
                         Float.parseFloat(mArray.get(i).toString());
             }
         }
     }

     /**
      * With a max of 100 and progress 50, lightRate is 0.5, so a limit of 255 sends 127 and one of
      * 127 sends 63, since the int cast truncates. Every call, sent or not, also saves and turns
      * both switches on.
      */
     private void applyLight() {

         // The float cast keeps the fraction; integer division would give 0 for any progress below
         // max.
         float lightRate = (float) binding.lbLampLightSeekbar.getProgress()
                 / binding.lbLampLightSeekbar.getMax();

         if (lightSender != null)
             lightSender.setRgbw(
                     (int) (AppContent.getInstance().volumeSettings.rgbwLimit[0] * lightRate),
                     (int) (AppContent.getInstance().volumeSettings.rgbwLimit[1] * lightRate),
                     (int) (AppContent.getInstance().volumeSettings.rgbwLimit[2] * lightRate),
                     (int) (AppContent.getInstance().volumeSettings.rgbwLimit[3] * lightRate), 0);

         saveLightState();
         syncSwitches();
     }

     /**
      * Persists brightness under LAMP_LIGHT and the rgbwLimit array, formatted by Arrays.toString,
      * under LIGHT_RGBS.
      */
     private void saveLightState() {
         AppContent.getInstance().putPref("LAMP_LIGHT",  AppContent.getInstance().volumeSettings.brightness);

         // Arrays.toString renders {255, 0, 0, 0} as [255.0, 0.0, 0.0, 0.0], which parses as a
         // JSON array of numbers.
         com.alibaba.fastjson.JSONArray mArray =
                 com.alibaba.fastjson.JSONArray.parseArray(Arrays.toString(AppContent.getInstance().volumeSettings.rgbwLimit));

         AppContent.getInstance().putPref("LIGHT_RGBS", mArray.toJSONString());
     }

     /**
      * Checks both switches, then copies lbLampLightIv to lampOn, which is therefore true after
      * every call.
      */
     private void syncSwitches() {
         if (!binding.lbLampLightIv.isChecked()) {

             binding.lbLampLightIv.setChecked(true);
         }
         if (!binding.lbLampLightSw.isChecked()) {

             binding.lbLampLightSw.setChecked(true);
         }

         AppContent.getInstance().volumeSettings.lampOn = binding.lbLampLightIv.isChecked();
     }

     @Override
     protected void onVisible() {
         super.onVisible();

         // Skips restoring until onCreateView has inflated the binding.
         if (binding != null && binding.lbLampLightSw != null) {

             binding.lbLampLightSw.setChecked(AppContent.getInstance().volumeSettings.lampOn);
             setSwitches(binding.lbLampLightSw.isChecked());
         }

         if(binding != null &&binding.lbLampLightSeekbar!=null){
             binding.lbLampLightSeekbar.setProgress(AppContent.getInstance().volumeSettings.brightness);
         }
     }

     private void setSwitches(boolean state) {
         binding.lbLampLightIv.setChecked(state);
         binding.lbLampLightSw.setChecked(state);
     }

     /**
      * MAIN delivery is needed because applyLight touches views.
      */
     @Subscribe(threadMode = ThreadMode.MAIN)
     public void useLampMessage(MessageEvent event) {
         switch (event.getAction()) {
             case "LIGHT_LAMP_MODE_ACTION": {
                 // Without this return, applyLight would turn both switches on and set lampOn true
                 // for a lamp that is off.
                 if (!AppContent.getInstance().volumeSettings.lampOn)
                     return;

                 applyLight();

                 break;
             }
         }
     }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
