package navargs

import android.os.Bundle
import androidx.navigation.NavArgs

/** The arguments of the downloads screen: its title, and the show whose episodes it lists (null: all downloads). */
data class DownloadsFragmentArgs(val title: String? = null, val showId: String? = null) : NavArgs {
    companion object {
        /**
         * Missing keys read as null: no title, and every download is listed.
         */
        @JvmStatic
        fun fromBundle(bundle: Bundle): DownloadsFragmentArgs = DownloadsFragmentArgs(bundle.getString("title"), bundle.getString("showId"))
    }
}
