/*
 * Fixed app settings served by static methods: ads are on with a fixed native ad unit id, online
 * search is off, and the default title never changes.
 */
package app;

public final class AppConfig {

    private AppConfig() {
    }

    public static boolean isMoPubEnabled() {
        return true;
    }

    public static String getMoPubNativeAdUnitId() {
        return "entry_list_native";
    }

    /** Online search fetches a category's feeds again with the query before the list is filtered. */
    public static boolean isOnlineSearchEnabled() {
        return false;
    }

    public static String getDefaultTitle() {
        return "Feed Reader";
    }
}
