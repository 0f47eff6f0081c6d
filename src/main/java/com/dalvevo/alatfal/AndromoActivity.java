package com.dalvevo.alatfal;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content, the action bar as the toolbar (its colour and Up) and logs the screen view.
 */
public abstract class AndromoActivity extends Activity {

    //========================================================
    // Lifecycle
    //========================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ConnectivityChecker.init(getApplicationContext());

        setContentView();

        if (isToolbarEnabled()) {
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                int rgb = AppConfig.getThemeColor(this);
                if (rgb != -1) {
                    actionBar.setBackgroundDrawable(new ColorDrawable(rgb));
                }
            }
        }

        Analytics.logEvent(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The subclass finishes its views in its own onCreate, so the toolbar colours reach it here, after that
        if (isToolbarEnabled()) {
            int titleTextColor = -1;
            int styleResId = ThemeUtil.getAttrResourceId(this, R.attr.toolbar_theme);
            if (styleResId != 0) {
                titleTextColor = ThemeUtil.getTextColor(ThemeUtil.obtainStyle(this, styleResId));
            }
            onToolbarSwatchReady(AppConfig.getThemeColor(this), titleTextColor);
        }
    }

    //========================================================
    // Toolbar
    //========================================================

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** Called once the toolbar colour is known: rgb is -1 for "no colour", titleTextColor -1 when unknown. */
    protected abstract void onToolbarSwatchReady(int rgb, int titleTextColor);

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    //========================================================
    // Parents, analytics, ads, menu
    //========================================================

    /** Class names of the screens that lead here (a string-array resource). */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** Called when ads may be loaded late; the base has none of its own. */
    public void onDelayedAdLoad() {
    }

    /** Finishes the options menu after the subclass has inflated its own items; the base adds none. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean ownItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /** The object to keep across a configuration change; the base keeps none. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    public static class ParentChecker {

        /** True when one of the activity's parent class names names a class that can be loaded (the flavour does not matter). */
        public boolean isReachable(Activity activity, String flavor) {
            for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                try {
                    Class.forName(className, false, activity.getClassLoader());
                    return true;
                } catch (ClassNotFoundException e) {
                    // Not in this app: try the next one
                }
            }
            return false;
        }
    }
}
