/* Stand-in for the Brightcove Player SDK (not served): only the members that the app calls. */
package com.brightcove.player.edge;

import com.brightcove.player.offline.MediaDownloadable;
import java.util.concurrent.ConcurrentHashMap;

/** The downloads that the catalog handles, by video id. */
public abstract class AbstractOfflineCatalog {
    private final ConcurrentHashMap<String, MediaDownloadable> mediaDownloadableCache = new ConcurrentHashMap<>();

    protected ConcurrentHashMap<String, MediaDownloadable> downloadables() {
        return mediaDownloadableCache;
    }
}
