/* Stand-in for the AdColony SDK's filled ad: shown once, with the reward of its zone. */
package com.adcolony.sdk;

import android.util.Log;

public class g {
    private final String zoneId;
    private final h listener;
    private final k reward;
    private final l rewardListener;
    private boolean shown;

    g(String zoneId, h listener, k reward, l rewardListener) {
        this.zoneId = zoneId;
        this.listener = listener;
        this.reward = reward;
        this.rewardListener = rewardListener;
    }

    public void a() {
        if (shown) return;
        shown = true;
        Log.i("AdColony", "show " + zoneId);
        a_2.post(() -> {
            listener.onOpened(this);
            if (reward != null && rewardListener != null) rewardListener.onReward(reward);
        });
    }

    public boolean d() {
        return shown;
    }
}
