/*
 * Creates one ad controller for each configured zone, keyed by zone id, and routes the game's
 * availability checks and show requests to them by slot index or by reward placement. The
 * constructor fills a four-slot zone array in the order of the *_ZONE_IDX constants. It passes
 * that array, the app id and a freshly built options object to a_2.a, sends the same values
 * through nativeSetAdColony, and then asks each controller to request an ad. Reward placements map
 * to zone slots through getZoneIndex, and reward outcomes go back to native code through the
 * native callbacks, scheduled on the game activity's GL-thread methods.
 */
package com.selnedor.game.ads;

import android.util.Log;

import com.adcolony.sdk.a_2;
import com.adcolony.sdk.c;
import com.adcolony.sdk.k;
import com.adcolony.sdk.l;
import com.selnedor.game.shared.GameActivityBase;

import java.util.HashMap;

/**
 * The AdColony SDK support class controls all the AdColonyControllerBase objects and declares
 * the native callbacks.
 */
public class AdColonySDKSupport {
    private static final String TAG = AdColonySDKSupport.class.getName();

    // support resource
    public static final String R_APP_ID = "app_adcolony_app_id";
    /**
     * Names of the string resources, paired with RESOURCE_TYPE, that hold the app id and each zone
     * id.
     */
    public static final String R_INTERSTITIAL_ZONE_ID = "app_adcolony_interstitial_zone_id";
    public static final String R_REWARDED_ZONE_ID = "app_adcolony_rewarded_zone_id";
    public static final String R_DOUBLE_COINS_ZONE_ID = "app_adcolony_double_coins_zone_id";
    public static final String R_CONTINUE_GAME_ZONE_ID = "app_adcolony_continue_game_zone_id";

    public static final String RESOURCE_TYPE = "string";

    // support index
    public static final int INTERSTITIAL_ZONE_IDX = 0;
    public static final int REWARDED_ZONE_IDX = 1;
    public static final int DOUBLE_COINS_ZONE_IDX = 2;
    public static final int CONTINUE_GAME_ZONE_IDX = 3;

    /**
     * Placement codes from callers; getZoneIndex maps 0, 1 and 2 to zone slots 1, 2 and 3, so no
     * placement reaches the interstitial slot 0.
     */
    public static final int REWARD_PLACEMENT_GENERIC = 0;
    public static final int REWARD_PLACEMENT_DOUBLE_COINS = 1;
    public static final int REWARD_PLACEMENT_CONTINUE_GAME = 2;

    // native callbacks
    public native void nativeAdColonyDidCompleteInterstitialVideo();
    public native void nativeAdColonyFailedInterstitialVideo();
    /**
     * amount comes from reward.a(), and placementIndex is the REWARD_PLACEMENT_* value the reward
     * controller was built with.
     */
    public native void nativeAdColonyDidCompleteRewardedVideo(int amount, int placementIndex);
    public native void nativeAdColonyFailedRewardedVideo();

    // native SDK setup passing parameters that are then internally converted
    public native void nativeSetAdColony(String app_id, String... zone_ids);

    /**
     * Indexed by the *_ZONE_IDX constants; a slot holds null or an empty string when that zone is
     * not configured.
     */
    private final GameActivityBase gameActivity;
    private final String[] zoneIDs;
    /**
     * Keyed by zone id string, so two slots with the same id share one entry and the later put
     * wins; null and empty ids never get an entry.
     */
    private final HashMap<String, AdColonyControllerBase> AdColonyControllers = new HashMap<String, AdColonyControllerBase>();

