/*
 * Pairs an activity with one ad view. A tap from the game is replayed as a click on that view on
 * the UI thread, and destroy detaches the view from its parent.
 */
package com.selnedor.game.ads;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Holds the ad view registered for interaction. The game draws the ad itself and reports a tap
 * on it here, which clicks the registered view.
 */
public class NativeAdViewBridge {

    private final Activity m_activity;
    private final View m_ad_view;

    public NativeAdViewBridge(final Activity activity, final View ad_view) {
        m_activity = activity;
        m_ad_view = ad_view;
    }

    /**
     * Called by the game when the player taps its drawing of the ad.
     */
    public void performClick() {
        // The game may call from its own thread, so the click is handed to the UI thread. If the
        // caller is already on the UI thread, runOnUiThread runs it at once; otherwise it runs
        // later.
        m_activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                m_ad_view.performClick();
            }
        });
    }

    public void destroy() {
        // The view is removed only when its parent is a ViewGroup. A view with no parent is left
        // alone, so a second destroy does nothing more.
        if (m_ad_view.getParent() instanceof ViewGroup) {
            ((ViewGroup) m_ad_view.getParent()).removeView(m_ad_view);
        }
    }
}
