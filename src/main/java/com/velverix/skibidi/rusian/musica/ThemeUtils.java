package com.velverix.skibidi.rusian.musica;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and theme references from the current theme.
 */
final class ThemeUtils {

    /** The resource a theme attribute refers to (e.g. a style), 0 if the theme lacks it. */
    static int getThemeAttributeResId(Context c, int attr) {
        TypedValue value = new TypedValue();
        if (!c.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    static Context getThemedContext(Context c, int themeRes) {
        return new ContextThemeWrapper(c, themeRes);
    }

    /** The primary text colour of the given (themed) context. */
    static int getTextColorPrimary(Context themed) {
        return getAttributeColor(themed, android.R.attr.textColorPrimary);
    }

    /**
     * The secondary text colour of the given (themed) context; without one, baseColor at 54 %
     * alpha.
     */
    static int getSecondaryColor(Context themed, int baseColor) {
        TypedArray a = themed.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
        try {
            if (a.hasValue(0)) {
                return a.getColor(0, baseColor);
            }
            return (baseColor & 0x00FFFFFF) | (0x8A << 24);
        } finally {
            a.recycle();
        }
    }

    /** The colour a theme attribute holds (a colour state list gives its default), 0 if none. */
    static int getAttributeColor(Context c, int attr) {
        TypedArray a = c.obtainStyledAttributes(new int[] { attr });
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }
}
