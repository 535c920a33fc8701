/*
 * Stand-in for the AdColony SDK (an ad service, not rebuilt): it serves the zones of INVENTORY,
 * which the start and the tests set as a network's dashboard would, and calls back later through
 * the main looper.
 */
package com.adcolony.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class a_2 {
    /** Zone id to the reward its ads give, null for a zone whose ads give none. */
    public static final Map<String, k> INVENTORY = new HashMap<>();
    /** The options last given, so a run can read what was forwarded. */
    public static c options;
    private static l rewardListener;

    static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    public static void a(Activity activity, c appOptions, String appId, String... zoneIds) {
        Log.i("AdColony", "configure " + appId + " zones " + Arrays.toString(zoneIds));
        a(appOptions);
    }

    public static void a(c appOptions) {
        options = appOptions;
        Log.i("AdColony", "options " + appOptions);
    }

    public static void a(String zoneId, h listener) {
        final l reward = rewardListener;
        post(() -> {
            if (INVENTORY.containsKey(zoneId)) {
                listener.onRequestFilled(new g(zoneId, listener, INVENTORY.get(zoneId), reward));
            } else {
                listener.onRequestNotFilled(new m(zoneId));
            }
        });
    }

    public static void a(l listener) {
        rewardListener = listener;
    }

    public static void a() {
        rewardListener = null;
    }
}
