/* Stand-in for the Brightcove Player SDK's file downloader (not served): only the members that the app calls. */
package downloader;

import queue.DownloadQueue;

public final class FileDownloaders {
    private FileDownloaders() {
    }

    /** The downloader that transfers the files: the download queue. */
    public static Object current() {
        return DownloadQueue.instance();
    }
}
