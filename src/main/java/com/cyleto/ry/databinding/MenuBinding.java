/*
 * Gives typed access to a bar of three ImageViews in a LinearLayout root; EqualizerPageBinding and
 * LampPageBinding each hold one through the menu_layout include. On its own it binds nothing, so
 * its rebind only clears the dirty flag. When it is contained in a page binding, the page
 * invalidates it, queries its pending state and executes its bindings.
 */
package com.cyleto.ry.databinding;

import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyleto.ry.R;

public class MenuBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        sViewsWithIds.put(R.id.home_menu, 1);
        sViewsWithIds.put(R.id.eq_menu, 2);
        sViewsWithIds.put(R.id.lamp_menu, 3);
    }
    // views
    public final ImageView eqMenu;
    public final ImageView homeMenu;
    public final ImageView lampMenu;
    public final LinearLayout rootLayout;

    private long mDirtyFlags = -1L;

    public MenuBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // Four slots: the root at 0 and the three menu images at 1 to 3.
        final Object[] bindings = mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds);
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.eqMenu = (ImageView) bindings[2];
        this.homeMenu = (ImageView) bindings[1];
        this.lampMenu = (ImageView) bindings[3];
        setRootTag(root);
        // Starts the binding dirty so the first rebind runs executeBindings. A containing page
        // also invalidates it again from its own invalidateAll.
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
