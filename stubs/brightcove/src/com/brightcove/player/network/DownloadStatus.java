/* Stand-in for the Brightcove Player SDK (not served): only the members that the app calls. */
package com.brightcove.player.network;

/** Where a download stands: its status code, the bytes downloaded of its size, and why it failed. */
public class DownloadStatus {
    public static final int STATUS_NOT_QUEUED = 0;
    public static final int STATUS_PAUSED = -4;
    public static final int STATUS_PENDING = 1;
    public static final int STATUS_DOWNLOADING = 2;
    public static final int STATUS_COMPLETE = 8;
    public static final int STATUS_FAILED = 16;

    private final int code;
    private final long maxSize;
    private final long bytesDownloaded;
    private final int reasonMessage;

    public DownloadStatus() {
        this(STATUS_NOT_QUEUED, 0, 0, 0);
    }

    public DownloadStatus(int code, long maxSize, long bytesDownloaded, int reasonMessage) {
        this.code = code;
        this.maxSize = maxSize;
        this.bytesDownloaded = bytesDownloaded;
        this.reasonMessage = reasonMessage;
    }

    public int getCode() {
        return code;
    }

    public long getMaxSize() {
        return maxSize;
    }

    /** The part downloaded, in percent. */
    public double getProgress() {
        return maxSize > 0 ? bytesDownloaded * 100.0 / maxSize : 0;
    }

    /** The string resource that tells why the download failed; 0 when it has not. */
    public int getReasonMessage() {
        return reasonMessage;
    }
}
