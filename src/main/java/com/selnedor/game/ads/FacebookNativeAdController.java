/*
 * Loads one Facebook Audience Network native ad, copies its text into a NativeAdInfo and downloads
 * its icon and cover image in the background before telling FacebookAdSDKSupport the ad is loaded.
 * requestAd starts a load. The SDK listener runs the game's content filter, and an accepted ad
 * goes to fillInfo, which starts the two bitmap requests. Their callbacks record each report in
 * m_dowload_state_flag. isAdReady needs both reports and an ad younger than thirty minutes,
 * otherwise it posts a reload to the UI thread. getInfo renders the ad view on the UI thread on
 * first use and blocks the caller for up to half a second.
 */
package com.selnedor.game.ads;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdView;
import com.selnedor.game.shared.RuntimeConfiguration;
import com.selnedor.game.util.AsyncHttpBitmapRequest;
import com.selnedor.game.util.ImageBuffer;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;

public class FacebookNativeAdController extends FacebookAdController implements AsyncHttpBitmapRequest.Listener {
    private static final String TAG = FacebookNativeAdController.class.getName();
    /**
     * 30 * 60 * 1000 = 1,800,000 ms, thirty minutes, measured from the timestamp stored after
     * fillInfo.
     */
    public static final double AD_EXPIRATION_TIME_MILLIS_THRESHOLD = 30 * 60 * 1000;

    // image size limits, computed at runtime for the current device
    private final static int MIN_SIZE_THRESHOLD;
    /**
     * Passed as the lower and upper bounds to every ImageBuffer.convert call; the upper bound is
     * looked up for the same provider tag that fillInfo stores.
     */
    private final static int MAX_SIZE_THRESHOLD;

    static {
        MIN_SIZE_THRESHOLD = NativeAdInfo.getMinNativeBannerImageSize();
        MAX_SIZE_THRESHOLD = NativeAdInfo.getMaxNativeBannerImageSize("f");
    }

    /**
     * Replaced on every requestAd, which first unregisters and destroys the previous instance.
     */
    private NativeAd nativeAd = null;
    /**
     * Null until an accepted ad is filled in; the download callbacks drop results while it is
     * null.
     */
    private NativeAdInfo m_native_ad_info = null;
    private boolean m_is_ad_ready = false;
    /**
     * Wall-clock milliseconds of the last accepted load, reset to zero by cleanup.
     */
    private double m_native_ad_loaded_timestamp = 0;

    /**
     * Request codes that route the download callbacks and serve as keys in m_dowload_state_flag.
     */
    private final int AD_ICON_DOWNLOAD_RC = 1;
    private final int AD_IMAGE_DOWNLOAD_RC = 2;
    /**
     * A key is present once that download has reported; the value is true on success and false on
     * failure, but readiness checks only presence.
     */
    private HashMap<Integer, Boolean> m_dowload_state_flag;
    final private boolean m_allow_vert_banners;

    @Override
    public void onRequestSucceeded(int request_code, Bitmap response) {
        // A null bitmap returns before the report is recorded, so isAdReady keeps returning false
        // for this ad.
        if (response == null || m_native_ad_info == null) return;

        if (request_code == AD_ICON_DOWNLOAD_RC) {
            m_native_ad_info.icon = ImageBuffer.convert(
                response,
                MIN_SIZE_THRESHOLD, MAX_SIZE_THRESHOLD, false
            );
        }
        else if (request_code == AD_IMAGE_DOWNLOAD_RC) {
            ImageBuffer buffer = ImageBuffer.convert(
                response, MIN_SIZE_THRESHOLD, MAX_SIZE_THRESHOLD, true
            );
            // A null result from convert adds nothing, yet the download still counts as reported
            // below.
            if (buffer != null) {
                if (m_native_ad_info.images == null)
                    m_native_ad_info.images = new ArrayList<ImageBuffer>(1);

                m_native_ad_info.images.add(buffer);
            }
        }

        m_dowload_state_flag.put(request_code, true);


        // Both keys exist once each download has reported, failed or not. onRequestFailed makes the
        // same check, so whichever report comes last calls onAdLoaded.
        if (m_dowload_state_flag.containsKey(AD_ICON_DOWNLOAD_RC) &&
            m_dowload_state_flag.containsKey(AD_IMAGE_DOWNLOAD_RC)) {
            m_facebook_sdk_support.onAdLoaded();
        }
    }

