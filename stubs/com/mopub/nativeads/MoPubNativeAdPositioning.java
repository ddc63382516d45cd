// Stand-in for the MoPub ad SDK (not served here): ad positions would come from its server.
package com.mopub.nativeads;

public class MoPubNativeAdPositioning {

    /**
     * Empty; fetches nothing.
     */
    public static class MoPubServerPositioning {
    }
}
