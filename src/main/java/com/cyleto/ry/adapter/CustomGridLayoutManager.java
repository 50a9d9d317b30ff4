/*
 * Lets a screen stop a grid from scrolling along either axis while GridLayoutManager still does
 * the layout. Each flag is ANDed with the superclass answer, so setting it true can never make the
 * grid scroll along an axis its orientation does not allow: a vertical grid reports false for
 * horizontal scrolling whatever the flag says.
 */
package com.cyleto.ry.adapter;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.util.AttributeSet;

/**
 * Grid layout manager whose canScrollHorizontally() and canScrollVertically() results can be forced false by two flags, both true by
 * default.
 */
public class CustomGridLayoutManager extends GridLayoutManager {
    private boolean horizontalScrollEnabled = true;
    private boolean verticalScrollEnabled = true;

    public CustomGridLayoutManager(Context context, int spanCount) {
        super(context,spanCount);
    }

    public CustomGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    public CustomGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    /**
     * Takes effect at the next scroll query; nothing is laid out again here.
     */
    public void setHorizontalScrollEnabled(boolean enabled) {
        horizontalScrollEnabled = enabled;
    }

    public void setVerticalScrollEnabled(boolean verticalScrollEnabled) {
        this.verticalScrollEnabled = verticalScrollEnabled;
    }

    @Override
    public boolean canScrollHorizontally() {
        return horizontalScrollEnabled && super.canScrollHorizontally();
    }

    @Override
    public boolean canScrollVertically() {
        return verticalScrollEnabled && super.canScrollVertically();
    }
}