    @Override
    public void onRequestFailed(int request_code) {
        // Failure drops that part of the info, so a consumer sees no icon or an empty image list
        // instead of partial data.
        if (request_code == AD_ICON_DOWNLOAD_RC) {
            if (m_native_ad_info != null)
                m_native_ad_info.icon = null;
        }
        else if (request_code == AD_IMAGE_DOWNLOAD_RC) {
            if (m_native_ad_info != null && m_native_ad_info.images != null)
                m_native_ad_info.images.clear();
        }

        // Records the report with false; the completion check that follows matches the one in
        // onRequestSucceeded.
        m_dowload_state_flag.put(request_code, false);

        if (m_dowload_state_flag.containsKey(AD_ICON_DOWNLOAD_RC) &&
            m_dowload_state_flag.containsKey(AD_IMAGE_DOWNLOAD_RC)) {
            m_facebook_sdk_support.onAdLoaded();
        }
    }

    public FacebookNativeAdController(final FacebookAdSDKSupport facebook_sdk_support,
                                      final String placement, boolean allow_vert_banners) {
        super(facebook_sdk_support, placement);
        invalidate();
        m_dowload_state_flag = new HashMap<Integer, Boolean>(2);
        m_allow_vert_banners = allow_vert_banners;
    }

    /**
     * Unlike invalidate, also forgets the download reports and timestamp, so isAdReady returns
     * false until a new ad's downloads finish; nativeAd itself is kept.
     */
    private void cleanup() {
        invalidate();
        this.m_dowload_state_flag.clear();
        this.m_native_ad_loaded_timestamp = 0;
    }

