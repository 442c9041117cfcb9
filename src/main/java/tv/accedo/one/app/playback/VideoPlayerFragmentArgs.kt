/*
 * Carries the player destination's arguments in a Bundle under fixed keys, which toBundle and
 * fromBundle must share. A missing string reads as empty, and missing search params read as the
 * default.
 */
package tv.accedo.one.app.playback

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.navigation.NavArgs
import tv.accedo.one.core.model.ItemSearchParams

/** The arguments of the player destination: the item to play, its type and where it was found. */
data class VideoPlayerFragmentArgs(
    val videoId: String,
    val itemType: String,
    val itemSearchParams: ItemSearchParams = ItemSearchParams(),
) : NavArgs {
    fun toBundle(): Bundle = bundleOf("videoId" to videoId, "itemType" to itemType, "itemSearchParams" to itemSearchParams)

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): VideoPlayerFragmentArgs {
            // getParcelable needs this class loader to rebuild ItemSearchParams from the bundle.
            bundle.classLoader = ItemSearchParams::class.java.classLoader
            return VideoPlayerFragmentArgs(
                bundle.getString("videoId").orEmpty(),
                bundle.getString("itemType").orEmpty(),
                bundle.getParcelable("itemSearchParams") ?: ItemSearchParams(),
            )
        }
    }
}
