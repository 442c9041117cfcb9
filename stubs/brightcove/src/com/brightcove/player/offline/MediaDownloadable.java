/* Stand-in for the Brightcove Player SDK (not served): only the members that the app calls. */
package com.brightcove.player.offline;

import android.os.Bundle;
import com.brightcove.player.model.Video;
import com.brightcove.player.network.DownloadStatus;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import queue.DownloadQueue;

/**
 * One video's download: in the download queue it copies the video's source into its file (through
 * a ".part" file until it is whole), telling its listener each step. A paused download starts over
 * when it resumes.
 */
public class MediaDownloadable implements Runnable {
    public interface MediaFormatListener {
        void onResult(MediaDownloadable mediaDownloadable, Bundle configurationBundle);
    }

    public interface DownloadEventListener {
        void onDownloadRequested(Video video);

        void onDownloadStarted(Video video, long estimatedSize, Map<String, Serializable> mediaProperties);

        void onDownloadProgress(Video video, DownloadStatus status);

        void onDownloadPaused(Video video, DownloadStatus status);

        void onDownloadCompleted(Video video, DownloadStatus status);

        void onDownloadCanceled(Video video);

        void onDownloadDeleted(Video video);

        void onDownloadFailed(Video video, DownloadStatus status);
    }

    private final Video video;
    private final File file;
    private final DownloadEventListener listener;
    private final int failedReason;
    private Bundle configurationBundle = new Bundle();
    private volatile int code;
    private volatile long maxSize;
    private volatile long bytes;

    /** [failedReason]: the string resource that tells why a download failed. */
    public MediaDownloadable(Video video, File file, DownloadEventListener listener, int failedReason) {
        this.video = video;
        this.file = file;
        this.listener = listener;
        this.failedReason = failedReason;
        code = file.isFile() ? DownloadStatus.STATUS_COMPLETE : DownloadStatus.STATUS_NOT_QUEUED;
        maxSize = bytes = file.length();
    }

    /** The media tracks that the download takes. */
    public void setConfigurationBundle(Bundle configurationBundle) {
        // The bundle is stored but never read in this stub: run always fetches the video's whole
        // first source, whereas the SDK downloads the tracks that the bundle selects.
        this.configurationBundle = configurationBundle;
    }

    public Video getVideo() {
        return video;
    }

    public DownloadStatus getStatus() {
        return new DownloadStatus(code, maxSize, bytes, code == DownloadStatus.STATUS_FAILED ? failedReason : 0);
    }

    /** Puts the download in the queue, from the start. */
    public void queue() {
        code = DownloadStatus.STATUS_PENDING;
        bytes = 0;
        DownloadQueue.instance().add(this);
    }

    public void pause() {
        if (code != DownloadStatus.STATUS_PENDING && code != DownloadStatus.STATUS_DOWNLOADING) return;
        DownloadQueue.instance().remove(this);
        code = DownloadStatus.STATUS_PAUSED;
        listener.onDownloadPaused(video, getStatus());
    }

    /** Stops the download and deletes its file. */
    public void cancel() {
        DownloadQueue.instance().remove(this);
        code = DownloadStatus.STATUS_NOT_QUEUED;
        file.delete();
    }

    @Override
    public void run() {
        if (code != DownloadStatus.STATUS_PENDING) return;
        code = DownloadStatus.STATUS_DOWNLOADING;
        File part = new File(file.getPath() + ".part");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(video.getSourceUrl()).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + connection.getResponseCode());
            maxSize = connection.getContentLengthLong();
            listener.onDownloadStarted(video, maxSize, Collections.emptyMap());
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16 * 1024];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    if (code != DownloadStatus.STATUS_DOWNLOADING) return;
                    out.write(buffer, 0, n);
                    bytes += n;
                    listener.onDownloadProgress(video, getStatus());
                }
            }
            if (code != DownloadStatus.STATUS_DOWNLOADING) return;
            if (!part.renameTo(file)) throw new IOException("Could not keep " + file);
            maxSize = bytes;
            code = DownloadStatus.STATUS_COMPLETE;
            listener.onDownloadCompleted(video, getStatus());
        } catch (IOException e) {
            code = DownloadStatus.STATUS_FAILED;
            listener.onDownloadFailed(video, getStatus());
        } finally {
            part.delete();
        }
    }
}
