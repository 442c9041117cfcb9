/* Stand-in for the Brightcove Player SDK (not served): only the members that the app calls. */
package com.brightcove.player.drm;

/** The customer rights token of a licence request. */
public class CustomerRightsTokenConfig {
    public static CustomerRightsTokenConfig empty() {
        return new CustomerRightsTokenConfig();
    }
}
