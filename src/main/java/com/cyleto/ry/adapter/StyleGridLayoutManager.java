/*
 * Lets a screen freeze vertical scrolling of a grid while GridLayoutManager keeps doing the
 * layout. The flag is ANDed with the superclass answer, so setting it true cannot make a
 * horizontal grid scroll vertically; horizontal scrolling is left to the superclass.
 */
package com.cyleto.ry.adapter;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.util.AttributeSet;

/**
 * Grid layout manager whose canScrollVertically() result can be forced false by a flag, true by default.
 */
public class StyleGridLayoutManager extends GridLayoutManager {
    private boolean verticalScrollEnabled = true;

    public StyleGridLayoutManager(Context context, int spanCount) {
        super(context,spanCount);
    }

    public StyleGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    public StyleGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    /**
     * Read only at the next scroll query.
     */
    public void setVerticalScrollEnabled(boolean enabled) {
        verticalScrollEnabled = enabled;
    }

    @Override
    public boolean canScrollVertically() {
        return verticalScrollEnabled && super.canScrollVertically();
    }
}
