/*
 * Gives typed access to the equalizer panel: eight VerticalSeekBar bands, reset and save buttons,
 * a RecyclerView list, a RelativeLayout and a Space, all under a LinearLayout root. The
 * constructor resolves all fourteen views in one mapBindings pass, keyed by the id-to-slot table
 * in the static block. It then attaches itself to the root and schedules a first rebind. With no
 * variables or observable fields, hasPendingBindings only reports whether executeBindings has run
 * since the last invalidateAll.
 */
package com.cyleto.ry.databinding;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;

import com.cyleto.ry.R;
import com.cyleto.ry.view.VerticalSeekBar;

public class EqSeekbarsBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps each view id to its slot in the bindings array. Slot 0 is left for the root, so ids
     * start at 1, and the seek bars take 6 through 13 in band order.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        sViewsWithIds.put(R.id.lb_equilizer_list, 1);
        sViewsWithIds.put(R.id.lb_eq_reset_btn, 2);
        sViewsWithIds.put(R.id.lb_eq_save_btn, 3);
        sViewsWithIds.put(R.id.measured_left_layout, 4);
        sViewsWithIds.put(R.id.space, 5);
        sViewsWithIds.put(R.id.eq_seekbar1, 6);
        sViewsWithIds.put(R.id.eq_seekbar2, 7);
        sViewsWithIds.put(R.id.eq_seekbar3, 8);
        sViewsWithIds.put(R.id.eq_seekbar4, 9);
        sViewsWithIds.put(R.id.eq_seekbar5, 10);
        sViewsWithIds.put(R.id.eq_seekbar6, 11);
        sViewsWithIds.put(R.id.eq_seekbar7, 12);
        sViewsWithIds.put(R.id.eq_seekbar8, 13);
    }
    // views
    public final VerticalSeekBar eqSeekbar1;
    public final VerticalSeekBar eqSeekbar2;
    public final VerticalSeekBar eqSeekbar3;
    public final VerticalSeekBar eqSeekbar4;
    public final VerticalSeekBar eqSeekbar5;
    public final VerticalSeekBar eqSeekbar6;
    public final VerticalSeekBar eqSeekbar7;
    public final VerticalSeekBar eqSeekbar8;
    public final Button lbEqResetBtn;
    public final Button lbEqSaveBtn;
    public final RecyclerView lbEqualizerList;
    /**
     * Private, so callers reach the root through the binding's getRoot instead.
     */
    private final LinearLayout rootLayout;
    public final RelativeLayout measuredLeftLayout;
    public final Space space;

    /**
     * Starts with every bit set, so the binding counts as dirty even before the constructor's
     * invalidateAll narrows the value to 0x1.
     */
    private long mDirtyFlags = -1L;

    public EqSeekbarsBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // Fourteen matches the slots 0 through 13 read back below.
        final Object[] bindings = mapBindings(bindingComponent, root, 14, sIncludes, sViewsWithIds);
        this.eqSeekbar1 = (VerticalSeekBar) bindings[6];
        this.eqSeekbar2 = (VerticalSeekBar) bindings[7];
        this.eqSeekbar3 = (VerticalSeekBar) bindings[8];
        this.eqSeekbar4 = (VerticalSeekBar) bindings[9];
        this.eqSeekbar5 = (VerticalSeekBar) bindings[10];
        this.eqSeekbar6 = (VerticalSeekBar) bindings[11];
        this.eqSeekbar7 = (VerticalSeekBar) bindings[12];
        this.eqSeekbar8 = (VerticalSeekBar) bindings[13];
        this.lbEqResetBtn = (Button) bindings[2];
        this.lbEqSaveBtn = (Button) bindings[3];
        this.lbEqualizerList = (RecyclerView) bindings[1];
        this.rootLayout = (LinearLayout) bindings[0];
        // Clears the tag that marked this view for mapBindings, leaving the root's tag free for
        // other use.
        this.rootLayout.setTag(null);
        this.measuredLeftLayout = (RelativeLayout) bindings[4];
        this.space = (Space) bindings[5];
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
