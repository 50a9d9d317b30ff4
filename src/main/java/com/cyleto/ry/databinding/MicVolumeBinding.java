/*
 * Holds the views of the microphone volume panel: four SoundControlViewTemp controls, four
 * TextViews and a LinearLayout, all under a ConstraintLayout root. The constructor pulls them out
 * of one mapBindings pass using the static id-to-slot table. It then tags the root with this
 * binding and requests a first rebind. Nothing is bound by expression, so rebinding only clears
 * the dirty flag that hasPendingBindings reports.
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

public class MicVolumeBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        // Slot numbers are the array indexes read back in the constructor. Several ids are shared
        // with VolumeSettingsBinding but map to different slots there; for example, textView3 is 6
        // here and 4 there.
        sViewsWithIds.put(R.id.textView2, 1);
        sViewsWithIds.put(R.id.lp_master_vol, 2);
        sViewsWithIds.put(R.id.linearLayout, 3);
        sViewsWithIds.put(R.id.textView5, 4);
        sViewsWithIds.put(R.id.lp_mic_echo, 5);
        sViewsWithIds.put(R.id.textView3, 6);
        sViewsWithIds.put(R.id.lp_mic_wire, 7);
        sViewsWithIds.put(R.id.textView4, 8);
        sViewsWithIds.put(R.id.lp_mic_wireless, 9);
    }
    // views
    public final LinearLayout linearLayout;
    public final SoundControlViewTemp lpMasterVol;
    public final SoundControlViewTemp lpMicEcho;
    public final SoundControlViewTemp lpMicWire;
    public final SoundControlViewTemp lpMicWireless;
    private final ConstraintLayout rootLayout;
    public final TextView textView2;
    public final TextView textView3;
    public final TextView textView4;
    public final TextView textView5;

    private long mDirtyFlags = -1L;

    public MicVolumeBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // Ten slots: the root at 0 and the ids at 1 through 9.
        final Object[] bindings = mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds);
        this.linearLayout = (LinearLayout) bindings[3];
        this.lpMasterVol = (SoundControlViewTemp) bindings[2];
        this.lpMicEcho = (SoundControlViewTemp) bindings[5];
        this.lpMicWire = (SoundControlViewTemp) bindings[7];
        this.lpMicWireless = (SoundControlViewTemp) bindings[9];
        // The root here is a ConstraintLayout. The cast must match the layout's top element, or
        // construction throws ClassCastException.
        this.rootLayout = (ConstraintLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.textView2 = (TextView) bindings[1];
        this.textView3 = (TextView) bindings[6];
        this.textView4 = (TextView) bindings[8];
        this.textView5 = (TextView) bindings[4];
        setRootTag(root);
        invalidateAll();
    }
    public void invalidateAll() {
        synchronized(this) {
            mDirtyFlags = 0x1L;
        }
        // Defers the rebind to a later frame; until then hasPendingBindings returns true.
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
