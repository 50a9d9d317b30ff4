/*
 * Binds the lamp page: a LinearLayout root, a ConstraintLayout carrying the included menu layout,
 * a RadioGroup with colour and light tab buttons, a ViewPagerNoScoroll and an ImageView. It owns
 * the menu's MenuBinding and keeps it in step with the page. Invalidating the page also
 * invalidates the menu, pending work is reported if either is dirty, and executing the page's
 * bindings runs the menu's too. Its own rebind just zeroes the flag.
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

public class LampPageBinding extends ViewDataBinding {
    /**
     * Sized eight to match the slot count given to mapBindings below.
     */
    private static final ViewDataBinding.IncludedLayouts sIncludes = new ViewDataBinding.IncludedLayouts(8);
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        // The include of menu_layout sits inside slot 1 and its binding fills slot 2, so slot
        // numbering for the ids below starts at 3.
        sIncludes.setIncludes(1, new String[] {"menu_layout"},
                new int[] {2}, new int[] {R.layout.menu_layout});
        sViewsWithIds.put(R.id.lb_lamp_title_group, 3);
        sViewsWithIds.put(R.id.lamp_title_colorbtn, 4);
        sViewsWithIds.put(R.id.lamp_title_lightbtn, 5);
        sViewsWithIds.put(R.id.lamp_viewpage, 6);
        sViewsWithIds.put(R.id.imageView2, 7);
    }
    // views
    public final MenuBinding menuLayoutBinding;
    public final ConstraintLayout rootConstraint;
    public final ImageView imageView2;
    public final RadioButton lampTitleColorbtn;
    public final RadioButton lampTitleLightbtn;
    public final ViewPagerNoScoroll lampViewpage;
    public final RadioGroup lbLampTitleGroup;
    private final LinearLayout rootLayout;

    private long mDirtyFlags = -1L;

    public LampPageBinding(android.databinding.DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root, 1);
        final Object[] bindings = mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds);
        this.menuLayoutBinding = (MenuBinding) bindings[2];
        setContainedBinding(this.menuLayoutBinding);
        this.rootConstraint = (ConstraintLayout) bindings[1];
        this.rootConstraint.setTag(null);
        this.imageView2 = (ImageView) bindings[7];
        this.lampTitleColorbtn = (RadioButton) bindings[4];
        this.lampTitleLightbtn = (RadioButton) bindings[5];
        this.lampViewpage = (ViewPagerNoScoroll) bindings[6];
        this.lbLampTitleGroup = (RadioGroup) bindings[3];
        this.rootLayout = (LinearLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }
    public void invalidateAll() {
        synchronized(this) {
            mDirtyFlags = 0x2L;
        }
        // Cascades to the menu so both bindings are redone on the next pass. The menu's own rebind
        // request is routed back here through the containment set up in the constructor.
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
        // Runs the menu's pending bindings after the page's flag is cleared, so one pass over the
        // page also clears the menu's flag.
        executeBindingsOn(menuLayoutBinding);
    }
}
