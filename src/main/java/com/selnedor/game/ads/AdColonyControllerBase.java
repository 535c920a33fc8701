package com.selnedor.game.ads;

import android.util.Log;

import com.adcolony.sdk.a_2;
import com.adcolony.sdk.g;
import com.adcolony.sdk.h;
import com.adcolony.sdk.m;
import com.selnedor.game.shared.GameActivityBase;

/**
 * The AdColony ad controller base class.
 */
public class AdColonyControllerBase {

    private static final String TAG = AdColonyControllerBase.class.getName();

    private final String zoneID;
    private g adInstance;
    private GameActivityBase activity;
    /**
     * Set only by the listener callbacks and reset(); isReady() also needs a non-null adInstance
     * whose d() is false before this flag counts.
     */
    private boolean isReady = false;
    private h adinterstitialListener;

    /**
     * Constructor.
     * @param zoneID The zone id to assign to this controller
     * @param activity A reference to the GameActivity
     */
    public AdColonyControllerBase(final String zoneID, final GameActivityBase activity) {
        this.zoneID = zoneID;
        this.activity = activity;

        // setup the interstitial listener
        adinterstitialListener = new h() {
            @Override
            public void onExpiring(g ad) {
                isReady = false;
            }

            @Override
            public void onOpened(g ad) {
                isReady = false;
            }

            @Override
            public void onRequestFilled(g ad) {
                // Kept until a later fill replaces it; nothing here clears it, so isReady() and
                // show() check d() on it instead.
                adInstance = ad;
                isReady = true;
                Log.i(TAG, "Zone " + zoneID + " has fill.");
            }

            @Override
            public void onRequestNotFilled(m zone) {
                isReady = false;
                Log.i(TAG, "Zone " + zone.a() + " has NO fill.");
            }
        };
    }

    private void reset() {
        isReady = false;
    }

    /**
     * Requests an ad for this zone. Subclasses may override this to register additional listeners.
     * See AdColonyRewardController for an example.
     */
    protected void internalRequestAd() {
        a_2.a(zoneID, adinterstitialListener);

    }

    /**
     * Not a plain query: with no instance, or when d() is true, it starts a new request and
     * returns false, so polling it keeps requesting.
     */
    public boolean isReady() {
        if (adInstance != null && !adInstance.d()) {
            return isReady;
        } else {
            Log.i(TAG, "Ad " + zoneID + " is not ready or has expired.");
            requestAd();
            return false;
        }
    }

    /**
     * Request an ad now.
     */
    public void requestAd() {
        // Cleared at once, while the request itself runs later on the UI thread.
        reset();
        // run this on the UI thread
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "Request " + zoneID + " ad.");
                internalRequestAd();
            }
        });
    }

    public void show() {
        // With no usable instance this requests a new ad instead of showing, so the caller gets
        // nothing on this call.
        if(adInstance != null && !adInstance.d()) {
            adInstance.a();
        } else{
            Log.i(TAG, "Can't show " + zoneID + " ad.");
            requestAd();
        }
    }
}
