package com.mivorio.dev641680.app742068;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colors from themes, such as the toolbar theme the screens name with R.attr.toolbar_theme.
 */
public class ThemeUtils {

    /**
     * The resource a theme attribute points at (a style for toolbar_theme), or 0 if none.
     */
    public static int resolveThemeRes(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The context with the given theme laid over its own.
     */
    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * The theme's primary text color.
     */
    public static int getPrimaryColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }

    /**
     * The theme's accent color, or fallback when the theme has none.
     */
    public static int getAccentColor(Context context, int fallback) {
        TypedArray a = context.obtainStyledAttributes(
                new int[] { android.support.v7.appcompat.R.attr.colorAccent });
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }
}
