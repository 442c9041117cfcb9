/* Stand-in for the Brightcove Player SDK (not served): only the members that the app calls. */
package com.brightcove.player.edge;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import com.brightcove.player.drm.CustomerRightsTokenConfig;
import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventListener;
import com.brightcove.player.event.EventType;
import com.brightcove.player.model.DeliveryType;
import com.brightcove.player.model.Video;
import com.brightcove.player.network.DownloadStatus;
import com.brightcove.player.offline.DownloadFileCreator;
import com.brightcove.player.offline.MediaDownloadable;
import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * The videos downloaded to the downloads folder, one file named by its video id. It downloads a
 * video's source there, one download at a time, and tells its download listeners, on the main
 * thread, how each download goes. The network flags are kept, but downloads run on any network
 * here. There is no licence server either: a licence request is refused.
 */
public class OfflineCatalog extends AbstractOfflineCatalog {
    private final Context context;
    private final DownloadFileCreator downloadFileCreator;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<MediaDownloadable.DownloadEventListener> listeners = new CopyOnWriteArrayList<>();
    private boolean mobileDownloadAllowed = true;
    private boolean meteredDownloadAllowed = true;
    private boolean roamingDownloadAllowed = true;

    /** Hands each download event, on the main thread, to the catalog's listeners. */
    private final MediaDownloadable.DownloadEventListener dispatcher = new MediaDownloadable.DownloadEventListener() {
        @Override
        public void onDownloadRequested(Video video) {
            dispatch(l -> l.onDownloadRequested(video));
        }

        @Override
        public void onDownloadStarted(Video video, long estimatedSize, Map<String, Serializable> mediaProperties) {
            dispatch(l -> l.onDownloadStarted(video, estimatedSize, mediaProperties));
        }

        @Override
        public void onDownloadProgress(Video video, DownloadStatus status) {
            dispatch(l -> l.onDownloadProgress(video, status));
        }

        @Override
        public void onDownloadPaused(Video video, DownloadStatus status) {
            dispatch(l -> l.onDownloadPaused(video, status));
        }

        @Override
        public void onDownloadCompleted(Video video, DownloadStatus status) {
            dispatch(l -> l.onDownloadCompleted(video, status));
        }

        @Override
        public void onDownloadCanceled(Video video) {
            dispatch(l -> l.onDownloadCanceled(video));
        }

        @Override
        public void onDownloadDeleted(Video video) {
            dispatch(l -> l.onDownloadDeleted(video));
        }

        @Override
        public void onDownloadFailed(Video video, DownloadStatus status) {
            dispatch(l -> l.onDownloadFailed(video, status));
        }
    };

    private OfflineCatalog(Builder builder) {
        context = builder.context;
        downloadFileCreator = builder.downloadFileCreator;
    }

    private void dispatch(Consumer<MediaDownloadable.DownloadEventListener> event) {
        main.post(() -> listeners.forEach(event));
    }

    private File fileOf(String id) {
        return new File(downloadFileCreator.getDownloadsFolder(context), id);
    }

    /** The download of [video], made on first use. */
    private MediaDownloadable downloadable(Video video) {
        int failedReason = context.getResources().getIdentifier("download_failed", "string", context.getPackageName());
        return downloadables().computeIfAbsent(video.getId(), id -> new MediaDownloadable(video, fileOf(id), dispatcher, failedReason));
    }

    /** Answers on the main thread with the downloaded copy of the video [id], or null when there is none. */
    public void findOfflineVideoById(String id, OfflineCallback<Video> callback) {
        File file = fileOf(id);
        Video video = null;
        if (!id.isEmpty() && file.isFile()) {
            // This stub builds the copy from the file alone, with only its id and the offline
            // flag; the SDK gives back the video saved at download, with its properties.
            video = Video.createVideo(file.toURI().toString(), DeliveryType.MP4);
            video.getProperties().put("id", id);
            video.getProperties().put(Video.OFFLINE_COPY, true);
        }
        Video found = video;
        main.post(() -> callback.onSuccess(found));
    }

    public void addDownloadEventListener(MediaDownloadable.DownloadEventListener listener) {
        listeners.add(listener);
    }

