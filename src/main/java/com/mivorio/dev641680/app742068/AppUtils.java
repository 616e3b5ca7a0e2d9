package com.mivorio.dev641680.app742068;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's name and theme, as the share texts use them.
 */
public class AppUtils {

    /**
     * The theme resource of the activity, or of the app when the context is not an activity.
     */
    public static int getThemeResId(Context context) {
        if (context instanceof Activity) {
            try {
                return context.getPackageManager()
                        .getActivityInfo(((Activity) context).getComponentName(), 0)
                        .getThemeResource();
            }
            catch (PackageManager.NameNotFoundException e) {
                // fall back to the app's theme
            }
        }
        return context.getApplicationInfo().theme;
    }

    /**
     * The app's label. The name reads the same under every theme, so themeResId does not change it.
     */
    public static String getAppName(Context context, int themeResId) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
