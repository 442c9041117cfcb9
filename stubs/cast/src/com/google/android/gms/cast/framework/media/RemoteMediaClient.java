/*
 * Stand-in for Google Play services' cast framework and its cast device (a host program and a
 * device that can't be had here): the media of the one device. A load fetches the media's content
 * URL, as a receiver would, on a thread of its own; on the main looper it then answers the
 * callbacks with a media session (onStatusUpdated) when the URL answers 2xx, else with onMediaError.
 */
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.cast.MediaError;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class RemoteMediaClient {
    private final List<Callback> callbacks = new ArrayList<>();
    private MediaInfo mediaInfo;

    public void registerCallback(Callback callback) {
        callbacks.add(callback);
    }

    public void unregisterCallback(Callback callback) {
        callbacks.remove(callback);
    }

    public boolean hasMediaSession() {
        return mediaInfo != null;
    }

    /** The media the device plays, once loaded. */
    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    /**
     * Returns nothing, unlike the real load, which returns a PendingResult; here the outcome
     * reaches callers only through the registered callbacks.
     */
    public void load(MediaLoadRequestData request) {
        MediaInfo media = request.getMediaInfo();
        String url = media.getContentUrl() != null ? media.getContentUrl() : media.getContentId();
        new Thread(() -> {
            String failure;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                int code = connection.getResponseCode();
                connection.disconnect();
                failure = code / 100 == 2 ? null : "The media could not be loaded: HTTP " + code + ".";
            } catch (Exception e) {
                failure = "The media could not be loaded: " + e.getMessage();
            }
            String reason = failure;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (reason == null) mediaInfo = media;
                for (Callback callback : new ArrayList<>(callbacks)) {
                    if (reason == null) callback.onStatusUpdated();
                    else callback.onMediaError(new MediaError.Builder().setType("ERROR").setReason(reason).build());
                }
            });
        }).start();
    }

    public abstract static class Callback {
        public void onStatusUpdated() {
        }

        public void onMediaError(MediaError error) {
        }
    }
}
