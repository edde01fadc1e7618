/*
 * Base activity for the playlist screens, built on a fixed order of calls. onCreate initialises
 * CachePrefs, calls the subclass's setContentView hook, then shows or hides the support action bar
 * and may tint the status bar. It posts onDelayedAdLoad to run after the first layout.
 * onPostCreate passes the bar's colours to onToolbarSwatchReady, and onResume logs the screen. Up
 * navigation either finishes a detail screen or, through ParentChecker, starts the first
 * manifest-declared activity named by getParentClassNamesArray with CLEAR_TOP. Subclasses change
 * behaviour by overriding the small boolean and array hooks below.
 */
package com.NorsaVel;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the playlist screens. onCreate sets the content through the setContentView() hook and
 * sets up the action bar (title, Up to a parent screen); once the screen's views exist, the bar's
 * colours go to onToolbarSwatchReady.
 *
 * Analytics here is a stand-in: there is no analytics service, so the base only logs the screen's
 * name and type.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    private static final String TAG = "AndromoActivity";

    /**
     * Finds the screen's parent: the first class named by getParentClassNamesArray() that is
     * another activity of this app.
     */
    public static class ParentChecker
    {
        // theme names the screen's style family ("material"). Up works the same in every theme.
        public boolean isReachable(AndromoActivity activity, String theme)
        {
            // The theme argument is never read, so the answer depends only on whether findParent
            // finds a class.
            return findParent(activity) != null;
        }

        // Null when no named class is another activity declared in the manifest
        static Class<?> findParent(AndromoActivity activity)
        {
            String[] names = activity.getParentClassNamesArray();
            if (names == null)
                return null;
            for (String name : names)
            {
                // The screen's own class is skipped, so Up never starts a second copy of the
                // current screen.
                if (name == null || name.equals(activity.getClass().getName()))
                    continue;
                try
                {
                    Class<?> cls = Class.forName(name);
                    // getActivityInfo throws NameNotFoundException for a class that is not a
                    // declared activity. The first name that passes is returned, so the array's
                    // order sets the priority.
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, cls), 0);
                    return cls;
                }
                catch (ClassNotFoundException e)
                {
                    // Not in this app: try the next name
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    // Not a declared activity: try the next name
                }
            }
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // This runs before the setContentView hook, so the hook and any view set up by it can
        // already use CachePrefs.
        CachePrefs.init(this);
        setContentView();

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            if (isToolbarEnabled())
            {
                actionBar.show();
                // Up shows only when a subclass overrides isParentReachable, because the default
                // returns false.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
            else
                actionBar.hide();
        }

        // Window.setStatusBarColor exists only from API 21, so older devices keep the theme's
        // status bar.
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= 21)
            getWindow().setStatusBarColor(ThemeUtils.getAttrColor(this, R.attr.colorPrimaryDark));

        // The ad goes in once the window has been laid out
        getWindow().getDecorView().post(new Runnable()
        {
            @Override
            public void run()
            {
                onDelayedAdLoad();
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);

        // The screen's onCreate has built its views by now, so they can take the bar's colours.
        // -1 as foreground means the toolbar theme gives none.
        if (isToolbarEnabled())
        {
            int primary = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
            int foreground = -1;
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
                foreground = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
            onToolbarSwatchReady(primary, foreground);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Analytics stand-in
        Log.i(TAG, "Screen: " + getActivityTitleForAnalytics() + " (" + getActivityTypeForAnalytics() + ")");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // When the toolbar is disabled, the home item falls through to the default handling.
        if (item.getItemId() == android.R.id.home && isToolbarEnabled())
        {
            navigateUp();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * For the screens' onCreateOptionsMenu once they have inflated their menu. handled true shows
     * the menu whatever the platform's default says.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean handled)
    {
        // Returns true when handled is true; otherwise it returns what the platform's default
        // onCreateOptionsMenu returns.
        return handled || super.onCreateOptionsMenu(menu);
    }

    // A detail screen goes back to the screen that opened it; any other goes to its parent.
    private void navigateUp()
    {
        // finish() reveals whichever screen is below in the back stack, without looking up a
        // parent.
        if (isDetailActivity())
        {
            finish();
            return;
        }
        // When no parent is found, Up does nothing and the screen stays open.
        Class<?> parent = ParentChecker.findParent(this);
        if (parent != null)
        {
            Intent intent = new Intent(this, parent);
            // With CLEAR_TOP, an instance of the parent already in the task is brought forward and
            // the screens above it are closed. finish() also removes this screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    // Sets the screen's content view
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    // Title shown in the action bar
    protected void setToolbarTitle(int titleId)
    {
        setTitle(titleId);
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    // Whether the action bar shows Up
    protected boolean isParentReachable()
    {
        return false;
    }

    // Class names of the screens that Up may go to, first reachable one wins
    public String[] getParentClassNamesArray()
    {
        // An empty array makes findParent return null, so Up on a non-detail screen does nothing
        // unless this is overridden.
        return new String[0];
    }

    protected boolean isDetailActivity()
    {
        return false;
    }

    // True to give the status bar the theme's colorPrimaryDark
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * primaryColor is the bar's background, foregroundColor the colour of its text and icons
     * (-1 when the toolbar theme gives none).
     */
    protected void onToolbarSwatchReady(int primaryColor, int foregroundColor)
    {
    }

    // Called once after the window is laid out; the screens load their ad here
    public void onDelayedAdLoad()
    {
    }
}
