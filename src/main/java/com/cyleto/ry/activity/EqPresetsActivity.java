/*
 * Shows a two-column grid of equalizer presets and sends the chosen one to the device through
 * CwBluetoothPower. The list is built once by loadPresets: entries from resource arrays, then each
 * saved DatabaseEntity, then a final entry that opens the custom editor. Positions 0 to 4 map to
 * fixed range tables and EQ type codes, and saved presets send their own eight values.
 * selectedIndex controls which row shows its pressed background. It is read from the shared
 * volumeSettings on create, written back in onPause, and replaced by ACTION_EQ_CHANGE events while
 * the activity is started. Long-pressing a saved preset opens a popup to rename or delete it.
 */
package com.cyleto.ry.activity;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.buildwin.power.cwpower.CwBluetoothPower;
import com.cyleto.ry.R;
import com.cyleto.ry.adapter.ItemViewHolder;
import com.cyleto.ry.adapter.MultiTypeRecyclerAdapter;
import com.cyleto.ry.adapter.ViewTypeProvider;
import com.cyleto.ry.base.AppContent;
import com.cyleto.ry.base.BaseActivity;
import com.cyleto.ry.base.DatabaseEntity;
import com.cyleto.ry.event.MessageEvent;
import com.cyleto.ry.lamp.LampTables;
import com.cyleto.ry.ui.EqSaveDialog;
import com.cyleto.ry.util.ActivityHelper;
import com.cyleto.ry.util.ToastHelper;
import com.cyleto.ry.view.PopupHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.litepal.crud.DataSupport;

public class EqPresetsActivity extends BaseActivity {
    /**
     * Built inside initViews as an anonymous subclass, so its convert method can reach the
     * activity's fields and listeners.
     */
    private MultiTypeRecyclerAdapter presetAdapter;
    private CwBluetoothPower bluetoothPower;
    private PopupWindow popupWindow;
    /**
     * Each map holds "normal" and "press" background resource ids and "data", which is the saved
     * DatabaseEntity or null for the other entries.
     */
    private ArrayList<Map<String, Object>> presetItems = new ArrayList<>();
    private RecyclerView eqList;
    /**
     * Adapter position of the highlighted row, or -1 when none is highlighted; it is also the key
     * for which values get sent.
     */
    private int selectedIndex = -1;
    /**
     * Values of the last applied preset; they are written to volumeSettings in onPause, so they
     * must match selectedIndex at that point.
     */
    private int[] eqValues;
    /**
     * Inflated once and reused for every long press; its button listeners are replaced on each
     * press so they capture that row's data and position.
     */
    private ViewGroup popupView;
    private ToastHelper toastHelper;


    /**
     * Runs after initViews because it needs eqList and presetAdapter. A pending position of -1
     * means nothing to restore. Otherwise it scrolls there once and resets the value to -1, so a
     * later create does not scroll again.
     */
    private void restoreSelection() {
        if (AppContent.getInstance().volumeSettings.getPendingPosition() == -1) {
            return;
        }
        eqList.scrollToPosition(AppContent.getInstance().volumeSettings.getPendingPosition());
        presetAdapter.notifyDataSetChanged();
        AppContent.getInstance().volumeSettings.setPendingPosition(-1);
    }

