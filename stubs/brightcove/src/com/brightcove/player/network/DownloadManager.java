/* Stand-in for the Brightcove Player SDK (not served): only the members that the app calls. */
package com.brightcove.player.network;

import android.content.Context;
import queue.DownloadQueue;

/** The SDK's download manager: it starts the queued downloads. */
public class DownloadManager {
    private static DownloadManager instance;

    public static synchronized DownloadManager getInstance(Context context) {
        if (instance == null) instance = new DownloadManager();
        return instance;
    }

    /** Starts the next queued download, when none runs. */
    private void queueNextBatch() {
        DownloadQueue.instance().kick();
    }
}
