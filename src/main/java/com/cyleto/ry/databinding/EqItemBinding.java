/*
 * Holds direct references to the three views of one equalizer list item: a LinearLayout root with
 * an ImageView and a TextView, found once at construction by walking the inflated tree. Nothing is
 * bound by expression and no fields are observed, so the rebind cycle only sets and clears a dirty
 * flag. The constructor marks the flag, and a later scheduled rebind calls executeBindings, which
 * clears it.
 */
package com.cyleto.ry.databinding;

import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyleto.ry.R;

public class EqItemBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        sViewsWithIds.put(R.id.lb_eq_item_img, 1);
        sViewsWithIds.put(R.id.lb_eq_item_tv, 2);
    }
    // views
    public final ImageView lbEqItemImg;
    public final TextView lbEqItemTv;
    public final LinearLayout rootLayout;

    private long mDirtyFlags = -1L;

    public EqItemBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 0);
        // mapBindings fills a three-slot array: slot 0 is the root and slots 1 and 2 come from the
        // id table above. The casts below depend on those slot numbers.
        final Object[] bindings = mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
        this.lbEqItemImg = (ImageView) bindings[1];
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        this.lbEqItemTv = (TextView) bindings[2];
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
