/* Stand-in for the Brightcove Player SDK (not served): only the members that the app calls. */
package com.brightcove.player.captioning;

import android.content.ContentResolver;
import com.brightcove.player.event.EventEmitter;

/** Loads caption documents through a content resolver. */
public class LoadCaptionsService {
    protected final EventEmitter eventEmitter;
    protected final ContentResolver contentResolver;

    public LoadCaptionsService(EventEmitter eventEmitter, ContentResolver contentResolver) {
        this.eventEmitter = eventEmitter;
        this.contentResolver = contentResolver;
    }
}
