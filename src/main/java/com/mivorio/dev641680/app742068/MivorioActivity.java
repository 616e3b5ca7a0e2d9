package com.mivorio.dev641680.app742068;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Base of the radio screens. onCreate has the screen set its layout through setContentView(),
 * then makes the layout's toolbar the action bar, with Up when the screen names a parent that can
 * be reached. Once the screen has built its views, onToolbarSwatchReady gets the toolbar's colors.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * The ad load the screens repeat once the screen has settled.
     */
    private static final long AD_LOAD_DELAY_MS = 1000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };
    private Toolbar toolbar;

    /**
     * Tells whether a screen's parent, one of the classes in getParentClassNamesArray, is an
     * activity of this app.
     */
    public static class ParentChecker {

        public ParentChecker() {
        }

        /**
         * The style names how Up is shown ("material": the toolbar's arrow); it does not change
         * whether the parent can be reached.
         */
        public boolean isReachable(Activity activity, String style) {
            return findParent(activity, ((MivorioActivity) activity).getParentClassNamesArray()) != null;
        }
    }

    /**
     * The first of the names that this app declares as an activity, or null.
     */
    private static String findParent(Context context, String[] classNames) {
        PackageManager packageManager = context.getPackageManager();
        for (String className : classNames) {
            try {
                packageManager.getActivityInfo(new ComponentName(context, className), 0);
                return className;
            }
            catch (PackageManager.NameNotFoundException e) {
                // not one of ours, try the next name
            }
        }
        return null;
    }

    /**
     * Sets the screen's layout; called first thing in onCreate.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    /**
     * A detail screen shows Up even without a parent; Up then closes it.
     */
    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    /**
     * False hides the layout's toolbar and leaves the screen without an action bar.
     */
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * True gives the status bar the toolbar's color.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (this.toolbar != null) {
            if (isToolbarEnabled()) {
                setSupportActionBar(this.toolbar);
            }
            else {
                this.toolbar.setVisibility(View.GONE);
                this.toolbar = null;
            }
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && (isDetailActivity() || isParentReachable())) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Runs after the screen's onCreate, so the views it inflated there take the colors.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        int toolbarColor = -1;
        if (this.toolbar != null) {
            Drawable background = this.toolbar.getBackground();
            if (background instanceof ColorDrawable) {
                toolbarColor = ((ColorDrawable) background).getColor();
            }
        }
        int toolbarThemeResId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        int textColor = toolbarThemeResId != 0
                ? ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeResId))
                : -1;

        if (getHandleCustomWindowColor() && toolbarColor != -1
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(toolbarColor);
        }
        onToolbarSwatchReady(toolbarColor, textColor);

        this.handler.postDelayed(this.delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    /**
     * The toolbar's background and text colors; -1 when there is none.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    protected void setToolbarTitle(int res) {
        setTitle(res);
    }

    /**
     * Completes a menu the screen has inflated. The screens pass tintIcons false: the icons keep
     * their own colors.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            String parent = isParentReachable() ? findParent(this, getParentClassNamesArray()) : null;
            if (parent != null) {
                Intent intent = new Intent().setClassName(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called once, a while after the screen starts. Ads are a stand-in (AdManager), so the base
     * loads nothing itself.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onDestroy() {
        this.handler.removeCallbacks(this.delayedAdLoad);
        super.onDestroy();
    }
}
