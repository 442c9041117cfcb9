/* Stand-in for the Brightcove Player SDK (not served): only the members that the app calls. */
package com.brightcove.player.model;

/** The sources of one delivery type. */
public class SourceCollection {
    private final Source source;

    public SourceCollection(Source source, DeliveryType deliveryType) {
        this.source = source;
    }

    public Source getSource() {
        return source;
    }
}
