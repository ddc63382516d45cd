// Stand-in for the MoPub ad SDK (not served here); it renders no ads.
package com.mopub.nativeads;

public class MoPubVideoNativeAdRenderer {

    /**
     * MediaViewBinder is ignored.
     */
    public MoPubVideoNativeAdRenderer(MediaViewBinder viewBinder) {
    }
}
