/*
 * Static reads and writes of the default shared preferences.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** The default shared preferences, under the keys that EntryListFragment reads. */
public final class PreferenceUtils {

    private PreferenceUtils() {
    }

    private static SharedPreferences preferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * SharedPreferences holds change listeners weakly, so the caller must keep its own reference
     * or notifications stop.
     */
    public static void registerOnChangeListener(Context context,
            SharedPreferences.OnSharedPreferenceChangeListener listener) {
        preferences(context).registerOnSharedPreferenceChangeListener(listener);
    }

    public static boolean isCompactLayout(Context context) {
        return preferences(context).getBoolean("is_compact_layout", false);
    }

    public static void setIsSearch(Context context, boolean isSearch) {
        // apply updates memory at once and writes to disk later, so a read right after sees the
        // new value.
        preferences(context).edit().putBoolean("is_search", isSearch).apply();
    }

    public static void setSearchQuery(Context context, String query) {
        preferences(context).edit().putString("search_query", query).apply();
    }

    public static void setCategoryRefreshed(Context context, int categoryId, boolean refreshed) {
        // The key carries the id, for example "is_category_refreshed_1" for All items.
        preferences(context).edit().putBoolean("is_category_refreshed_" + categoryId, refreshed)
                .apply();
    }

    public static void setListPosition(Context context, int categoryId, int position) {
        // The id is appended with no separator, for example "current_list_position1" for category
        // 1.
        preferences(context).edit().putInt("current_list_position" + categoryId, position).apply();
    }
}
