/* Stand-in for the Brightcove Player SDK (not served): only the members that the app calls. */
package com.brightcove.player.display;

import android.content.Context;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventType;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.NoSampleRenderer;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Renderer;
import java.util.Collections;

/**
 * Plays a video's source with ExoPlayer and emits the player's events for what ExoPlayer reports.
 * ExoPlayer loads and times the stream here, with one renderer that takes no track: no decoder draws or sounds it.
 */
public class ExoPlayerVideoDisplayComponent implements Player.Listener {
    private final EventEmitter eventEmitter;
    private final ExoPlayer exoPlayer;
    private boolean wasReady;

    public ExoPlayerVideoDisplayComponent(Context context, EventEmitter eventEmitter) {
        this.eventEmitter = eventEmitter;
        exoPlayer = new ExoPlayer.Builder(context, (handler, video, audio, text, metadata) -> new Renderer[] {new NoSampleRenderer() {
            @Override
            public String getName() {
                return "NoDecoder";
            }

            @Override
            public void render(long positionUs, long elapsedRealtimeUs) {
            }
        }}).build();
        exoPlayer.addListener(this);
        // Only SET_VOLUME is taken from the emitter in this stub, unlike Brightcove's display
        // component, which also acts on emitted PLAY, PAUSE and SEEK_TO events; here playback is
        // driven through getExoPlayer().
        eventEmitter.on(EventType.SET_VOLUME, event -> exoPlayer.setVolume(((Number) event.properties.get("volume")).floatValue()));
    }

    public ExoPlayer getExoPlayer() {
        return exoPlayer;
    }

    public Format getVideoFormat() {
        return exoPlayer.getVideoFormat();
    }

    public boolean isLive() {
        return exoPlayer.isCurrentMediaItemLive();
    }

    public void setSource(String url) {
        wasReady = false;
        exoPlayer.setMediaItem(MediaItem.fromUri(url));
        exoPlayer.prepare();
    }

    public void clear() {
        exoPlayer.stop();
        exoPlayer.clearMediaItems();
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        if (state == Player.STATE_BUFFERING) {
            eventEmitter.emit(EventType.BUFFERING_STARTED);
        } else if (state == Player.STATE_READY) {
            eventEmitter.emit(wasReady ? EventType.BUFFERING_COMPLETED : EventType.READY_TO_PLAY);
            wasReady = true;
        } else if (state == Player.STATE_ENDED) {
            eventEmitter.emit(EventType.COMPLETED);
        }
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        if (isPlaying) {
            eventEmitter.emit(EventType.DID_PLAY);
        } else if (!exoPlayer.getPlayWhenReady() && exoPlayer.getPlaybackState() == Player.STATE_READY) {
            eventEmitter.emit(EventType.DID_PAUSE);
        }
    }

    @Override
    public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
        if (reason == Player.DISCONTINUITY_REASON_SEEK) {
            eventEmitter.emit(EventType.DID_SEEK_TO, Collections.singletonMap("seekPosition", newPosition.positionMs));
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        eventEmitter.emit(EventType.ERROR, Collections.singletonMap("errorMessage", error.getMessage()));
    }
}
