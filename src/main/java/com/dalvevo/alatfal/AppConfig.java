package com.dalvevo.alatfal;

import android.content.Context;

/**
 * The app's settings read from its theme and manifest.
 */
public final class AppConfig {

    private AppConfig() {
    }

    /** The theme's primary colour, -1 when the theme sets none. */
    public static int getThemeColor(Context context) {
        return ThemeUtil.getAttrColor(context, R.attr.colorPrimary);
    }

    /** The application's label (the colour does not change it). */
    public static String getAppName(Context context, int themeColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
