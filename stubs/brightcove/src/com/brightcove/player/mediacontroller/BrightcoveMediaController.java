/* Stand-in for the Brightcove Player SDK (not served): only the members that the app calls. */
package com.brightcove.player.mediacontroller;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import com.brightcove.player.event.EventType;
import com.brightcove.player.view.BrightcoveExoPlayerVideoView;

/**
 * The controls over the video, from the given layout: its "play" view plays or pauses, "rewind" and
 * "fast_forward" step 10 s. Shown, they hide again after the show-hide timeout.
 */
public class BrightcoveMediaController extends FrameLayout {
    private static final int STEP_MS = 10_000;
    private final BrightcoveExoPlayerVideoView videoView;
    private final Runnable hide = this::hide;
    private int showHideTimeout = 3000;

    public BrightcoveMediaController(BrightcoveExoPlayerVideoView videoView, int layout) {
        super(videoView.getContext());
        this.videoView = videoView;
        LayoutInflater.from(getContext()).inflate(layout, this, true);
        setVisibility(GONE);
        onClick("play", v -> {
            if (videoView.isPlaying()) videoView.pause(); else videoView.start();
        });
        onClick("rewind", v -> videoView.seekTo(videoView.getCurrentPosition() - STEP_MS));
        onClick("fast_forward", v -> videoView.seekTo(videoView.getCurrentPosition() + STEP_MS));
    }

    private void onClick(String id, OnClickListener listener) {
        View view = findViewById(getResources().getIdentifier(id, "id", getContext().getPackageName()));
        if (view != null) view.setOnClickListener(listener);
    }

    public View getBrightcoveSeekBar() {
        return findViewById(getResources().getIdentifier("seek_bar", "id", getContext().getPackageName()));
    }

    public boolean isShowing() {
        return getVisibility() == VISIBLE;
    }

    public void setShowHideTimeout(int timeout) {
        showHideTimeout = timeout;
    }

    public void show() {
        setVisibility(VISIBLE);
        videoView.getEventEmitter().emit(EventType.DID_SHOW_MEDIA_CONTROLS);
        removeCallbacks(hide);
        postDelayed(hide, showHideTimeout);
    }

    public void hide() {
        removeCallbacks(hide);
        if (!isShowing()) return;
        setVisibility(GONE);
        videoView.getEventEmitter().emit(EventType.DID_HIDE_MEDIA_CONTROLS);
    }
}
