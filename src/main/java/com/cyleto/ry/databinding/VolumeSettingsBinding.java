/*
 * Holds the views of the volume settings panel: three SoundControlViewTemp controls, three
 * TextViews and a LinearLayout under a ConstraintLayout root. Views are located once in the
 * constructor through mapBindings and the static id table. After that, the binding is tied to the
 * root and marked dirty. No expressions or observable fields exist, so executeBindings only clears
 * the flag.
 */
package com.cyleto.ry.databinding;

import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyleto.ry.R;
import com.cyleto.ry.view.SoundControlViewTemp;

public class VolumeSettingsBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Gives each id its array slot, from 1 to 7. Slot 0 is the root, which carries no id entry.
     */
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        sViewsWithIds.put(R.id.textView2, 1);
        sViewsWithIds.put(R.id.lp_volume_vol, 2);
        sViewsWithIds.put(R.id.linearLayout, 3);
        sViewsWithIds.put(R.id.textView3, 4);
        sViewsWithIds.put(R.id.lp_volume_low, 5);
        sViewsWithIds.put(R.id.textView4, 6);
        sViewsWithIds.put(R.id.lp_volume_height, 7);
    }
    // views
    public final LinearLayout linearLayout;
    public final SoundControlViewTemp lpVolumeHeight;
    public final SoundControlViewTemp lpVolumeLow;
    public final SoundControlViewTemp lpVolumeVol;
    private final ConstraintLayout rootLayout;
    public final TextView textView2;
    public final TextView textView3;
    public final TextView textView4;

    private long mDirtyFlags = -1L;

    public VolumeSettingsBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // Eight slots, indexes 0 through 7.
        final Object[] bindings = mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds);
        this.linearLayout = (LinearLayout) bindings[3];
        this.lpVolumeHeight = (SoundControlViewTemp) bindings[7];
        this.lpVolumeLow = (SoundControlViewTemp) bindings[5];
        this.lpVolumeVol = (SoundControlViewTemp) bindings[2];
        this.rootLayout = (ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.textView2 = (TextView) bindings[1];
        this.textView3 = (TextView) bindings[4];
        this.textView4 = (TextView) bindings[6];
        // Attaches this binding to the root view so it can be found again from that view.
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
        // Clearing to zero is the whole rebind, since nothing is bound by expression.
        // hasPendingBindings then returns false until the next invalidateAll.
        synchronized(this) {
            mDirtyFlags = 0x0L;
        }
    }
}
