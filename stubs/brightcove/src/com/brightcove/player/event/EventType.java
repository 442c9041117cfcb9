/* Stand-in for the Brightcove Player SDK (not served): only the members that the app calls. */
package com.brightcove.player.event;

/** The names of the player's events. */
public final class EventType {
    public static final String ANY = "*";
    public static final String DID_SET_VIDEO = "didSetVideo";
    public static final String DID_SET_SOURCE = "didSetSource";
    public static final String READY_TO_PLAY = "readyToPlay";
    public static final String DID_PLAY = "didPlay";
    public static final String DID_PAUSE = "didPause";
    public static final String DID_STOP = "didStop";
    public static final String BUFFERING_STARTED = "bufferingStarted";
    public static final String BUFFERING_COMPLETED = "bufferingCompleted";
    public static final String DID_RESUME_CONTENT = "didResumeContent";
    public static final String SEEK_TO = "seekTo";
    public static final String DID_SEEK_TO = "didSeekTo";
    public static final String COMPLETED = "completed";
    public static final String ERROR = "error";
    public static final String SET_VOLUME = "setVolume";
    public static final String DID_SHOW_MEDIA_CONTROLS = "didShowMediaControls";
    public static final String DID_HIDE_MEDIA_CONTROLS = "didHideMediaControls";
    public static final String SEEKBAR_DRAGGING_PROGRESS = "seekbarDraggingProgress";
    public static final String SEEKBAR_DRAGGING_STOP = "seekbarDraggingStop";

    private EventType() {
    }
}
