/*
 * Defines what every Facebook ad controller provides: it keeps the SDK support and placement id it
 * was built with, and subclasses request, report readiness, show and terminate their ad.
 */
package com.selnedor.game.ads;

/**
 * The Facebook ad controller base class.
 */
public abstract class FacebookAdController {

    protected final FacebookAdSDKSupport m_facebook_sdk_support;
    protected final String m_placement;

    public FacebookAdController(final FacebookAdSDKSupport facebook_sdk_support, final String placement) {
        m_facebook_sdk_support = facebook_sdk_support;
        m_placement = placement;
    }

    public abstract void requestAd();

    public abstract boolean isAdReady();

    public abstract void show();

    public abstract void terminate();
}
