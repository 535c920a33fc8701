/*
 * Owns one native ad controller and relays its events to the game's native library. The
 * constructor builds the controller for the placement and requests an ad at once, so loading
 * starts as soon as the activity creates this object. Readiness and ad info queries go straight to
 * the controller. onAdLoaded, onAdClicked and onError each forward exactly one native callback, so
 * the game learns of a load, a click or a failure only through them.
 */
package com.selnedor.game.ads;

import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.selnedor.game.shared.GameActivityBase;

/**
 * The Facebook SDK support class controls the native ad controller and declares the native
 * callbacks.
 */
public class FacebookAdSDKSupport {
    private static final String TAG = FacebookAdSDKSupport.class.getName();

    // support resource
    public static final String R_NATIVE_PLACEMENT_ID = "app_facebook_native_placement_id";
    /**
     * These are resource names, not ids: GameActivityBase resolves them by name, the placement as
     * a string and the vertical banner flag as a bool.
     */
    public static final String R_ALLOW_VERT_BANNERS = "app_facebook_allow_vert_banners";

    // native callbacks
    public native void nativeFacebookNativeAdLoaded();
    public native void nativeFacebookNativeAdClicked();
    public native void nativeFacebookNativeAdFailed();

    private final GameActivityBase gameActivity;
    private final FacebookNativeAdController nativeAdController;

    public FacebookAdSDKSupport(final GameActivityBase theGameActivity, String placement, boolean allowVertBanners) {
        this.gameActivity = theGameActivity;
        nativeAdController = new FacebookNativeAdController(this, placement, allowVertBanners);
        // The request is made while this object is still being constructed, so any load result
        // arrives later through the listener path, not before this constructor returns.
        nativeAdController.requestAd();
    }

    public GameActivityBase accessGameActivity() {
        return gameActivity;
    }

    public boolean isNativeAdReady() {
        return nativeAdController.isAdReady();
    }

    public NativeAdInfo getNativeAdInfo() {
        return nativeAdController.getInfo();
    }

    /**
     * GameActivityBase calls this from onDestroy, before it stops the GL thread.
     */
    public void terminate() {
        nativeAdController.terminate();
    }

    /**
     * Called once the ad is loaded and both of its image downloads have reported.
     */
    public void onAdLoaded() {
        Log.i(TAG, "Native ad loaded.");
        nativeFacebookNativeAdLoaded();
    }

    public void onAdClicked(Ad ad) {
        // The Ad argument is not used; the game is told only that a click happened.
        nativeFacebookNativeAdClicked();
    }

    public void onError(Ad ad, AdError adError) {
        // adError must not be null, because its message is read before the native failure callback
        // runs.
        Log.e(TAG, "Native ad failed: " + adError.getErrorMessage());
        nativeFacebookNativeAdFailed();
    }
}
