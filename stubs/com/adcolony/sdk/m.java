/* Stand-in for the AdColony SDK's zone. */
package com.adcolony.sdk;

public class m {
    private final String zoneId;

    m(String zoneId) {
        this.zoneId = zoneId;
    }

    public String a() {
        return zoneId;
    }
}
