package com.velverix.skibidi.rusian.musica;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for an ad network: shows no ads. The screens' ad container stays hidden.
 */
final class AdLoader {

    /** Hides the ad container (it may be missing from the layout). */
    static void load(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    /** Nothing is shown, so there is nothing to refresh. */
    static void refresh() {
    }
}
