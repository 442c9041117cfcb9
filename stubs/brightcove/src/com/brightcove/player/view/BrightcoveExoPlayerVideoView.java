/* Stand-in for the Brightcove Player SDK (not served): only the members that the app calls. */
package com.brightcove.player.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.MediaController;
import com.brightcove.player.analytics.Analytics;
import com.brightcove.player.controller.BrightcoveClosedCaptioningController;
import com.brightcove.player.display.ExoPlayerVideoDisplayComponent;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventListener;
import com.brightcove.player.event.EventType;
import com.brightcove.player.mediacontroller.BrightcoveMediaController;
import com.brightcove.player.model.Video;
import com.google.android.exoplayer2.C;
import java.util.Collections;

/** The player's view: it plays the video added to it and shows its media controller on touch. */
public class BrightcoveExoPlayerVideoView extends FrameLayout implements MediaController.MediaPlayerControl {
    private final EventEmitter eventEmitter = new EventEmitter();
    private final ExoPlayerVideoDisplayComponent videoDisplay;
    protected final BrightcoveClosedCaptioningController brightcoveClosedCaptioningController;
    private final Analytics analytics = new Analytics();
    private BrightcoveMediaController brightcoveMediaController;
    private Video currentVideo;

    public BrightcoveExoPlayerVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        videoDisplay = new ExoPlayerVideoDisplayComponent(context, eventEmitter);
        brightcoveClosedCaptioningController = new BrightcoveClosedCaptioningController(eventEmitter);
    }

    /**
     * Empty in this stub, which sets the view up wholly in its constructor and has no media
     * controller until setMediaController gives one.
     */
    protected void finishInitialization() {
    }

    public void addListener(String eventType, EventListener listener) {
        eventEmitter.on(eventType, listener);
    }

    public void setMediaController(BrightcoveMediaController controller) {
        if (brightcoveMediaController != null) removeView(brightcoveMediaController);
        brightcoveMediaController = controller;
        if (controller != null) addView(controller);
    }

    public BrightcoveMediaController getBrightcoveMediaController() {
        return brightcoveMediaController;
    }

    public EventEmitter getEventEmitter() {
        return eventEmitter;
    }

    public ExoPlayerVideoDisplayComponent getVideoDisplay() {
        return videoDisplay;
    }

    public BrightcoveClosedCaptioningController getClosedCaptioningController() {
        return brightcoveClosedCaptioningController;
    }

    public Analytics getAnalytics() {
        return analytics;
    }

    public Video getCurrentVideo() {
        return currentVideo;
    }

    /** Empties the playlist and stops playback. */
    public void clear() {
        currentVideo = null;
        videoDisplay.clear();
    }

    /** Sets [video] as the one to play; its source is set (DID_SET_VIDEO, DID_SET_SOURCE) on the next pass of the main thread. */
    public void add(Video video) {
        // Only the last video added is kept here, replacing any earlier one, whereas the SDK's
        // view appends each added video to its playlist.
        currentVideo = video;
        post(() -> {
            if (currentVideo != video) return;
            eventEmitter.emit(EventType.DID_SET_VIDEO, Collections.singletonMap("video", video));
            videoDisplay.setSource(video.getSourceUrl());
            eventEmitter.emit(EventType.DID_SET_SOURCE, Collections.singletonMap("video", video));
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && brightcoveMediaController != null) brightcoveMediaController.show();
        return true;
    }

    @Override
    public void start() {
        videoDisplay.getExoPlayer().play();
    }

    @Override
    public void pause() {
        videoDisplay.getExoPlayer().pause();
    }

    @Override
    public int getDuration() {
        long duration = videoDisplay.getExoPlayer().getDuration();
        return duration == C.TIME_UNSET ? -1 : (int) duration;
    }

    @Override
    public int getCurrentPosition() {
        return (int) videoDisplay.getExoPlayer().getCurrentPosition();
    }

    @Override
    public void seekTo(int position) {
        eventEmitter.emit(EventType.SEEK_TO, Collections.singletonMap("seekPosition", position));
        videoDisplay.getExoPlayer().seekTo(Math.max(0, position));
    }

    @Override
    public boolean isPlaying() {
        return videoDisplay.getExoPlayer().isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        return videoDisplay.getExoPlayer().getBufferedPercentage();
    }

    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }
}
