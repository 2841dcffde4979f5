package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in for the support library's MenuItemCompat, whose name was shrunk to
 * android.support.v4.view.g: expands and collapses a menu item's action view (the refresh item's
 * progress view).
 */
public final class g {

    private g() {
    }

    /** expandActionView */
    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }

    /** collapseActionView */
    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }
}
