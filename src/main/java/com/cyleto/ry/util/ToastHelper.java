package com.cyleto.ry.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows one toast at a time: each new one cancels the one before. Durations below 2000 (the
 * callers pass 100 or 1000) give a short toast; Toast.LENGTH_LONG or 2000 and more a long one.
 * A toast asked for off the main thread (the Bluetooth callbacks) is shown from the main thread.
 */
public class ToastHelper {
    private Context context;
    private Toast toast;
    private final Handler main = new Handler(Looper.getMainLooper());

    public ToastHelper(Context context) {
        this.context = context;
    }

    public void show(int resId, int duration, int gravity) {
        show(context.getString(resId), duration, gravity);
    }

    public void show(int resId, int duration) {
        show(context.getString(resId), duration);
    }

    public void show(final String text, final int duration, final int gravity) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    show(text, duration, gravity);
                }
            });
            return;
        }
        make(text, duration).setGravity(gravity, 0, 0);
        toast.show();
    }

    public void show(final String text, final int duration) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    show(text, duration);
                }
            });
            return;
        }
        make(text, duration);
        toast.show();
    }

    public void cancel() {
        if (toast != null)
            toast.cancel();
    }

    private Toast make(String text, int duration) {
        cancel();
        toast = Toast.makeText(context, text,
                duration == Toast.LENGTH_LONG || duration >= 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        return toast;
    }
}