    public AdColonySDKSupport(final GameActivityBase theGameActivity, String appID, String interstitialZone,
                              String rewardedZone, String doubleCoinsZone, String continueGameZone) {

        this.gameActivity = theGameActivity;
        // The size of four matches the four *_ZONE_IDX constants, and the whole array, including
        // any null or empty entries, is passed on.
        zoneIDs = new String[4];
        zoneIDs[INTERSTITIAL_ZONE_IDX] = interstitialZone;
        zoneIDs[REWARDED_ZONE_IDX] = rewardedZone;
        zoneIDs[DOUBLE_COINS_ZONE_IDX] = doubleCoinsZone;
        zoneIDs[CONTINUE_GAME_ZONE_IDX] = continueGameZone;

        // A Throwable stops setup at that point and is only logged, so controllers not yet created
        // stay absent, no ads are requested, and availability checks for those zones return false.
        try {
            // setup initial options
            c options = rebuildAndGetOptions();

            // configure AdColony with the AppID & ZoneIDs for our app, using the options
            a_2.a(theGameActivity, options, appID, zoneIDs);

            // create controllers
            if (interstitialZone != null && !interstitialZone.isEmpty()) {
                // Null or empty zones get no controller, so later lookups for them find nothing
                // and show calls do nothing.
                AdColonyControllers.put(interstitialZone, new AdColonyInterstitialController(interstitialZone, theGameActivity));
            }
            if (rewardedZone != null && !rewardedZone.isEmpty()) {
                AdColonyControllers.put(rewardedZone, new AdColonyRewardController(rewardedZone, REWARD_PLACEMENT_GENERIC, theGameActivity));
            }
            if (doubleCoinsZone != null && !doubleCoinsZone.isEmpty()) {
                // If this id equals the rewarded zone id, this put replaces the generic
                // controller, so rewards from that zone report the double-coins placement.
                AdColonyControllers.put(doubleCoinsZone, new AdColonyRewardController(doubleCoinsZone, REWARD_PLACEMENT_DOUBLE_COINS, theGameActivity));
            }
            if (continueGameZone != null && !continueGameZone.isEmpty()) {
                AdColonyControllers.put(continueGameZone, new AdColonyRewardController(continueGameZone, REWARD_PLACEMENT_CONTINUE_GAME, theGameActivity));
            }

            // set AdColony with native code
            nativeSetAdColony(appID, zoneIDs);

            // request ads
            for (AdColonyControllerBase ads : AdColonyControllers.values()) {
                // Each requestAd clears the controller's ready flag and posts the actual request
                // to the UI thread, so this loop returns before any fill arrives.
                ads.requestAd();
            }


        } catch (Throwable t) {
            Log.e(TAG, t.getLocalizedMessage(), t);
        }
    }

    public void backPressed() {
    }

    /**
     * Builds a new options object from the current isAdPersonalizationEnabled value; otherwise the
     * options only reflect that value as it was at construction.
     */
    public void reconfigureOptions() {
        a_2.a(rebuildAndGetOptions());
    }

    public void pause() {
    }

    public void resume() {
    }

    /**
     * Check if a video is ready to be shown.
     * @param zoneID The zone ID to check
     * @return True if it is ready to be shown.
     */
    public boolean isAdAvailable(String zoneID){
        try {
            // A null or unknown id gives null here because no null keys are ever stored, which
            // leads to false below.
            AdColonyControllerBase controller = AdColonyControllers.get(zoneID);
            if(controller != null) {
                // isReady may itself start a new request when the held ad is absent or its d()
                // check is true, returning false in that case.
                return controller.isReady();
            }
        } catch (Throwable e) {
            Log.e(TAG, e.getLocalizedMessage(), e);
        }
        return false;
    }

    public boolean isInterstitialVideoAdAvailable() {
        return isAdAvailable(zoneIDs[INTERSTITIAL_ZONE_IDX]);
    }

    public boolean isRewardedVideoAdAvailable(int placement) {
        // Example: placement 1 maps to slot 2, the double-coins zone; placement 5 maps to -1 and
        // fails the bounds check.
        int zoneIndex = getZoneIndex(placement);
        if(zoneIndex >= 0 && zoneIndex < zoneIDs.length) {
            return isAdAvailable(zoneIDs[zoneIndex]);
        } else {
            Log.e(TAG, "Wrong zone: Can't check status");
            return false;
        }
    }

