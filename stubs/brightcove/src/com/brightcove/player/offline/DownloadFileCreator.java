/* Stand-in for the Brightcove Player SDK (not served): only the members that the app calls. */
package com.brightcove.player.offline;

import android.content.Context;
import java.io.File;

/** Gives the folder where downloaded videos are kept. */
public interface DownloadFileCreator {
    File getDownloadsFolder(Context context);
}
