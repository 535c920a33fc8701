/*
 * In onCreate, this sets the build's debug flag, starts a GL handler thread, and builds the
 * AdColony and Facebook ad supports from resources looked up by name. Lifecycle events then flow
 * to the supports: pause, resume and back go to AdColony, while destroy terminates the Facebook ad
 * before stopping the GL thread. The game posts work to the GL thread through the two run methods.
 * It also reads and writes the ad personalization choice kept in the package's private
 * preferences; a change reconfigures AdColony.
 */
package com.selnedor.game.shared;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import com.selnedor.game.ads.AdColonySDKSupport;
import com.selnedor.game.ads.FacebookAdSDKSupport;

/**
 * The game activity base class: loads the game's library, runs the GL thread and sets up the ad
 * SDK supports, which the game reaches through its fields.
 */
public class GameActivityBase extends Activity {

    static {
        // Loading in a static block makes the native methods usable before any instance exists; a
        // missing library fails when the class is first initialised.
        System.loadLibrary("game");
    }

    private static final String PREF_AD_PERSONALIZATION = "ad_personalization";

    public AdColonySDKSupport adColonySDKSupport;
    public FacebookAdSDKSupport facebookAdSDKSupport;
    /**
     * Package-visible so the test can drive its looper. It is started in onCreate and quit in
     * onDestroy.
     */
    final HandlerThread glThread = new HandlerThread("GL");
    private Handler glHandler;

    // native content check of an ad: gives the reason it is not allowed, or "" when it is
    public native String nativeCheckIfAdIsAllowed(String ad_text, int image_width, int image_height,
                                                  boolean allow_vert_banners, String provider);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set ahead of building the ad supports, so code that reads it during ad setup sees this
        // build's value.
        RuntimeConfiguration.IS_DEBUG = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        glThread.start();
        // The thread must be started first, because getLooper returns null for a thread that is
        // not alive. glHandler stays null until this line, so a run call made before onCreate
        // would throw.
        glHandler = new Handler(glThread.getLooper());

        // Each id is looked up by name. A name with no matching resource gives id 0, and getString
        // then throws Resources.NotFoundException.
        adColonySDKSupport = new AdColonySDKSupport(this, getStringResource(AdColonySDKSupport.R_APP_ID),
                getStringResource(AdColonySDKSupport.R_INTERSTITIAL_ZONE_ID),
                getStringResource(AdColonySDKSupport.R_REWARDED_ZONE_ID),
                getStringResource(AdColonySDKSupport.R_DOUBLE_COINS_ZONE_ID),
                getStringResource(AdColonySDKSupport.R_CONTINUE_GAME_ZONE_ID));
        // Built after AdColony. The vertical banner flag is read as a bool resource rather than
        // through getStringResource.
        facebookAdSDKSupport = new FacebookAdSDKSupport(this,
                getStringResource(FacebookAdSDKSupport.R_NATIVE_PLACEMENT_ID),
                getResources().getBoolean(getResourceId(FacebookAdSDKSupport.R_ALLOW_VERT_BANNERS, "bool")));
    }

    private int getResourceId(String name, String type) {
        return getResources().getIdentifier(name, type, getPackageName());
    }

    private String getStringResource(String name) {
        // AdColonySDKSupport.RESOURCE_TYPE is the type used for every string here, including the
        // Facebook placement id.
        return getString(getResourceId(name, AdColonySDKSupport.RESOURCE_TYPE));
    }

    @Override
    protected void onPause() {
        super.onPause();
        adColonySDKSupport.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        adColonySDKSupport.resume();
    }

    @Override
    public void onBackPressed() {
        // AdColony is told first, then the default handling runs, which finishes the activity.
        adColonySDKSupport.backPressed();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        facebookAdSDKSupport.terminate();
        // quitSafely still runs GL messages that are already due but drops delayed ones, so
        // pending delayed work is lost on destroy.
        glThread.quitSafely();
        super.onDestroy();
    }

    public void runOnGlThreadDelayed(Runnable runnable, long delayMillis) {
        glHandler.postDelayed(runnable, delayMillis);
    }

    /**
     * Runs the runnable on the GL thread ahead of what is queued there.
     */
    public void runOnGlThreadUICritical(Runnable runnable) {
        glHandler.postAtFrontOfQueue(runnable);
    }

    public boolean isAdPersonalizationEnabled() {
        // Defaults to false when never set, so personalization stays off until the player turns it
        // on.
        return getSharedPreferences(getPackageName(), MODE_PRIVATE).getBoolean(PREF_AD_PERSONALIZATION, false);
    }

    /**
     * Called by the game when the player changes the ad personalization state.
     */
    public void setAdPersonalizationEnabled(boolean enabled) {
        // apply updates the in-memory preferences at once and writes to disk later, so any read
        // during the reconfiguration below already sees the new state.
        getSharedPreferences(getPackageName(), MODE_PRIVATE).edit().putBoolean(PREF_AD_PERSONALIZATION, enabled).apply();
        adColonySDKSupport.reconfigureOptions();
    }
}