    @Override
    public void terminate() {
        try {
            if (m_facebook_sdk_support != null) {
                // Copied into finals because cleanup below nulls m_native_ad_info before the
                // posted Runnable can run; the view calls happen on the UI thread.
                final NativeAd native_ad = nativeAd;
                final NativeAdInfo native_ad_info = m_native_ad_info;
                m_facebook_sdk_support.accessGameActivity().runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        if (native_ad != null)
                            native_ad.unregisterView();

                        if (native_ad_info != null && native_ad_info.ad_view_bridge != null) {
                            native_ad_info.ad_view_bridge.destroy();
                        }
                    }
                });
            }
        }
        catch (Throwable inner_ex) {
            Log.e(TAG, inner_ex.getLocalizedMessage(), inner_ex);
        }

        cleanup();
    }

    @Override
    public void requestAd() {
        if (nativeAd != null) {
            nativeAd.unregisterView();
            nativeAd.destroy();
        }

        // Clears the reports so callbacks still pending from the old ad's downloads are the only
        // thing that could refill them.
        cleanup();

        try {
            nativeAd = new NativeAd(
                m_facebook_sdk_support.accessGameActivity(), m_placement
            );

            AdListener ad_listener = new AdListener() {
                @Override
                public void onLoggingImpression(Ad ad) {}

                @Override
                public void onAdClicked(Ad ad) {
                    if (m_facebook_sdk_support != null)
                        m_facebook_sdk_support.onAdClicked(ad);
                }

                @Override
                public void onError(Ad ad, AdError adError) {
                    // Drops any info so getInfo returns null, then forwards the error.
                    invalidate();
                    if (m_facebook_sdk_support != null)
                        m_facebook_sdk_support.onError(ad, adError);
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    // Set before the checks below; each rejection path clears it again through
                    // invalidate.
                    m_is_ad_ready = true;

                    if (m_facebook_sdk_support != null) {
                        NativeAd native_ad_data = (NativeAd)ad;
                        if (native_ad_data == null) {
                            Log.e(TAG, "Native ad not loaded! ad is null!");
                            invalidate();
                            return;
                        }

                        // An empty string means allowed; any other text is the rejection reason.
                        String filtered_out_reason = checkIfAdIsAllowed(native_ad_data);
                        // Check content and reject ad even if it's loaded
                        if (!filtered_out_reason.isEmpty()) {
                            // Debug builds keep a rejected ad and carry the reason in the info, so
                            // it can still be shown and inspected.
                            if (!RuntimeConfiguration.IS_DEBUG) {
                                invalidate();
                                return;
                            }
                        }

                        fillInfo(native_ad_data, filtered_out_reason);

                        // Stamped after fillInfo has only started the downloads, so the
                        // thirty-minute age counts from the SDK load, not from the downloads
                        // finishing.
                        m_native_ad_loaded_timestamp = System.currentTimeMillis();
                    }
                }
            };

            nativeAd.setAdListener(ad_listener);

          // Asks the SDK to cache the icon and cover image media while loading.
          EnumSet<NativeAd.MediaCacheFlag> cacheFlags = EnumSet.of(
              NativeAd.MediaCacheFlag.ICON, //the actual ad icon
              NativeAd.MediaCacheFlag.IMAGE //the actual image of the ad
          );
          nativeAd.loadAd(cacheFlags);
        }
        catch(Throwable inner_ex) {
            Log.e(TAG, inner_ex.getLocalizedMessage(), inner_ex);
        }
    }

    /**
     * Leaves the download reports and timestamp untouched; cleanup resets those too.
     */
    private void invalidate() {
        m_is_ad_ready = false;
        m_native_ad_info = null;          
    }

    @Override
    public boolean isAdReady() {
        try {
            if (nativeAd != null) {
                // Readiness comes from the SDK's loaded state and the two download reports;
                // m_is_ad_ready is not consulted here.
                boolean are_ads_downloaded =
                  nativeAd.isAdLoaded() &&
                  m_dowload_state_flag.containsKey(AD_ICON_DOWNLOAD_RC) &&
                  m_dowload_state_flag.containsKey(AD_IMAGE_DOWNLOAD_RC);

                if (are_ads_downloaded) {
                    double current_time = System.currentTimeMillis();
                    double ad_lifetime = current_time - m_native_ad_loaded_timestamp;
                    // Example: loaded at T, checked at T + 1,800,001 ms gives a lifetime above the
                    // threshold, so the ad is renewed.
                    if  (ad_lifetime > AD_EXPIRATION_TIME_MILLIS_THRESHOLD) {
                        // renew banner ads info
                        try {
                            // Captured before cleanup nulls the field; cleanup also clears the
                            // reports, so calls made before the new downloads finish return false.
                            final NativeAdInfo expired_info = m_native_ad_info;
                            cleanup();

                            m_facebook_sdk_support.accessGameActivity().runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    Log.i(TAG, "Refresh banner info");
                                    if (expired_info != null && expired_info.ad_view_bridge != null)
                                        expired_info.ad_view_bridge.destroy();
                                    // Runs on the UI thread after the expired view is destroyed,
                                    // replacing nativeAd with a fresh load.
                                    requestAd();
                                }
                            });
                        }
                        catch (Throwable ee) {
                            Log.e(TAG, ee.getLocalizedMessage(), ee);
                        }

                        return false; // request in progress...
                    }

                    return true;
                }
            }
        }
        catch (Throwable inner_ex) {
            Log.e(TAG, inner_ex.getLocalizedMessage(), inner_ex);
        }

        return false;
    }

    // nothing to do
    @Override
    public void show() {
    }

    public final NativeAdInfo getInfo() {
        // Rendering happens once per info object, since it only runs while ad_view_bridge is null.
        if (m_native_ad_info != null && m_native_ad_info.ad_view_bridge == null) {

            final Runnable renderer_ = new Runnable() {
                @Override
                public void run() {

                    try {
                        if (nativeAd != null)
                            nativeAd.unregisterView();

                        View adView = NativeAdView.render(
                            m_facebook_sdk_support.accessGameActivity(), nativeAd,
                            NativeAdView.Type.HEIGHT_100
                        );

                        m_native_ad_info.ad_view_bridge = new NativeAdViewBridge(
                            m_facebook_sdk_support.accessGameActivity(),  adView
                        );

                        // The view is first added with its rendered layout parameters, then shrunk
                        // to 1x1 at the left edge by the call below.
                        FrameLayout.LayoutParams layout_params =
                        new FrameLayout.LayoutParams(1, 1, Gravity.LEFT);

                        m_facebook_sdk_support.accessGameActivity().addContentView(
                            adView, adView.getLayoutParams()
                        );

                        adView.setLayoutParams(layout_params);
                        adView.setBackgroundColor(Color.TRANSPARENT);

                        // replace the rendered content with just the AdChoices view
                        ViewGroup adChoicesContainer = ((ViewGroup)adView);
                        // Removes the rendered ad content so the container holds only the
                        // AdChoices control.
                        adChoicesContainer.removeAllViews();

                        AdChoicesView adChoices = new AdChoicesView(
                            adView.getContext(), nativeAd, true
                        );

                        adChoicesContainer.addView(adChoices);

                        // Registers the 1x1 container with the SDK for impressions and clicks on
                        // the ad.
                        nativeAd.registerViewForInteraction(adView);
                    }
                    catch (Throwable inner_ex) {
                        Log.e(TAG, inner_ex.getLocalizedMessage(), inner_ex);
                    }

                    // Inside the Runnable, this is renderer_ itself, so the notify reaches the
                    // wait below.
                    synchronized (this) {
                        notify();
                    }
                }
            };

            // The caller holds renderer_'s monitor while posting. wait releases it, so the UI
            // thread can enter its synchronized block; the caller resumes on notify or after 500
            // ms, whichever is first.
            synchronized (renderer_) {
                m_facebook_sdk_support.accessGameActivity().runOnUiThread(renderer_);

                try {
                    // On timeout, the info is returned without ad_view_bridge set yet.
                    renderer_.wait(500);
                }
                catch (InterruptedException ex) {}
            }
        }

        return m_native_ad_info;
    }

    /**
     * The parameter shadows the nativeAd field. Any exception here is logged, which can leave the
     * info filled with text but with one or both downloads never started.
     */
    private void fillInfo(final NativeAd nativeAd, String filtered_out_reason) {
        if (nativeAd == null) {
            Log.e(TAG, "Error: ad argument is null!");
            return;
        }

        try {
            m_native_ad_info = new NativeAdInfo();
            // Provider tag, the same one used to look up MAX_SIZE_THRESHOLD.
            m_native_ad_info.provider = "f";
            m_native_ad_info.filtered_out_reason = filtered_out_reason;

            m_native_ad_info.body = nativeAd.getAdBody();
            m_native_ad_info.call_to_action = nativeAd.getAdCallToAction();
            m_native_ad_info.social_context = nativeAd.getAdSocialContext();
            m_native_ad_info.title = nativeAd.getAdTitle();
            m_native_ad_info.subtitle = nativeAd.getAdSubtitle();

            // Each request reports to this controller's onRequestSucceeded or onRequestFailed with
            // its code.
            new AsyncHttpBitmapRequest(AD_ICON_DOWNLOAD_RC, this).execute(
                nativeAd.getAdIcon().getUrl()
            );
            new AsyncHttpBitmapRequest(AD_IMAGE_DOWNLOAD_RC, this).execute(
                nativeAd.getAdCoverImage().getUrl()
            );
        }
        catch(Throwable inner_ex) {
            Log.e(TAG, inner_ex.getLocalizedMessage(), inner_ex);
        }
    }

    private String checkIfAdIsAllowed(final NativeAd ad) {
        // Returns an empty string for a null ad, which callers read as allowed.
        if (ad == null)
            return "";

        String ad_text = "";
        int image_width = 0, image_height = 0;

        try {
            // The content of the ad
            ad_text =
              ad.getAdBody() + " " +
                    ad.getAdCallToAction() + " " +
                    ad.getAdSocialContext() + " " +
                    ad.getAdTitle() + " " +
                    ad.getAdSubtitle() + " " +
                    ad.getAdSocialContext();

            // The raw size of the media image
            NativeAd.Image image = ad.getAdCoverImage();
            // With vertical banners allowed, the size stays 0 by 0; otherwise the cover image's
            // raw size goes to the filter.
            if (!m_allow_vert_banners) {
                if (image != null) {
                    image_width = image.getWidth();
                    image_height = image.getHeight();
                }
            }
        }
        catch (Throwable inner_ex) {
            // A failure here leaves whatever text was built and zero sizes, and the check below
            // still runs on them.
            Log.e(TAG, inner_ex.getLocalizedMessage(), inner_ex);
        }

        // The game activity's nativeCheckIfAdIsAllowed makes the decision and returns the reason
        // string that onAdLoaded tests for emptiness.
        return m_facebook_sdk_support.accessGameActivity().nativeCheckIfAdIsAllowed(
            ad_text, image_width, image_height, m_allow_vert_banners, "FB"
        );
    }
}
