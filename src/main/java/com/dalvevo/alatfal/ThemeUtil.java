package com.dalvevo.alatfal;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

/**
 * Reads colours and styles from the current theme.
 */
public final class ThemeUtil {

    private ThemeUtil() {
    }

    /** The colour the theme gives attr, -1 when unset. */
    public static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, -1);
        a.recycle();
        return color;
    }

    /** The resource the theme's attr refers to, 0 when unset. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    /**
     * The primary and secondary text colours that a theme overlay (such as the toolbar theme) gives when laid over the
     * app theme, as a view themed with it sees them. For getTextColor / getDimmedColor, which recycle it.
     */
    public static TypedArray obtainStyle(Context context, int styleResId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(styleResId, true);
        return theme.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary, android.R.attr.textColorSecondary});
    }

    /** The style's primary text colour, -1 when it has none. */
    public static int getTextColor(TypedArray style) {
        int color = style.getColor(0, -1);
        style.recycle();
        return color;
    }

    /** The style's secondary text colour, or color at half its alpha when it has none. */
    public static int getDimmedColor(TypedArray style, int color) {
        int dimmed = style.hasValue(1) ? style.getColor(1, color) : ((color >>> 25) << 24) | (color & 0x00ffffff);
        style.recycle();
        return dimmed;
    }
}
