package com.cyleto.ry.adapter;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.util.AttributeSet;

/**
 * Here the flag named horizontalScrollEnabled gates canScrollVertically(), not canScrollHorizontally(), unlike CustomGridLayoutManager.
 */
public class StyleGridLayoutManager extends GridLayoutManager {
    private boolean horizontalScrollEnabled = true;

    public StyleGridLayoutManager(Context context, int spanCount) {
        super(context,spanCount);
    }

    public StyleGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    public StyleGridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    public void setHorizontalScrollEnabled(boolean enabled) {
        horizontalScrollEnabled = enabled;
    }

    @Override
    public boolean canScrollVertically() {
        // With the flag off this is always false. Otherwise the parent's answer is returned
        // unchanged.
        return horizontalScrollEnabled && super.canScrollVertically();
    }
}