    /**
     * Order matters: eqValues and selectedIndex come from volumeSettings, and presetItems must be
     * filled by loadPresets before the adapter is created around that same list.
     */
    private void initViews() {
        bluetoothPower = CwBluetoothPower.getInstance();
        //顶部
        homeMenuIcon = (ImageView) findViewById(R.id.home_menu);
        homeMenuIcon.setOnClickListener(menuClickListener);
        eqMenuIcon = (ImageView) findViewById(R.id.eq_menu);
        eqMenuIcon.setOnClickListener(menuClickListener);
        lampMenuIcon = (ImageView) findViewById(R.id.lamp_menu);
        lampMenuIcon.setOnClickListener(menuClickListener);
        eqMenuIcon.setImageResource(R.mipmap.eqmenu_ch);

        // Passing a null root inflates the popup layout detached, ready to be handed to
        // PopupHelper on each long press.
        popupView = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.eqpresets_popupwindow, null);
        eqValues = AppContent.getInstance().volumeSettings.getPresetValues();
        toastHelper=new ToastHelper(this);
        eqList = (RecyclerView) findViewById(R.id.eq_list);
        // loadPresets appends to the presetItems field, and its return value is not needed here. A
        // second call would add every entry again.
        loadPresets();
        selectedIndex = AppContent.getInstance().volumeSettings.eqIndex;
        presetAdapter = new MultiTypeRecyclerAdapter(this, presetItems, new ViewTypeProvider() {
            @Override
            public int getLayoutId(int viewType) {
                return R.layout.eq_list_item;
            }

            @Override
            public int getItemViewType(int position, Object item) {
                return 0;
            }
        }) {
            @Override
            public void convert(final ItemViewHolder holder, Object item, final int position) {
                final Map<String, Object> itemData = (Map<String, Object>) item;
                final DatabaseEntity data = (DatabaseEntity) itemData.get("data");
                final TextView eqText = holder.getView(R.id.eq_list_item_tv);
                // Only saved presets carry a DatabaseEntity, so only they show a name. Other rows
                // hide the label but keep its space with INVISIBLE.
                if (data != null) {
                    eqText.setVisibility(View.VISIBLE);
                    eqText.setText(data.getName());
                } else {
                    eqText.setVisibility(View.INVISIBLE);
                }
                // Recycled holders are always given both a background and a text colour, so no
                // stale pressed look remains from another row.
                if (selectedIndex != position) {
                    holder.setBackgroundRes(R.id.eq_list_item, ((Integer) itemData.get("normal")).intValue());
                    eqText.setTextColor(ContextCompat.getColor(EqPresetsActivity.this,R.color.white));
                } else {
                    holder.setBackgroundRes(R.id.eq_list_item, ((Integer) itemData.get("press")).intValue());
                    eqText.setTextColor(ContextCompat.getColor(EqPresetsActivity.this,R.color.eq_press));
                }
                holder.setClickListener(R.id.eq_list_item, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The last entry is always the trailing one added by loadPresets, whose
                        // data is null, so the "id" extra sent here is 0. "size" passes the
                        // current entry count.
                        if (position == presetItems.size() - 1) {
                            Intent intent = new Intent(EqPresetsActivity.this, CustomEqAcitivity.class);
                            intent.putExtra("id", data != null ? data.getId() : 0);
                            intent.putExtra("size",presetItems.size());
                            jumpToActivity(intent);
                        } else if (selectedIndex != position) {
                            presetAdapter.notifyItemChanged(position);
                            presetAdapter.notifyItemChanged(selectedIndex);
                            selectedIndex = position;
                            // The pairing of index, table and type code is fixed as written and
                            // does not follow index order. For example, index 1 uses rangeTable1
                            // with type 4, and index 4 uses rangeTable4 with type 2.
                            if (selectedIndex == 0) {
                                eqValues = LampTables.rangeTable5;
                                bluetoothPower.getPowerControl().setEqType(0);
                            } else if (selectedIndex == 1) {
                                eqValues = LampTables.rangeTable1;
                                bluetoothPower.getPowerControl().setEqType(4);
                            } else if (selectedIndex == 2) {
                                eqValues = LampTables.rangeTable3;
                                bluetoothPower.getPowerControl().setEqType(1);
                            } else if (selectedIndex == 3) {
                                eqValues = LampTables.rangeTable2;
                                bluetoothPower.getPowerControl().setEqType(3);
                            } else if (selectedIndex == 4) {
                                eqValues =LampTables.rangeTable4;
                                bluetoothPower.getPowerControl().setEqType(2);
                            } else {
                                // Saved presets send their own values, so getSeeks must hold at
                                // least 8 entries.
                                eqValues = data.getSeeks();
                                bluetoothPower.getPowerControl().CustomEqType(eqValues[0],
                                        eqValues[1], eqValues[2], eqValues[3], eqValues[4], eqValues[5],  eqValues[6],  eqValues[7]
                                );
                            }
                        }

                    }
                });
                // Only saved presets can be long-pressed: positions above 4 that are not the
                // trailing entry. Other rows clear the listener so a recycled holder does not keep
                // one from a saved row.
                if (position > 4 && position != presetItems.size() - 1) {
                    holder.setLongClickListener(R.id.eq_list_item, new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // The listener is rebuilt on each long press. eq_back matches no case
                            // in the switch, so it only reaches the dismiss below.
                            popupWindow = PopupHelper.showAtBottom(EqPresetsActivity.this, popupView);
                            View.OnClickListener listener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    switch (v.getId()) {
                                        case R.id.eq_rename:
                                            EqSaveDialog dialog = new EqSaveDialog();
                                            dialog.show(getFragmentManager(), "save");
                                            // The rename dialog is prefilled with the preset's
                                            // current name, or with a default label when that name
                                            // is empty.
                                            dialog.setDefaultName(data.getName().equals("") ? "PRESETS 1"
                                             : data.getName());
                                            dialog.setCallback(new EqSaveDialog.SaveCallback() {
                                                @Override
                                                public void onNameEmpty() {
                                                    toastHelper.show("Can not be empty",1000);
                                                }

                                                @Override
                                                public void onNameSaved(String name) {
                                                    data.setName(name);
                                                    data.save();
                                                    notifyItemChanged(position);
                                                }
                                            });
                                            break;
                                        case R.id.eq_delete:
                                            // The entity is removed from the database and from the
                                            // list before the adapter is told. selectedIndex is
                                            // then shifted so it keeps pointing at the same
                                            // preset. For example, with selectedIndex 7, deleting
                                            // position 5 makes it 6, and deleting the selected row
                                            // clears it to -1.
                                            data.delete();
                                            presetItems.remove(position);
                                            presetAdapter.notifyItemRemoved(position);
                                            if(position==selectedIndex){
                                                selectedIndex=-1;
                                            }else if(position<selectedIndex){
                                                selectedIndex--;
                                            }
                                            // Rebinds every row from the removed position to the
                                            // end so each one captures its new position. For
                                            // example, with 9 entries left after deleting position
                                            // 5, rows 5 to 8 are rebound.
                                            if(position!=presetItems.size())
                                            notifyItemRangeChanged(position, presetItems.size() - position);
                                            break;
                                    }
                                    popupWindow.dismiss();
                                }
                            };
                            popupView.findViewById(R.id.eq_rename).setOnClickListener(listener);
                            popupView.findViewById(R.id.eq_delete).setOnClickListener(listener);
                            popupView.findViewById(R.id.eq_back).setOnClickListener(listener);

