package com.selvolor.allbirdsoundsready;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The titles of the app's screens, as the manifest labels them.
 */
final class ActivityTitles {

    private ActivityTitles() {
    }

    /**
     * The label of screen index of R.array.activity_000_classes; the app's label when the index is
     * out of range or the screen is not in the manifest.
     */
    static String getTitle(Context context, int index) {
        PackageManager pm = context.getPackageManager();
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            try {
                ComponentName name = new ComponentName(context,
                        context.getPackageName() + "." + classes[index]);
                return pm.getActivityInfo(name, 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // falls back to the app's label
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
