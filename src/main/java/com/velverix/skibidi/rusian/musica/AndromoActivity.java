package com.velverix.skibidi.rusian.musica;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toolbar;

/**
 * Base class of the audio screens. onCreate sets the content through the no-argument
 * setContentView() hook and installs the toolbar as the action bar; the toolbar colours and the
 * delayed ad load are posted, so they run after the subclass's onCreate.
 */
public abstract class AndromoActivity extends Activity {

    private static final String TAG = "AndromoActivity";

    /**
     * Decides whether the screen has a parent screen to navigate up to.
     */
    public static class ParentReachability {

        public ParentReachability() {
        }

        /**
         * True if the activity is a screen of this app, the style is "material" and one of the
         * screen's parent class names exists.
         */
        public boolean isReachable(Activity activity, String navigationStyle) {
            if (!(activity instanceof AndromoActivity) || !"material".equals(navigationStyle)) {
                return false;
            }
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            if (names == null) {
                return false;
            }
            for (String name : names) {
                try {
                    Class.forName(name);
                    return true;
                } catch (ClassNotFoundException e) {
                    // not a parent screen of this build
                }
            }
            return false;
        }
    }

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView();
        if (isToolbarEnabled()) {
            View view = findViewById(R.id.toolbar);
            if (view instanceof Toolbar) {
                setActionBar((Toolbar) view);
                ActionBar actionBar = getActionBar();
                if (actionBar != null && (isDetailActivity() || isParentReachable())) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
        Log.d(TAG, "screen " + getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
        if (getHandleCustomWindowColor()) {
            getWindow().setStatusBarColor(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
        }
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                onToolbarSwatchReady(ThemeUtils.getAttributeColor(AndromoActivity.this, R.attr.colorPrimary), -1);
                onDelayedAdLoad();
            }
        });
    }

    /**
     * Called once the toolbar colours are known: the toolbar background and its title colour;
     * -1 means that colour is not available. The base class has nothing to colour.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int titleColor) {
    }

    /**
     * Called after onCreate, when ads may be loaded. The base class loads none.
     */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * Ends the subclass's onCreateOptionsMenu; there are no common items to add, so the flag has
     * no effect and the menu is always shown.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return true;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    /** The object kept across a configuration change; none by default. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
