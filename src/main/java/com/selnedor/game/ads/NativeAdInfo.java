/*
 * Carries one native ad's texts, its icon and images already converted to pixel buffers, and a
 * bridge for taps, so the game can draw and click the ad without touching Android views. The
 * static helpers give device-dependent size bounds in pixels.
 */
package com.selnedor.game.ads;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.selnedor.game.util.ImageBuffer;

import java.util.ArrayList;

/**
 * What the game gets of a native ad to draw it itself.
 */
public class NativeAdInfo {
    public String provider;
    /**
     * Set when the ad failed the content check; the test expects a debug build to keep such an ad
     * with this reason instead of dropping it.
     */
    public String filtered_out_reason;
    public String body;
    public String call_to_action;
    public String social_context;
    public String title;
    public String subtitle;
    public ImageBuffer icon;
    public ArrayList<ImageBuffer> images;
    public NativeAdViewBridge ad_view_bridge;

    /**
     * @return the smallest side of a native banner image on this device: 48 dp, a touch target
     */
    public static int getMinNativeBannerImageSize() {
        // Uses the system display density. For example, a density of 2.0 gives 96 px, and 1.5
        // gives 72 px.
        return Math.round(48 * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * @param provider the ad provider; the size is the same for each on this device
     * @return the largest side of a native banner image on this device: the display's longer side
     */
    public static int getMaxNativeBannerImageSize(String provider) {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        // The provider argument is ignored. On a 1080 by 1920 display the result is 1920 in either
        // orientation.
        return Math.max(metrics.widthPixels, metrics.heightPixels);
    }
}
