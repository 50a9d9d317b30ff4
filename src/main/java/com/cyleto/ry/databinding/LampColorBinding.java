/*
 * Holds typed references to the lamp colour panel under a LinearLayout root. It covers a
 * ColorReelView picker, an on/off CheckBox, a RadioGroup of six colour RadioButtons with a
 * separate preset Button, and a brightness SeekBar. Views are resolved once in the constructor by
 * slot number from the static id table; nothing is bound by expression. The dirty flag is set by
 * invalidateAll and cleared by executeBindings, and that pair is all the rebind cycle does here.
 */
package com.cyleto.ry.databinding;

import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.cyleto.ry.R;
import com.cyleto.ry.view.ColorReelView;

public class LampColorBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        // The slot each id gets here is the array index read back in the constructor: picker 1,
        // switch 2, group 3, the colour buttons 4 to 9, the preset button 10 and the brightness
        // bar 11.
        sViewsWithIds.put(R.id.lb_color_picker, 1);
        sViewsWithIds.put(R.id.lb_color_sw, 2);
        sViewsWithIds.put(R.id.colorbtn_group, 3);
        sViewsWithIds.put(R.id.lamp_redbtn, 4);
        sViewsWithIds.put(R.id.lamp_cyanbtn, 5);
        sViewsWithIds.put(R.id.lamp_greenbtn, 6);
        sViewsWithIds.put(R.id.lamp_purplebtn, 7);
        sViewsWithIds.put(R.id.lamp_bluebtn, 8);
        sViewsWithIds.put(R.id.lamp_yellowbtn, 9);
        sViewsWithIds.put(R.id.lamp_presetbtn, 10);
        sViewsWithIds.put(R.id.lb_lamp_bright_seekbar, 11);
    }
    // views
    public final RadioGroup colorbtnGroup;
    public final RadioButton lampBluebtn;
    public final RadioButton lampCyanbtn;
    public final RadioButton lampGreenbtn;
    /**
     * A plain Button, unlike the six RadioButtons. The cast on slot 10 must stay in step with the
     * element type in the layout, or construction throws ClassCastException.
     */
    public final Button lampPresetbtn;
    public final RadioButton lampPurplebtn;
    public final RadioButton lampRedbtn;
    public final RadioButton lampYellowbtn;
    public final ColorReelView lbColorPicker;
    public final CheckBox lbColorSw;
    public final SeekBar lbLampBrightSeekbar;
    private final LinearLayout rootLayout;

    private long mDirtyFlags = -1L;

    public LampColorBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // Twelve slots cover the root at 0 and the ids at 1 through 11.
        final Object[] bindings = mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds);
        this.colorbtnGroup = (RadioGroup) bindings[3];
        this.lampBluebtn = (RadioButton) bindings[8];
        this.lampCyanbtn = (RadioButton) bindings[5];
        this.lampGreenbtn = (RadioButton) bindings[6];
        this.lampPresetbtn = (Button) bindings[10];
        this.lampPurplebtn = (RadioButton) bindings[7];
        this.lampRedbtn = (RadioButton) bindings[4];
        this.lampYellowbtn = (RadioButton) bindings[9];
        this.lbColorPicker = (ColorReelView) bindings[1];
        this.lbColorSw = (CheckBox) bindings[2];
        this.lbLampBrightSeekbar = (SeekBar) bindings[11];
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }
    public void invalidateAll() {
        synchronized(this) {
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // This layout declares no variables.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0x0L;
        }
    }
}
