/*
 * Stand-in for com.statusbar.tint.StatusBarTint (a status-bar tinting helper), which no registry
 * serves. Written from the app's calls: with(activity).setEnabled(true).setMode(alpha).apply(),
 * and release().
 */
package com.statusbar.tint;

import android.app.Activity;
import android.graphics.Color;
import android.view.Window;
import android.view.WindowManager;

/**
 * Lays a black tint of the given alpha (0..255) over the window's status bar.
 */
public class StatusBarTint {
    private final Activity activity;
    private boolean enabled;
    private int mode;
    private boolean applied;
    private int savedColor;

    private StatusBarTint(Activity activity) {
        this.activity = activity;
    }

    public static StatusBarTint with(Activity activity) {
        return new StatusBarTint(activity);
    }

    public StatusBarTint setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    /**
     * @param mode the alpha of the black tint, 0 (clear) to 255 (opaque)
     */
    public StatusBarTint setMode(int mode) {
        this.mode = mode;
        return this;
    }

    public void apply() {
        if (!enabled)
            return;
        Window window = activity.getWindow();
        savedColor = window.getStatusBarColor();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.argb(mode & 0xFF, 0, 0, 0));
        applied = true;
    }

    /**
     * Gives the status bar back the colour it had before apply.
     */
    public void release() {
        if (!applied)
            return;
        activity.getWindow().setStatusBarColor(savedColor);
        applied = false;
    }
}
