/*
 * Shows a fixed grid of lamp scenes that works as a toggle: tapping a scene selects it and sends
 * it to the device, and tapping the selected scene turns it off. Scene 0 switches music rhythm
 * through a MusicController, and other positions send setSceneMode. selectedScene is loaded from
 * volumeSettings.sceneIndex and reloaded when a local DEVICE_LAMP_SCENE_MODE broadcast arrives. It
 * is saved back in onStop. Every tap also stores "sencestate" in preferences: 2 after selecting
 * and 3 after clearing.
 */
package com.cyleto.ry.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.cyleto.library.BtManager;
import com.cyleto.library.controller.LightController;
import com.cyleto.library.controller.MusicController;
import com.cyleto.ry.R;
import com.cyleto.ry.adapter.BaseRecyclerAdapter;
import com.cyleto.ry.adapter.ItemViewHolder;
import com.cyleto.ry.adapter.StyleGridLayoutManager;
import com.cyleto.ry.base.AppContent;
import com.cyleto.ry.base.BaseActivity;
import com.cyleto.ry.util.ActivityHelper;

import java.util.ArrayList;
import java.util.Map;

public class LampPresetsActivity extends BaseActivity {
    private BaseRecyclerAdapter sceneAdapter;
    private RecyclerView presetList;
    private LightController lightController;
    /**
     * Adapter position of the active scene, or -1 when none is active; convert uses it to choose
     * each row's background.
     */
    private int selectedScene = -1;
    /**
     * Rebinds the whole list because only the new index is known here, not which row was lit
     * before.
     */
    private BroadcastReceiver sceneReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "DEVICE_LAMP_SCENE_MODE":
                    selectedScene = AppContent.getInstance().volumeSettings.sceneIndex;
                    sceneAdapter.notifyDataSetChanged();
                    break;

            }
        }
    };
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Only DEVICE_LAMP_SCENE_MODE is accepted, so the receiver's switch needs no other case.
     */
    private IntentFilter createSceneFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("DEVICE_LAMP_SCENE_MODE");
        return filter;
    }

    private void initViews() {
        lightController= BtManager.getInstance().attach(new LightController());
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Registered here and unregistered in onDestroy, so broadcasts reach the list for the
        // activity's whole lifetime.
        localBroadcastManager.registerReceiver(sceneReceiver, createSceneFilter());
        homeMenuIcon = (ImageView) findViewById(R.id.home_menu);
        homeMenuIcon.setOnClickListener(menuClickListener);
        eqMenuIcon = (ImageView) findViewById(R.id.eq_menu);
        eqMenuIcon.setOnClickListener(menuClickListener);
        lampMenuIcon = (ImageView) findViewById(R.id.lamp_menu);
        lampMenuIcon.setOnClickListener(menuClickListener);

        // Read before the adapter exists, so the first bind already highlights the stored scene.
        selectedScene = AppContent.getInstance().volumeSettings.sceneIndex;
        presetList = (RecyclerView) findViewById(R.id.secen_list);
        sceneAdapter = new BaseRecyclerAdapter(this, R.layout.secen_list_item, loadScenes()) {
            @Override
            public void convert(ItemViewHolder holder, Object item, final int position) {
                Map<String, Object> itemData = (Map<String, Object>) item;
                // Picks the pressed icon only for the selected row; every bind sets a background,
                // so recycled holders never keep a stale one.
                holder.setBackgroundRes(R.id.secen_list_item, ((Integer) itemData.get(selectedScene != position ? "normal" : "press")).intValue());
                holder.setClickListener(R.id.secen_list_item, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Selecting a new scene rebinds the tapped row and the old one. For
                        // example, with scene 2 lit, tapping position 4 rebinds rows 4 and 2 and
                        // sends setSceneMode(5), which is the position plus one.
                        if (selectedScene != position) {
                            sceneAdapter.notifyItemChanged(position);
                            sceneAdapter.notifyItemChanged(selectedScene);
                            selectedScene = position;
                            if (selectedScene == 0) {
                                // A new MusicController is attached on each tap of scene 0, both
                                // to turn rhythm on and to turn it off.
                                BtManager.getInstance().attach(new MusicController()).setRhythm(true);
                            } else {
                                lightController.setSceneMode(position+1);
                            }
                            AppContent.getInstance().putPref("sencestate", 2);
                        } else {
                            // Tapping the lit scene clears the selection and sends the matching
                            // off command: rhythm false for position 0, scene mode 0 for the
                            // others.
                            sceneAdapter.notifyItemChanged(selectedScene);
                            selectedScene = -1;
                            if (position == 0) {
                                BtManager.getInstance().attach(new MusicController()).setRhythm(false);
                            } else {
                                lightController.setSceneMode(0);
                            }
                            AppContent.getInstance().putPref("sencestate", 3);
                        }
                    }
                });
            }
        };
        StyleGridLayoutManager gridLayoutManager = new StyleGridLayoutManager(this, 2);
        // Vertical scrolling is turned off, so the grid shows only as many rows as fit on screen.
        gridLayoutManager.setVerticalScrollEnabled(false);
        presetList.setLayoutManager(gridLayoutManager);
        presetList.setAdapter(sceneAdapter);
    }

    /**
     * The press array is read at the same index as the normal array, so it needs at least as many
     * entries. Both TypedArrays are recycled once their ids are copied.
     */
    private ArrayList<Map<String, Object>> loadScenes() {
        ArrayList<Map<String, Object>> items = new ArrayList<>();

        TypedArray normalIcons = getResources().obtainTypedArray(R.array.presets_normal);
        TypedArray pressIcons = getResources().obtainTypedArray(R.array.presets_press);

        for (int i = 0; i < normalIcons.length(); i++) {
            Map<String, Object> item = new ArrayMap<>();
            item.put("normal", normalIcons.getResourceId(i, 0));
            item.put("press", pressIcons.getResourceId(i, 0));
            items.add(item);
        }
        normalIcons.recycle();
        pressIcons.recycle();
        return items;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lamp_presets_layout);
        returnToMain = true;
        ActivityHelper.addActivity(this);
        ActivityHelper.cleanUp();
        ActivityHelper.setCurrent(this.getClass());
        initViews();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        localBroadcastManager.unregisterReceiver(sceneReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saving in onStop means the stored index is current whenever another screen starts after
        // this one stops.
        AppContent.getInstance().volumeSettings.sceneIndex = selectedScene;
    }
}
