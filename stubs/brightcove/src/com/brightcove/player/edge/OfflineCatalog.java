/* Stand-in for the Brightcove Player SDK (not served): only the members that the app calls. */
package com.brightcove.player.edge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.model.DeliveryType;
import com.brightcove.player.model.Video;
import com.brightcove.player.offline.DownloadFileCreator;
import java.io.File;

/** The videos downloaded to the downloads folder, one file named by its video id. */
public class OfflineCatalog {
    private final Context context;
    private final DownloadFileCreator downloadFileCreator;
    private final Handler main = new Handler(Looper.getMainLooper());

    private OfflineCatalog(Builder builder) {
        context = builder.context;
        downloadFileCreator = builder.downloadFileCreator;
    }

    /** Answers on the main thread with the downloaded copy of the video [id], or null when there is none. */
    public void findOfflineVideoById(String id, OfflineCallback<Video> callback) {
        File file = new File(downloadFileCreator.getDownloadsFolder(context), id);
        Video video = null;
        if (!id.isEmpty() && file.isFile()) {
            video = Video.createVideo(file.toURI().toString(), DeliveryType.MP4);
            video.getProperties().put("id", id);
            video.getProperties().put(Video.OFFLINE_COPY, true);
        }
        Video found = video;
        main.post(() -> callback.onSuccess(found));
    }

    public static class Builder {
        private final Context context;
        private DownloadFileCreator downloadFileCreator;

        public Builder(Context context, EventEmitter eventEmitter, String accountId) {
            this.context = context;
            downloadFileCreator = c -> new File(c.getFilesDir(), "downloads");
        }

        public Builder setBaseURL(String baseUrl) {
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
