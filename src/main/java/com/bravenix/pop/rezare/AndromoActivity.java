/*
 * Gives the app's screens one creation order. The subclass's content view is set first. The
 * support action bar then gets an up arrow when a parent is reachable, or is hidden outright. A
 * runnable is posted to the decor view so that the delayed-ad hook runs after the content is
 * attached. After creation, the theme's primary colour goes to the swatch hook, and the home item
 * is routed to the back action.
 */
package com.bravenix.pop.rezare;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's activities: it sets the content view and the action bar, hands the
 * bar's colours to {@link #onToolbarSwatchReady} and asks for the delayed ad once the content
 * shows.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Decides whether an activity's parent screen can be reached with the up arrow. */
    public static class ParentNavigation {
        /**
         * True when the activity names a parent class other than itself that this app holds.
         */
        public boolean canReachParent(AndromoActivity activity, String navigationStyle) {
            // Each parent name is taken relative to the app's package, so a parent "Main" is
            // looked up as the package name followed by ".Main".
            String[] parents = activity.getParentClassNamesArray();
            String basePackageName = activity.getPackageName() + ".";
            for (String parent : parents) {
                String className = basePackageName + parent;
                // Skipping the activity's own class keeps a screen from counting itself as its
                // parent.
                if (!className.equals(activity.getClass().getName())) {
                    try {
                        // Loading the class only proves it exists in the app, and the first one
                        // that loads ends the search; navigationStyle plays no part.
                        Class.forName(className);
                        return true;
                    } catch (ClassNotFoundException e) {
                        // not part of this app
                    }
                }
            }
            return false;
        }
    }

    protected abstract void setContentView();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    protected abstract boolean getHandleCustomWindowColor();

    /** Called with the bar's background and text colours, -1 for one it does not set. */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    /** Called once after the content shows. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the action bar is read, so any bar installed while the content view is built
        // is the one configured below.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        // Posting to the decor view defers the hook until the view's message queue runs, so
        // onDelayedAdLoad runs once per onCreate, after the content is in place.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The -1 tells the hook that no text colour is set; only the background comes from the
        // theme's colorPrimary.
        onToolbarSwatchReady(ThemeUtils.getColorFromAttr(this, R.attr.colorPrimary), -1);
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hasOwnItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow acts as back, returning to the previous screen on the stack instead of
        // starting the parent anew.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
