package com.cyleto.ry.util;

import android.content.Context;

/**
 * The list divider of the support library, under the name the screens import.
 */
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {

    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
