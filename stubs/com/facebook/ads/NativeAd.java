/*
 * Stand-in for the Facebook Audience Network's native ad (an ad service, not rebuilt): it serves
 * the ad that INVENTORY holds for its placement, which the start and the tests set as a network's
 * dashboard would, and calls back later through the main looper.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class NativeAd implements Ad {
    public enum MediaCacheFlag { ICON, IMAGE }

    public static class Image {
        private final String url;
        private final int width, height;

        /** Stand-in only: an image of the inventory. */
        public Image(String url, int width, int height) {
            this.url = url;
            this.width = width;
            this.height = height;
        }

        public String getUrl() {
            return url;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    /** Placement id to the ad it serves. */
    public static final Map<String, NativeAd> INVENTORY = new HashMap<>();

    private final String placement;
    private AdListener listener;
    private View registered;
    private String[] texts;
    private Image icon, cover;

    public NativeAd(Context context, String placement) {
        this.placement = placement;
    }

    /** Stand-in only: an ad of the inventory, its texts being title, subtitle, body, call to action and social context. */
    public NativeAd(Image icon, Image cover, String... texts) {
        this.placement = null;
        this.icon = icon;
        this.cover = cover;
        this.texts = texts;
    }

    public void setAdListener(AdListener adListener) {
        listener = adListener;
    }

    /**
     * cacheFlags is ignored here, while the Audience Network uses them to cache the icon and image
     * before onAdLoaded.
     */
    public void loadAd(EnumSet<MediaCacheFlag> cacheFlags) {
        new Handler(Looper.getMainLooper()).post(() -> {
            NativeAd served = INVENTORY.get(placement);
            if (served == null) {
                listener.onError(this, new AdError("No fill for " + placement));
                return;
            }
            texts = served.texts;
            icon = served.icon;
            cover = served.cover;
            listener.onAdLoaded(this);
        });
    }

    public boolean isAdLoaded() {
        return texts != null;
    }

    public void registerViewForInteraction(View view) {
        registered = view;
        // A click here only calls onAdClicked, and onLoggingImpression is never called; the
        // Audience Network also opens the ad and logs impressions.
        view.setOnClickListener(clicked -> listener.onAdClicked(this));
    }

    public void unregisterView() {
        if (registered != null) registered.setOnClickListener(null);
        registered = null;
    }

    public void destroy() {
        unregisterView();
        texts = null;
    }

    public String getAdTitle() {
        return texts[0];
    }

    public String getAdSubtitle() {
        return texts[1];
    }

    public String getAdBody() {
        return texts[2];
    }

    public String getAdCallToAction() {
        return texts[3];
    }

    public String getAdSocialContext() {
        return texts[4];
    }

    public Image getAdIcon() {
        return icon;
    }

    public Image getAdCoverImage() {
        return cover;
    }
}
