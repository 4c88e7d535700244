package com.selvolor.allbirdsoundsready;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this build: the screen's ad slot stays empty.
 */
final class AdManager {

    private AdManager() {
    }

    static void attach(Activity activity, LinearLayout layout) {
    }

    static void refresh() {
    }
}
