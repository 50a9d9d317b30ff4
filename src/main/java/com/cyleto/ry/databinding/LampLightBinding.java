/*
 * Exposes the lamp light panel's four controls, two CheckBoxes and two SeekBars, found by slot
 * under a LinearLayout root. With nothing bound and no fields observed, the binding's only state
 * is a dirty flag that invalidateAll sets and executeBindings clears.
 */
package com.cyleto.ry.databinding;

import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.cyleto.ry.R;

public class LampLightBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        sViewsWithIds.put(R.id.lb_lamp_light_iv, 1);
        sViewsWithIds.put(R.id.lb_lamp_light_sw, 2);
        sViewsWithIds.put(R.id.lb_lamp_light_seekbar, 3);
        sViewsWithIds.put(R.id.lb_lamp_temper_seekbar, 4);
    }
    // views
    public final CheckBox lbLampLightIv;
    public final SeekBar lbLampLightSeekbar;
    public final CheckBox lbLampLightSw;
    public final SeekBar lbLampTemperSeekbar;
    private final LinearLayout rootLayout;

    private long mDirtyFlags = -1L;

    public LampLightBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // Five slots: the root at 0 and the four ids mapped in the static block at 1 to 4.
        final Object[] bindings = mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds);
        this.lbLampLightIv = (CheckBox) bindings[1];
        this.lbLampLightSeekbar = (SeekBar) bindings[3];
        this.lbLampLightSw = (CheckBox) bindings[2];
        this.lbLampTemperSeekbar = (SeekBar) bindings[4];
        this.rootLayout = (LinearLayout) bindings[0];
        // Clearing the root's tag after mapping frees it for other uses; mapBindings has already
        // read it.
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }
    public void invalidateAll() {
        synchronized(this) {
            mDirtyFlags = 0x1L;
        }
        // Asks the framework to run executePendingBindings on a later frame instead of rebinding
        // immediately.
        requestRebind();
    }
    @Override
    public boolean hasPendingBindings() {
        // Reads the flag under the same lock that invalidateAll and executeBindings use for their
        // writes.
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
