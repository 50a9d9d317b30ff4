/*
 * Shows an eight-band equalizer: a four-column grid of presets built from resource arrays and
 * eight vertical seek bars, one per band. Picking a preset loads its band values from LampTables
 * or from the saved custom preset. It then sends either a device EQ mode through
 * EqualizerController.setMode, or, for the custom position, the raw bands through setCustomEq.
 * Dragging a bar edits bandValues, marks the custom preset and sends on commit. A local
 * "DEVICE_EQ_MODE" broadcast, received only between onResume and onPause, updates the shared
 * AppContent volumeSettings and redraws the bars. presetIndex and bandValues are the state that
 * ties the adapter, the bars and the controller together.
 */
package com.cyleto.ry.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cyleto.library.BtManager;
import com.cyleto.library.controller.EqualizerController;
import com.cyleto.library.message.DeviceMessage;
import com.cyleto.ry.R;
import com.cyleto.ry.adapter.BaseRecyclerAdapter;
import com.cyleto.ry.adapter.ItemViewHolder;
import com.cyleto.ry.adapter.MultiTypeRecyclerAdapter;
import com.cyleto.ry.adapter.ViewTypeProvider;
import com.cyleto.ry.base.AppContent;
import com.cyleto.ry.base.BaseFragment;
import com.cyleto.ry.lamp.LampTables;
import com.cyleto.ry.databinding.EqSeekbarsBinding;
import com.cyleto.ry.model.EqPreset;
import com.cyleto.ry.view.VerticalSeekBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EqualizerFragment extends BaseFragment implements View.OnClickListener, VerticalSeekBar.SeekListener {
    private EqSeekbarsBinding binding;
    private BaseRecyclerAdapter presetAdapter;
    private LocalBroadcastManager broadcastManager;
    private EqualizerController eqController;
    /**
     * Filled in setupEqualizer in band order, so list index i is band i and matches bandValues[i]
     * and the index each bar reports to its listener.
     */
    private List<VerticalSeekBar> seekBars = new ArrayList();
    /**
     * Band values last sent or about to be sent. It is always replaced by a copy of a preset
     * array, never by the array itself, because drags write into it.
     */
    private int[] bandValues = new int[8];
    /**
     * Position in the preset grid: 0..5 are fixed presets and 6 is the custom one. It decides both
     * the highlighted item and which mode is sent.
     */
    private int presetIndex = 0;

    /**
     * Only persists the eight values. It neither sends them nor changes the selected preset.
     * getPresetValues later reads position 6 back from the "coustom1" pref.
     */
    private void saveCustomPreset(int[] values) {
        EqPreset customEq = new EqPreset("coustom1", values[0], values[1], values[2], values[3], values[4], values[5], values[6], values[7]);
        Log.e("TAGB", "saveBtnPress: " + customEq.toString());
        AppContent.getInstance().putPref(customEq.getKey(), customEq.toString());
    }

    private IntentFilter createEqFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("DEVICE_EQ_MODE");
        return filter;
    }

    /**
     * The device mode is written to shared volumeSettings before updateSeekBars, because
     * updateSeekBars takes its preset position from that field.
     */
    private BroadcastReceiver eqReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "DEVICE_EQ_MODE":
                    // payload[0] is the mode. For 255 the band values follow from payload[1], so
                    // the payload needs eqValues.length + 1 entries.
                    DeviceMessage message = (DeviceMessage) intent.getSerializableExtra("DEVICE_EQ_MODE");
                    int[] payload = (int[]) message.getData();
                    AppContent.getInstance().volumeSettings.eqMode = payload[0];
                    if (payload[0] == 255) {
                        for (int i = 0; i < AppContent.getInstance().volumeSettings.eqValues.length; i++) {
                            AppContent.getInstance().volumeSettings.eqValues[i] = payload[i + 1];
                        }
                    }

                    updateSeekBars();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Takes the preset position from volumeSettings.eqMode, loads its values and puts them on the
     * bars. For example, eqMode 4 gives presetIndex 2 and so LampTables.rangeTable1. For eqMode
     * 255 it loads the saved custom preset, not the eqValues just received.
     */
    private void updateSeekBars() {
        // Device EQ mode to position in the preset list; 255 is the custom preset
        switch (AppContent.getInstance().volumeSettings.eqMode) {
            case 0:
                presetIndex = 0;
                break;
            case 1:
                presetIndex = 3;
                break;
            case 2:
                presetIndex = 4;
                break;
            case 3:
                presetIndex = 5;
                break;
            case 4:
                presetIndex = 2;
                break;
            case 5:
                presetIndex = 1;
                break;
            case 255:
                presetIndex = 6;
                break;
            // An unknown mode leaves presetIndex as it was, so the previous preset's values are
            // shown again.
            default:
                break;
        }

        int[] values = getPresetValues(presetIndex);
        // The copy keeps later drags, which write bandValues[index], from changing the shared
        // LampTables arrays. getPresetValues can return those arrays directly, even for an empty
        // custom preset.
        bandValues = values.clone();
        for (int i = 0; i < 8; i++) {
            seekBars.get(i).setProgress(values[i]);
        }
        // Redraws the grid so the highlight follows the new presetIndex.
        presetAdapter.notifyDataSetChanged();
    }

    /**
     * Must run after binding is inflated, because it reads the RecyclerView, the bars and the
     * buttons from it.
     */
    private void setupEqualizer() {
        eqController = BtManager.getInstance().attach(new EqualizerController());
        broadcastManager = LocalBroadcastManager.getInstance(getActivity());

        presetAdapter = new MultiTypeRecyclerAdapter<Map<String, Object>>(
                getActivity(), buildPresetItems(), new ViewTypeProvider<Map<String, Object>>() {
            @Override
            public int getLayoutId(int viewType) {
                return R.layout.lb_equilizer_item;
            }

            @Override
            public int getItemViewType(int viewType, Map<String, Object> dataObject) {
                return 0;
            }
        }) {
            @Override
            public void convert(ItemViewHolder holder, Map<String, Object> itemData, int position) {
                holder.setText(R.id.lb_eq_item_tv, itemData.get("text").toString());

                // The item at presetIndex uses its "imgch" image and the select_play_item colour.
                // All others use "img" and white.
                if (presetIndex == position) {
                    holder.setImageRes(R.id.lb_eq_item_img, (int) itemData.get("imgch"));
                    holder.setTextColor(R.id.lb_eq_item_tv, getResources().getColor(R.color.select_play_item));
                } else {
                    holder.setImageRes(R.id.lb_eq_item_img, (int) itemData.get("img"));
                    holder.setTextColor(R.id.lb_eq_item_tv, getResources().getColor(R.color.white));
                }

                holder.setClickListener(R.id.lb_eq_item_ly, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The same sequence as updateSeekBars, run from a tap: select, copy the
                        // values, move the bars, redraw so the old highlight clears.
                        presetIndex = position;
                        bandValues = getPresetValues(position).clone();

                        for (int i = 0; i < 8; i++) {
                            seekBars.get(i).setProgress(bandValues[i]);
                        }
                        notifyDataSetChanged();

                        // Preset list position back to the device EQ mode
                        int mode = 0;
                        // Inverse of the mapping in updateSeekBars. Position 0 keeps mode 0, and
                        // position 6 keeps 0 here but takes the other branch below.
                        switch (presetIndex) {
                            case 1:
                                mode = 5;
                                break;
                            case 2:
                                mode = 4;
                                break;
                            case 3:
                                mode = 1;
                                break;
                            case 4:
                                mode = 2;
                                break;
                            case 5:
                                mode = 3;
                                break;
                        }

                        // Fixed presets send only a mode number. The custom preset records 255 and
                        // sends the eight band values instead, here those just loaded from the
                        // saved pref.
                        if (presetIndex != 6) {
                            eqController.setMode(mode);
                            AppContent.getInstance().volumeSettings.eqMode = mode;
                        } else {
                            AppContent.getInstance().volumeSettings.eqMode = 255;
                            sendBandValues();
                        }
                    }
                });
            }
        };

        binding.lbEqualizerList.setLayoutManager(new GridLayoutManager(getActivity(), 4));
        binding.lbEqualizerList.setAdapter(presetAdapter);

        // Clearing first keeps the list at exactly eight bars if the view is created again for the
        // same fragment.
        seekBars.clear();
        seekBars.add(binding.eqSeekbar1);
        seekBars.add(binding.eqSeekbar2);
        seekBars.add(binding.eqSeekbar3);
        seekBars.add(binding.eqSeekbar4);
        seekBars.add(binding.eqSeekbar5);
        seekBars.add(binding.eqSeekbar6);
        seekBars.add(binding.eqSeekbar7);
        seekBars.add(binding.eqSeekbar8);

        // The index given here comes back in onProgressChanged and onProgressCommitted and selects
        // the entry of bandValues to change.
        for (int i = 0; i < seekBars.size(); i++) {
            seekBars.get(i).setListener(this, i);
        }

        binding.lbEqResetBtn.setOnClickListener(this);
        binding.lbEqSaveBtn.setOnClickListener(this);
    }

    /**
     * Builds one map per label with the keys "text", "img" and "imgch", read from three parallel
     * resource arrays at the same index. getResourceId yields 0 when an image array has no entry
     * at that index.
     */
    private ArrayList<Map<String, Object>> buildPresetItems() {
        ArrayList<Map<String, Object>> data = new ArrayList();
        String[] itemsStr = getResources().getStringArray(R.array.lb_equilizer_tv_daytime);
        TypedArray images = getResources().obtainTypedArray(R.array.lb_equilizer_img_daytime);
        TypedArray checkedImgs = getResources().obtainTypedArray(R.array.lb_equilizer_img_ch);

        for (int i = 0; i < itemsStr.length; i++) {
            Map<String, Object> item = new HashMap();
            item.put("text", itemsStr[i]);
            item.put("img", images.getResourceId(i, 0));
            item.put("imgch", checkedImgs.getResourceId(i, 0));
            data.add(item);
        }
        // TypedArrays are recycled once all ids have been copied into the maps.
        images.recycle();
        checkedImgs.recycle();
        return data;
    }

    /**
     * Repaints only on the change to position 6, so a drag does not redraw the grid on every
     * sample. It does not touch volumeSettings.eqMode or send anything.
     */
    private void switchToCustomPreset() {
        if (presetIndex != 6) {
            presetIndex = 6;
            presetAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Sends whatever bandValues holds at the time of the call. Callers fill it first.
     */
    private void sendBandValues() {
        eqController.setCustomEq(bandValues);
    }

    /**
     * Positions 0..5 return fixed LampTables arrays. Position 6 reads the "coustom1" pref under keys
     * "seek1" to "seek8" and falls back to rangeTable5 when nothing is stored. Any other position
     * returns null. A stored value that is not integer text throws NumberFormatException.
     */
    private int[] getPresetValues(int presetIndex) {
        int[] result;
        switch (presetIndex) {
            case 0:
                result = LampTables.rangeTable5;
                break;
            case 1:
                result = LampTables.rangeTable6;
                break;
            case 2:
                result = LampTables.rangeTable1;
                break;
            case 3:
                result = LampTables.rangeTable3;
                break;
            case 4:
                result = LampTables.rangeTable4;
                break;
            case 5:
                result = LampTables.rangeTable2;
                break;
            case 6:
                result = new int[8];
                JSONObject jsonObject = JSON.parseObject(AppContent.getInstance().getStringPref("coustom1"));
                if (jsonObject != null) {
                    for (int i = 0; i < 8; i++) {
                        result[i] = Integer.parseInt(jsonObject.getString("seek" + (i + 1)));
                    }
                } else {
                    result = LampTables.rangeTable5;
                }
                break;
            default:
                result = null;
        }
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        binding = DataBindingUtil.inflate(inflater, R.layout.lb_eq_equilizer, container, false);
        setupEqualizer();
        return binding.getRoot();
    }

    /**
     * The bands go to the device only when a drag is committed, not on every progress step.
     */
    @Override
    public void onProgressCommitted(int progress, int index) {
        sendBandValues();
    }

    @Override
    public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser, int index) {
        // Only changes flagged fromUser edit bandValues and switch to the custom preset.
        if (fromUser) {
            bandValues[index] = progress;
            switchToCustomPreset();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lb_eq_reset_btn:
                // Reset puts every bar and every entry of bandValues at 12, marks the custom
                // preset and sends right away. The saved custom preset is left unchanged.
                for (int i = 0; i < 8; i++) {
                    seekBars.get(i).setProgress(12);
                    bandValues[i] = 12;
                }
                switchToCustomPreset();
                sendBandValues();
                break;
            case R.id.lb_eq_save_btn:
                // Save reads the bars again rather than trusting bandValues, then stores them
                // without sending.
                for (int k = 0; k < 8; k++) {
                    bandValues[k] = seekBars.get(k).getProgress();
                }
                saveCustomPreset(bandValues);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The bars are brought up to date before the receiver is registered. Broadcasts that
        // arrived while paused were not received, so this call syncs from volumeSettings.
        updateSeekBars();
        broadcastManager.registerReceiver(eqReceiver, createEqFilter());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the receiver never touches the views while
        // the fragment is paused.
        broadcastManager.unregisterReceiver(eqReceiver);
    }
}