                            return true;
                        }
                    });
                } else {
                    holder.setLongClickListener(R.id.eq_list_item, null);
                }
            }
        };
        // Two columns, so rows fill left to right in list order.
        eqList.setLayoutManager(new GridLayoutManager(this, 2));
        eqList.setAdapter(presetAdapter);

    }

    /**
     * Fills presetItems in three groups, and the order defines positions: the resource entries
     * first, then saved presets, then the editor entry. The press array is read at the same index
     * as the normal array, so it needs at least as many entries. A missing id falls back to 0.
     */
    private ArrayList<Map<String, Object>> loadPresets() {
        TypedArray normalIcons = this.getResources().obtainTypedArray(R.array.eq_presets_normal);
        TypedArray pressIcons = this.getResources().obtainTypedArray(R.array.eq_presets_press);
        for (int i = 0; i < normalIcons.length(); i++) {
            Map<String, Object> item = new ArrayMap<>();
            item.put("normal", normalIcons.getResourceId(i, 0));
            item.put("press", pressIcons.getResourceId(i, 0));
            item.put("data", null);
            presetItems.add(item);
        }
        // TypedArray instances must be recycled after use; the ids have already been copied into
        // the maps.
        normalIcons.recycle();
        pressIcons.recycle();
        // Saved presets follow in the order findAll returns them, so their positions start right
        // after the resource entries.
        List<DatabaseEntity> entities = DataSupport.findAll(DatabaseEntity.class);
        for (DatabaseEntity entity : entities) {
            Map<String, Object> item = new ArrayMap<>();
            item.put("normal", R.mipmap.scene_custom);
            item.put("press", R.mipmap.scene_custom_on);
            item.put("data", entity);
            presetItems.add(item);
        }
        // Trailing entry with null data; its click opens CustomEqAcitivity instead of applying
        // values.
        Map<String, Object> item = new ArrayMap<>();
        item.put("normal", R.mipmap.scene_customize);
        item.put("press", R.mipmap.scene_customize_on);
        item.put("data", null);
        presetItems.add(item);
        return presetItems;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.eq_presets_layout);
        returnToMain = true;
        ActivityHelper.addActivity(this);
        ActivityHelper.cleanUp();
        ActivityHelper.setCurrent(this.getClass());
        initViews();
        // Must run after initViews, which creates eqList and the adapter it uses.
        restoreSelection();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (popupWindow != null) {
            popupWindow.dismiss();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Persists the selection and values whenever the screen leaves the foreground, so the next
        // initViews and any event handler read current state.
        AppContent.getInstance().volumeSettings.eqIndex = selectedIndex;
        AppContent.getInstance().volumeSettings.setPresetValues(eqValues
        );
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration is paired with onStop, so ACTION_EQ_CHANGE events are only handled while
        // the activity is started.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void useEvent(MessageEvent event) {
        switch (event.getAction()) {
            case "ACTION_EQ_CHANGE":
                // Another screen reports the new index through eqIndex. The new and
                // previous positions are both passed before selectedIndex is updated.
                presetAdapter.notifyItemChanged(AppContent.getInstance().volumeSettings.eqIndex);
                presetAdapter.notifyItemChanged(selectedIndex);
                selectedIndex = AppContent.getInstance().volumeSettings.eqIndex;
                // Values are taken from volumeSettings as well, so they match the index set by the
                // sender.
                eqValues = AppContent.getInstance().volumeSettings.getPresetValues();
                break;
        }
    }
}
