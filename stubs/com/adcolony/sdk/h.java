/* Stand-in for the AdColony SDK's ad listener. */
package com.adcolony.sdk;

public interface h {
    void onRequestFilled(g ad);

    void onRequestNotFilled(m zone);

    void onOpened(g ad);

    void onExpiring(g ad);
}
