/* Stand-in for the Brightcove Player SDK (not served): only the members that the app calls. */
package com.brightcove.player.model;

import java.util.HashMap;
import java.util.Map;

/** One URL that a video plays from. */
public class Source {
    private final String url;
    private final Map<String, Object> properties = new HashMap<>();

    public Source(String url, DeliveryType deliveryType) {
        // The delivery type is dropped in this stub; the SDK's Source keeps it.
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }
}
