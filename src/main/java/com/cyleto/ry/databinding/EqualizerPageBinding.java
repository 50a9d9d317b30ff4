/*
 * Binds the equalizer page: a LinearLayout root holding a ConstraintLayout that includes the
 * shared menu layout, plus a radio group of three tabs, a ViewPagerNoScoroll and an image. The
 * included menu gets its own MenuBinding, which this binding owns. invalidateAll,
 * hasPendingBindings and executeBindings each pass through to that MenuBinding, so the page
 * reports pending work until both its own flag and the menu's are cleared. The page has nothing of
 * its own to bind, so its own rebind only resets the flag.
 */
package com.cyleto.ry.databinding;

import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.cyleto.ry.R;
import com.cyleto.ry.view.ViewPagerNoScoroll;

public class EqualizerPageBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = new ViewDataBinding.IncludedLayouts(9);
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        // Declares that the view in slot 1 contains one include of menu_layout, whose binding
        // lands in slot 2. mapBindings turns that included view into a MenuBinding rather than a
        // plain view, which is why slot 2 is cast to MenuBinding below.
        sIncludes.setIncludes(1, new String[] {"menu_layout"},
                new int[] {2}, new int[] {R.layout.menu_layout});
        sViewsWithIds.put(R.id.lb_lamp_title_group, 3);
        sViewsWithIds.put(R.id.lb_eq_volume, 4);
        sViewsWithIds.put(R.id.lb_eq_equalizer, 5);
        sViewsWithIds.put(R.id.lb_eq_mic, 6);
        sViewsWithIds.put(R.id.eq_viewpage, 7);
        sViewsWithIds.put(R.id.imageView2, 8);
    }
    // views
    public final MenuBinding menuLayoutBinding;
    public final ConstraintLayout rootConstraint;
    public final ViewPagerNoScoroll eqViewpage;
    public final ImageView imageView2;
    public final RadioButton lbEqEqualizer;
    public final RadioButton lbEqMic;
    public final RadioButton lbEqVolume;
    public final RadioGroup lbLampTitleGroup;
    private final LinearLayout rootLayout;

    private long mDirtyFlags = -1L;

    public EqualizerPageBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 1);
        final Object[] bindings = mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds);
        this.menuLayoutBinding = (MenuBinding) bindings[2];
        // Registers the page as the menu binding's container, so rebind requests raised by the
        // menu are routed through this binding.
        setContainedBinding(this.menuLayoutBinding);
        this.rootConstraint = (ConstraintLayout) bindings[1];
        this.rootConstraint.setTag(null);
        this.eqViewpage = (ViewPagerNoScoroll) bindings[7];
        this.imageView2 = (ImageView) bindings[8];
        this.lbEqEqualizer = (RadioButton) bindings[5];
        this.lbEqMic = (RadioButton) bindings[6];
        this.lbEqVolume = (RadioButton) bindings[4];
        this.lbLampTitleGroup = (RadioGroup) bindings[3];
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }
    public void invalidateAll() {
        synchronized(this) {
            // Any nonzero value marks work as pending. hasPendingBindings and executeBindings only
            // test or reset the flag against zero.
            mDirtyFlags = 0x2L;
        }
        menuLayoutBinding.invalidateAll();
        requestRebind();
    }
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (menuLayoutBinding.hasPendingBindings()) {
            return true;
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
        executeBindingsOn(menuLayoutBinding);
    }
}
