/* Stand-in for the Brightcove Player SDK (not served): only the members that the app calls. */
package com.brightcove.player.controller;

import com.brightcove.player.captioning.LoadCaptionsService;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.model.Video;
import java.util.List;

/** Whether captions show, and which of a video's caption sources (1-based) is selected. */
public class BrightcoveClosedCaptioningController {
    private final EventEmitter eventEmitter;
    private LoadCaptionsService loadCaptionsService;
    private boolean captioningEnabled;
    private String localeCode;
    private int selectedCaptions;

    public BrightcoveClosedCaptioningController(EventEmitter eventEmitter) {
        this.eventEmitter = eventEmitter;
    }

    public EventEmitter getEventEmitter() {
        return eventEmitter;
    }

    public void saveClosedCaptioningState(boolean enabled) {
        captioningEnabled = enabled;
        if (!enabled) selectedCaptions = 0;
    }

    public void setLocaleCode(String localeCode) {
        this.localeCode = localeCode;
    }

    public void selectCaptions(int index) {
        selectedCaptions = index;
        captioningEnabled = index > 0;
    }

    public boolean checkIfCaptionsExist(Video video) {
        Object sources = video.getProperties().get("captionSources");
        return sources instanceof List && !((List<?>) sources).isEmpty();
    }

    public boolean isCaptioningEnabled() {
        return captioningEnabled;
    }
}
