/* Stand-in for the AdColony SDK's app options: keeps what the app sets. */
package com.adcolony.sdk;

public class c {
    public String version, store, personalization;
    public boolean personalizationApplies;

    public void b(String appVersion) {
        version = appVersion;
    }

    public void c(String originStore) {
        store = originStore;
    }

    public void a(String personalizationState) {
        personalization = personalizationState;
    }

    public void a(boolean applies) {
        personalizationApplies = applies;
    }

    @Override
    public String toString() {
        return "version " + version + ", store " + store + ", personalization " + personalization
                + ", applies " + personalizationApplies;
    }
}