    public void showInterstitialAd() {
        // Does nothing when the interstitial zone has no controller; show on a controller without
        // a usable ad requests a new one instead.
        String zoneID = zoneIDs[INTERSTITIAL_ZONE_IDX];
        AdColonyControllerBase interstitialController = AdColonyControllers.get(zoneID);
        if(interstitialController != null) {
            interstitialController.show();
        }
    }

    public void showRewardedAd(int placement) {
        int zoneIndex = getZoneIndex(placement);
        if(zoneIndex >= 0 && zoneIndex < zoneIDs.length) {
            // An unknown placement yields -1 and is ignored here without logging, unlike the
            // availability check.
            AdColonyControllerBase rewardController = AdColonyControllers.get(zoneIDs[zoneIndex]);
            if(rewardController != null) {
                rewardController.show();
            }
        }
    }

    private static int getZoneIndex(int placement) {
        // -1 is the not-found value, which both callers reject through their bounds check.
        int idx = -1;
        switch (placement) {
            case REWARD_PLACEMENT_GENERIC:    idx = REWARDED_ZONE_IDX; break;
            case REWARD_PLACEMENT_DOUBLE_COINS:    idx = DOUBLE_COINS_ZONE_IDX; break;
            case REWARD_PLACEMENT_CONTINUE_GAME:    idx = CONTINUE_GAME_ZONE_IDX; break;
        }
        return idx;
    }

    /**
     * Create the app options for AdColony.
     * @return the options
     */
    private c rebuildAndGetOptions(){
        // forward the ad personalization state
        String personalization = gameActivity.isAdPersonalizationEnabled() ? "1" : "0";

        // The personalization flag goes in as the string "1" or "0" through options.a(String); the
        // other setters receive fixed values.
        c options = new c();
        options.b("1.0");
        options.c("google");
        options.a(personalization);
        options.a(true);
        return options;
    }

    /**
     * Adds nothing to the base class; interstitial zones use the base listener and request path
     * unchanged.
     */
    private class AdColonyInterstitialController extends AdColonyControllerBase {

        public AdColonyInterstitialController(String zoneID, GameActivityBase activity) {
            super(zoneID, activity);
        }
    }

    private class AdColonyRewardController extends AdColonyControllerBase {

        /**
         * Built once for each controller and registered again through a_2.a before every request.
         */
        private l adRewardedListener;

        /**
         * placement is captured by the listener, so reward callbacks report which
         * REWARD_PLACEMENT_* this zone serves.
         */
        public AdColonyRewardController(final String zoneID, final int placement, GameActivityBase activity) {
            super(zoneID, activity);

            // prepare a reward listener
            adRewardedListener = new l() {
                @Override
                public void onReward(k reward) {
                    try {
                        // When reward.b() is true, the amount is forwarded through
                        // runOnGlThreadDelayed with the delay argument 1000; otherwise the failure
                        // callback goes through runOnGlThreadUICritical with no delay, so neither
                        // native call runs directly on this callback's thread.
                        if (reward.b()) {
                            int amount = reward.a();
                            AdColonySDKSupport.this.gameActivity.runOnGlThreadDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    AdColonySDKSupport.this.nativeAdColonyDidCompleteRewardedVideo(amount, placement);
                                }
                            }, 1000);
                        } else {
                            AdColonySDKSupport.this.gameActivity.runOnGlThreadUICritical(new Runnable() {
                                @Override
                                public void run() {
                                    AdColonySDKSupport.this.nativeAdColonyFailedRewardedVideo();
                                }
                            });
                        }
                        // Reached after either branch has been scheduled, whatever the reward
                        // outcome.
                        a_2.a();
                    } catch (Throwable t) {
                        // A Throwable thrown before the a_2.a() call is logged and skips that
                        // call.
                        Log.e(TAG, t.getLocalizedMessage(), t);
                    }
                }
            };
        }

        @Override
        protected void internalRequestAd() {
            // register the reward listener before requesting the ad
            a_2.a(adRewardedListener);
            // Runs on the UI thread, because the base requestAd posts internalRequestAd through
            // runOnUiThread.
            super.internalRequestAd();
        }
    }
}
