package com.velverix.skibidi.rusian.musica;

import android.content.Context;

/**
 * The app name used as the generic "listening to" text when a track has nothing to share.
 */
final class NameFormatter {

    /** The string resource of the application label, 0 if the label is not a resource. */
    static int getDefaultNameId(Context c) {
        return c.getApplicationInfo().labelRes;
    }

    /** The named string, or the application label when there is no resource id. */
    static String format(Context c, int nameId) {
        if (nameId > 0) {
            return c.getString(nameId);
        }
        return c.getPackageManager().getApplicationLabel(c.getApplicationInfo()).toString();
    }
}
