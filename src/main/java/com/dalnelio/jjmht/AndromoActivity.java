/*
 * Base activity that every screen extends. onCreate lays the screen out through the abstract
 * setContentView, then shows or hides the support action bar. onPostCreate hands the toolbar
 * colour to onToolbarSwatchReady and queues onDelayedAdLoad behind the current main-thread work.
 * The up button sends a non-detail screen back to the first class name from
 * getParentClassNamesArray and always finishes the current screen.
 */
package com.dalnelio.jjmht;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Locale;

/**
 * The base of the app's screens: sets the content view, the action bar and up navigation, and
 * declares the hooks a screen fills in.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    /** Sets the screen's layout; called by onCreate. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate and before the action bar is read, so the subclass layout is
        // in place when the bar is configured.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // The up arrow shows only when the screen says a parent can be reached; with the
                // toolbar disabled, the whole bar is hidden instead.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            // The toolbar has the theme's primary colour; -1 leaves the colour on it to the screen.
            onToolbarSwatchReady(ThemeHelper.getColor(this, R.attr.colorPrimary), -1);
        }
        // Posting to the decor view defers the hook until after the creation work now running on
        // the main thread, so ads start loading once the screen is set up rather than inside
        // onPostCreate.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /** Up goes back to the first parent screen, or just closes a detail screen. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            String[] parents = getParentClassNamesArray();
            // Detail screens simply close and reveal whatever lies below them. Other screens
            // relaunch their first parent with CLEAR_TOP, so an instance of it already in the task
            // comes to the top instead of a second copy being stacked. An empty parent array leads
            // to finish alone.
            if (!isDetailActivity() && parents.length > 0) {
                startActivity(new Intent().setClassName(this, parents[0])
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** Called once the screen is shown, when ads may load. */
    public void onDelayedAdLoad() {
    }

    /** Finishes the options menu a screen has filled. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /** Gets the toolbar's colour and the colour for what is drawn on it (-1: none). */
    protected void onToolbarSwatchReady(int colorPrimary, int colorOnPrimary) {
    }

    /** Tells whether the app's theme is of the given kind, by its name. */
    public static class ThemeChecker {
        public boolean isTheme(Context context, String name) {
            int theme = context.getApplicationInfo().theme;
            // A theme id of 0 means the app declares no theme, so the answer is false. Otherwise
            // the entry name is lower-cased with the US locale, so the match does not depend on
            // the device language; name must itself be lower case to match.
            return theme != 0 && context.getResources().getResourceEntryName(theme)
                    .toLowerCase(Locale.US).contains(name);
        }
    }
}
