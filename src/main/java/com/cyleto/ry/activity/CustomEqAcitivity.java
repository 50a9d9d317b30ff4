/*
 * Edits an eight-band EQ preset stored with LitePal. The intent's "id" picks an existing
 * DatabaseEntity row, or 0 starts a new unnamed one with every band at 12. The intent's "size"
 * feeds the default name and the indices written back on save. User drags on the bars go into the
 * gains array, applyGains copies that array into the entity, and the save dialog names and
 * persists it. After a successful save the gains and a pending position go into the shared volume
 * settings, and the screen moves to EqPresetsActivity.
 */
package com.cyleto.ry.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.cyleto.ry.R;
import com.cyleto.ry.base.AppContent;
import com.cyleto.ry.base.BaseActivity;
import com.cyleto.ry.base.DatabaseEntity;
import com.cyleto.ry.util.ActivityHelper;
import com.cyleto.ry.util.ToastHelper;
import com.cyleto.ry.ui.EqSaveDialog;
import com.cyleto.ry.view.VerticalSeekBar;

import org.litepal.crud.DataSupport;

public class CustomEqAcitivity extends BaseActivity implements View.OnClickListener, VerticalSeekBar.SeekListener {
    private VerticalSeekBar seekBar1, seekBar2, seekBar3, seekBar4, seekBar5, seekBar6, seekBar7, seekBar8;
    private Button saveButton;
    private Button resetButton;
    private int presetId;
    private int presetSize;
    private DatabaseEntity currentPreset;
    private ToastHelper toastHelper;
    /**
     * One gain per band, indexed by each bar's listener id from 0 to 7; 12 is also the value the
     * reset button returns every band to.
     */
    private int[] gains = {12, 12, 12, 12, 12, 12, 12, 12};

    private void initViews() {
        homeMenuIcon = (ImageView) findViewById(R.id.home_menu);
        homeMenuIcon.setOnClickListener(menuClickListener);
        eqMenuIcon = (ImageView) findViewById(R.id.eq_menu);
        eqMenuIcon.setOnClickListener(menuClickListener);
        lampMenuIcon = (ImageView) findViewById(R.id.lamp_menu);
        lampMenuIcon.setOnClickListener(menuClickListener);
        eqMenuIcon.setImageResource(R.mipmap.eqmenu_ch);

        presetId = getIntent().getIntExtra("id", 0);
        // An id of 0, which is also the default when the extra is absent, builds a new unsaved
        // entity from the default gains instead of reading the database.
        if (presetId == 0) {
            currentPreset = new DatabaseEntity("", gains[0], gains[1], gains[2], gains[3], gains[4], gains[5], gains[6], gains[7]);
        } else {
            currentPreset = DataSupport.find(DatabaseEntity.class, presetId);
            // For an existing preset the array is replaced by the stored values, so later drags
            // edit those values.
            gains = currentPreset.getSeeks();
        }
        // Defaults to 0 when absent; a save then offers "PRESETS 0" as the name and writes -1 as
        // both eqIndex and pending position.
        presetSize = getIntent().getIntExtra("size", 0);
        toastHelper = new ToastHelper(CustomEqAcitivity.this);
        seekBar1 = (VerticalSeekBar) findViewById(R.id.eq_seekbar1);
        seekBar1.setListener(this, 0);
        seekBar2 = (VerticalSeekBar) findViewById(R.id.eq_seekbar2);
        seekBar2.setListener(this, 1);
        seekBar3 = (VerticalSeekBar) findViewById(R.id.eq_seekbar3);
        seekBar3.setListener(this, 2);
        seekBar4 = (VerticalSeekBar) findViewById(R.id.eq_seekbar4);
        seekBar4.setListener(this, 3);
        seekBar5 = (VerticalSeekBar) findViewById(R.id.eq_seekbar5);
        seekBar5.setListener(this, 4);
        seekBar6 = (VerticalSeekBar) findViewById(R.id.eq_seekbar6);
        seekBar6.setListener(this, 5);
        seekBar7 = (VerticalSeekBar) findViewById(R.id.eq_seekbar7);
        seekBar7.setListener(this, 6);
        seekBar8 = (VerticalSeekBar) findViewById(R.id.eq_seekbar8);
        seekBar8.setListener(this, 7);
        // Each bar is positioned from the preset's stored gain, which the gains array also holds.
        seekBar1.setProgress(currentPreset.getSeek1());
        seekBar2.setProgress(currentPreset.getSeek2());
        seekBar3.setProgress(currentPreset.getSeek3());
        seekBar4.setProgress(currentPreset.getSeek4());
        seekBar5.setProgress(currentPreset.getSeek5());
        seekBar6.setProgress(currentPreset.getSeek6());
        seekBar7.setProgress(currentPreset.getSeek7());
        seekBar8.setProgress(currentPreset.getSeek8());
        saveButton = (Button) findViewById(R.id.custom_eq_save);
        saveButton.setOnClickListener(CustomEqAcitivity.this);
        resetButton = (Button) findViewById(R.id.custom_eq_reset);
        resetButton.setOnClickListener(CustomEqAcitivity.this);
    }

