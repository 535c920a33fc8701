/* Stand-in for the AdColony SDK's reward: its amount, and whether the view earned it. */
package com.adcolony.sdk;

public class k {
    private final int amount;
    private final boolean success;

    /** Stand-in only: a reward of the inventory; success is false where the view is skipped. */
    public k(int amount, boolean success) {
        this.amount = amount;
        this.success = success;
    }

    public int a() {
        return amount;
    }

    public boolean b() {
        return success;
    }
}
