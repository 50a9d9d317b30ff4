package com.cyleto.ry.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Tracks the open screens and the class of the current one, which the Bluetooth service compares
 * with the device's work mode before it asks MainActivity to open another screen.
 */
public class ActivityHelper {
    private static final List<Activity> activities = new ArrayList<>();
    private static Class<?> currentClass;

    public static void addActivity(Activity activity) {
        if (!activities.contains(activity))
            activities.add(activity);
    }

    /**
     * Drops the screens that have finished.
     */
    public static void cleanUp() {
        Iterator<Activity> iterator = activities.iterator();
        while (iterator.hasNext()) {
            Activity activity = iterator.next();
            if (activity.isFinishing() || activity.isDestroyed())
                iterator.remove();
        }
    }

    /**
     * Marks the class as the current screen and finishes every other tracked screen.
     */
    public static void setCurrent(Class<?> activityClass) {
        currentClass = activityClass;
        Iterator<Activity> iterator = activities.iterator();
        while (iterator.hasNext()) {
            Activity activity = iterator.next();
            if (!activity.getClass().equals(activityClass)) {
                activity.finish();
                iterator.remove();
            }
        }
    }

    public static boolean isCurrent(Class<?> activityClass) {
        return activityClass.equals(currentClass);
    }

    public static void clearCurrent() {
        currentClass = null;
    }

    public static void finishAll() {
        for (Activity activity : activities) {
            activity.finish();
        }
        activities.clear();
    }
}