    /**
     * The entity's gains change only here, so bar moves reach the entity only when save or reset
     * calls this.
     */
    private void applyGains() {
        currentPreset.setSeek1(gains[0]);
        currentPreset.setSeek2(gains[1]);
        currentPreset.setSeek3(gains[2]);
        currentPreset.setSeek4(gains[3]);
        currentPreset.setSeek5(gains[4]);
        currentPreset.setSeek6(gains[5]);
        currentPreset.setSeek7(gains[6]);
        currentPreset.setSeek8(gains[7]);
    }

    private void onGainsChanged() {
    }


    @Override
    public void onProgressCommitted(int value, int index) {
        onGainsChanged();
    }

    @Override
    public void onProgressChanged(VerticalSeekBar seekbar, int progress, boolean fromUser, int id) {
        // Only moves flagged as coming from the user are recorded, so progress set from code does
        // not change gains through this path.
        if (fromUser) {
            gains[id] = progress;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.custom_eq_save:
                EqSaveDialog dialog = new EqSaveDialog();
                dialog.show(getFragmentManager(), "save");
                // A preset with an empty name is offered "PRESETS " plus the size extra, e.g. size
                // 3 gives "PRESETS 3"; a preset that already has a name keeps it.
                dialog.setDefaultName(currentPreset.getName().equals("") ? "PRESETS " + presetSize : currentPreset.getName());
                dialog.setCallback(new EqSaveDialog.SaveCallback() {
                    @Override
                    public void onNameSaved(String name) {
                        currentPreset.setName(name);
                        applyGains();
                        // LitePal's save stores the row and returns false on failure, in which
                        // case the screen stays open and nothing is written to the shared
                        // settings.
                        if (currentPreset.save()) {

                            onGainsChanged();
                            // eqIndex and the pending position below are both the size extra minus
                            // one, e.g. size 3 gives index 2.
                            AppContent.getInstance().volumeSettings.eqIndex = getIntent().getIntExtra("size", 0) - 1;

                            Intent i = new Intent(CustomEqAcitivity.this, EqPresetsActivity.class);
                            AppContent.getInstance().volumeSettings.setPresetValues(gains);
                            AppContent.getInstance().volumeSettings.setPendingPosition(presetSize - 1);
                            jumpToActivity(i);
                        }
                    }

                    @Override
                    public void onNameEmpty() {
                        toastHelper.show("Can not be empty", 1000);
                    }
                });
                break;
            case R.id.custom_eq_reset:
                seekBar1.setProgress(12);
                seekBar2.setProgress(12);
                seekBar3.setProgress(12);
                seekBar4.setProgress(12);
                seekBar5.setProgress(12);
                seekBar6.setProgress(12);
                seekBar7.setProgress(12);
                seekBar8.setProgress(12);
                // The array is filled directly because the listener records only user moves;
                // applyGains then updates the entity without saving it.
                java.util.Arrays.fill(gains, 12);
                applyGains();
                onGainsChanged();
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_eq_layout);
        returnToMain = true;

        ActivityHelper.addActivity(this);
        ActivityHelper.cleanUp();
        ActivityHelper.setCurrent(getClass());
        // Runs after setContentView because it looks up every view from that layout.
        initViews();
    }

}
