/*
 * Picks the swipe-refresh colour resource ids. The caller resolves them into colours.
 */
package app.util;

import android.content.Context;

import com.ufundikitandani.androidapp.R;

public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The colour resource of the pull-to-refresh arrow (true) or of its background (false). */
    public static int getSwipeRefreshColor(Context context, boolean arrow) {
        return arrow ? R.color.accent : R.color.card_background;
    }
}