    /** Answers with the video's download and the media tracks that it may take. */
    public void getMediaFormatTracksAvailable(Video video, MediaDownloadable.MediaFormatListener listener) {
        MediaDownloadable downloadable = downloadable(video);
        // This stub always answers an empty bundle; the SDK fills it with the tracks that the
        // video offers.
        main.post(() -> listener.onResult(downloadable, new Bundle()));
    }

    /** Queues the video's download, and answers with its status. */
    public void downloadVideo(Video video, OfflineCallback<DownloadStatus> callback) {
        MediaDownloadable downloadable = downloadable(video);
        downloadable.queue();
        dispatcher.onDownloadRequested(video);
        main.post(() -> callback.onSuccess(downloadable.getStatus()));
    }

    /** There is no licence server here: the request is answered with an error event. */
    public void requestPurchaseLicense(Video video, EventListener listener, CustomerRightsTokenConfig config) {
        main.post(() -> listener.processEvent(new Event(EventType.ERROR, Collections.singletonMap("errorMessage", "No licence server"))));
    }

    public DownloadStatus getVideoDownloadStatus(String id) {
        MediaDownloadable downloadable = downloadables().get(id);
        if (downloadable != null) return downloadable.getStatus();
        File file = fileOf(id);
        return file.isFile() ? new DownloadStatus(DownloadStatus.STATUS_COMPLETE, file.length(), file.length(), 0) : new DownloadStatus();
    }

    /** Pauses the download of the video [id]; answers its status code. */
    public int pauseVideoDownload(String id) {
        MediaDownloadable downloadable = downloadables().get(id);
        if (downloadable != null) downloadable.pause();
        return getVideoDownloadStatus(id).getCode();
    }

    /** Resumes the paused download of the video [id]; answers its status code. */
    public int resumeVideoDownload(String id) {
        MediaDownloadable downloadable = downloadables().get(id);
        if (downloadable != null && downloadable.getStatus().getCode() == DownloadStatus.STATUS_PAUSED) downloadable.queue();
        return getVideoDownloadStatus(id).getCode();
    }

    /** Stops and deletes the download of the video [id]; false when there was none. */
    public boolean deleteVideo(String id) {
        MediaDownloadable downloadable = downloadables().remove(id);
        boolean deleted = fileOf(id).delete();
        if (downloadable == null) return deleted;
        downloadable.cancel();
        dispatcher.onDownloadDeleted(downloadable.getVideo());
        return true;
    }

    public boolean deleteVideo(Video video) {
        return deleteVideo(video.getId());
    }

    /** The videos whose download has not completed. */
    public List<Video> findAllQueuedVideoDownload() {
        List<Video> videos = new ArrayList<>();
        for (MediaDownloadable downloadable : downloadables().values()) {
            if (downloadable.getStatus().getCode() != DownloadStatus.STATUS_COMPLETE) videos.add(downloadable.getVideo());
        }
        return videos;
    }

    public void setMobileDownloadAllowed(boolean allowed) {
        mobileDownloadAllowed = allowed;
    }

    public void setMeteredDownloadAllowed(boolean allowed) {
        meteredDownloadAllowed = allowed;
    }

    public void setRoamingDownloadAllowed(boolean allowed) {
        roamingDownloadAllowed = allowed;
    }

    public boolean isMobileDownloadAllowed() {
        return mobileDownloadAllowed;
    }

    public boolean isMeteredDownloadAllowed() {
        return meteredDownloadAllowed;
    }

    public boolean isRoamingDownloadAllowed() {
        return roamingDownloadAllowed;
    }

    public static class Builder {
        private final Context context;
        private DownloadFileCreator downloadFileCreator;

        /**
         * The event emitter and account id are ignored in this stub; the SDK uses them for its
         * catalog requests and events.
         */
        public Builder(Context context, EventEmitter eventEmitter, String accountId) {
            this.context = context;
            downloadFileCreator = c -> new File(c.getFilesDir(), "downloads");
        }

        public Builder setBaseURL(String baseUrl) {
            // The base URL is ignored in this stub; the SDK sends its catalog requests there.
            return this;
        }

        public Builder setDownloadFileCreator(DownloadFileCreator downloadFileCreator) {
            this.downloadFileCreator = downloadFileCreator;
            return this;
        }

        public OfflineCatalog build() {
            return new OfflineCatalog(this);
        }
    }
}
