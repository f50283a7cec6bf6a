package com.mivorio.dev763603.app879217;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the app's screens. onCreate sets the screen's content through setContentView() before
 * the subclass looks up its views, and sets up the action bar (the toolbar): its title from
 * setToolbarTitle, and the up arrow when a parent screen is reachable. Once the subclass has
 * built its content, onToolbarSwatchReady gets the toolbar colour, and onDelayedAdLoad runs
 * after the first frame is queued.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Kept in a field so onDestroy can remove the same Runnable it posted.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            // A screen that is already closing loads no ad.
            if (!isFinishing()) {
                onDelayedAdLoad();
            }
        }
    };

    /** Sets the screen's layout; called by onCreate before the subclass's own setup. */
    protected abstract void setContentView();

    /** Class names of the screens that can be this screen's parent, in order of preference. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** A detail screen always shows the up arrow. */
    protected abstract boolean isDetailActivity();

    /** True when the screen colours the status bar itself from the theme's colorPrimaryDark. */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * The toolbar's colours are known: its background colour and the colour for what is drawn on
     * it, each -1 when unknown (the screen then takes it from its toolbar theme). Called once the
     * subclass's onCreate has built the content.
     */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int footerColor);

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Called once, after the first frame is queued; screens load their ad area here. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass's layout is set first, so the action bar read below is the one that layout
        // sets up.
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // A detail screen shows the up arrow even when no parent screen is reachable.
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        // setStatusBarColor exists only from Lollipop (API 21); older versions keep the theme's
        // status bar.
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The subclass's onCreate has run, so its content (including inflated stubs) exists.
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        // Queued on the main thread behind the first layout and draw, so the ad area loads after
        // the screen first appears.
        getWindow().getDecorView().post(delayedAdLoad);
    }

    @Override
    protected void onDestroy() {
        // Drops the load when the screen is destroyed before the post runs.
        getWindow().getDecorView().removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * Ends the screen's onCreateOptionsMenu. The base has no menu items of its own, so
     * addBaseItems (false in every screen) adds nothing; the menu is shown.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        // addBaseItems is not used; the screen's menu is shown as the screen built it.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up: back to the first reachable parent screen, or simply back.
            Class<?> parent = ParentChecker.findParent(this);
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                // Brings back an existing instance of the parent and closes the screens above it,
                // instead of stacking a new parent.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
            // Finishes in every case, so with no parent up acts like back.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a screen has a parent to go up to. getParentClassNamesArray() lists screens
     * from the top down: the screens named before this one (all of them when it is not named)
     * are its parents, and the first of them that is an activity of this app is the one to go up
     * to. So the first screen listed, the launcher, has none. The answer is kept per screen
     * class, so one checker can serve every instance.
     */
    public static class ParentChecker {
        private final Map<String, Boolean> reachable = new HashMap<>();

        /** style names the look of the up affordance ("material" in every screen); all look alike. */
        public boolean isParentReachable(Activity activity, String style) {
            // Keyed by class, so every instance of a screen shares one answer.
            String key = activity.getClass().getName();
            // Guards the map so one checker can be used from several threads.
            synchronized (reachable) {
                Boolean known = reachable.get(key);
                if (known == null) {
                    // Worked out once per class; later changes to the parent list are not picked
                    // up by this checker.
                    known = findParent(activity) != null;
                    reachable.put(key, known);
                }
                return known;
            }
        }

        static Class<?> findParent(Activity activity) {
            if (!(activity instanceof MivorioActivity)) {
                return null;
            }
            String[] names = ((MivorioActivity) activity).getParentClassNamesArray();
            if (names == null) {
                return null;
            }
            for (String name : names) {
                if (name == null || name.length() == 0) {
                    continue;
                }
                // A name starting with "." is relative to the app's package name: ".Main" in
                // package "p" gives "p.Main".
                if (name.startsWith(".")) {
                    name = activity.getPackageName() + name;
                }
                // Names after this screen are not its parents.
                if (name.equals(activity.getClass().getName())) {
                    break;
                }
                try {
                    Class<?> cls = Class.forName(name);
                    // A class that is not an activity is skipped.
                    if (Activity.class.isAssignableFrom(cls)) {
                        // Throws NameNotFoundException unless the class is declared as an activity
                        // of this app.
                        activity.getPackageManager().getActivityInfo(new ComponentName(activity, cls), 0);
                        return cls;
                    }
                } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
                    // Not a screen of this app: try the next name.
                }
            }
            return null;
        }
    }
}
