package com.selvolor.allbirdsoundsready;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The app's base screen: an AppCompatActivity whose onCreate lays out the subclass's content and
 * makes the toolbar in it the action bar.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells which platform features the running device supports.
     */
    public static class ThemeHelper {

        public ThemeHelper() {
        }

        /**
         * "material" is supported from Lollipop (API 21) on; unknown features are not.
         */
        public boolean isSupported(Context context, String feature) {
            if ("material".equals(feature)) {
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
            }
            return false;
        }
    }

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    public abstract String[] getParentClassNamesArray();

    /**
     * Sets the screen's layout; onCreate calls it before looking up the toolbar.
     */
    protected abstract void setContentView();

    /**
     * Called with the colour picked for the controls (-1 for none) and the toolbar's colour.
     */
    protected abstract void onToolbarSwatchReady(int swatch, int toolbarColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                if (getSupportActionBar() != null && isDetailActivity() && isParentReachable()) {
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * The subclass has inflated its own items into the menu; the base adds none of its own.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }
}
