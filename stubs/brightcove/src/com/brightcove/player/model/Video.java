/* Stand-in for the Brightcove Player SDK (not served): only the members that the app calls. */
package com.brightcove.player.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A video: its properties (id, name, captions, …) and the sources that it plays from. */
public class Video {
    /** Set on the copy that the offline catalog finds in the downloads folder. */
    public static final String OFFLINE_COPY = "offlineCopy";

    public enum ProjectionFormat { NORMAL }

    private final Map<String, Object> properties;
    private final List<SourceCollection> sourceCollections;

    public Video(Map<String, Object> properties, Set<SourceCollection> sourceCollections, List<CuePoint> cuePoints) {
        // The cue points are dropped in this stub; the SDK's Video keeps them.
        this.properties = new HashMap<>(properties);
        this.sourceCollections = new ArrayList<>(sourceCollections);
    }

    public static Video createVideo(String url, DeliveryType deliveryType) {
        return new Video(new HashMap<>(), Collections.singleton(new SourceCollection(new Source(url, deliveryType), deliveryType)), new ArrayList<>());
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public String getId() {
        Object id = properties.get("id");
        return id == null ? null : id.toString();
    }

    public boolean isOfflineCopy() {
        return Boolean.TRUE.equals(properties.get(OFFLINE_COPY));
    }

    /** The URL that the video plays from: its first source's. */
    public String getSourceUrl() {
        return sourceCollections.isEmpty() ? null : sourceCollections.get(0).getSource().getUrl();
    }
}
