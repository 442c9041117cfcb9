package ok

import android.os.Bundle
import androidx.core.os.bundleOf

/**
 * The arguments of a More list: its title key [pageId], the item whose sub-items it lists
 * ([parentId]; null lists the config's items), whether it shows a back button and whether its
 * first item takes the focus.
 */
data class MoreItemsArguments(
    val pageId: String,
    val parentId: String? = null,
    val showBackButton: Boolean = true,
    val autoSelectFirstItem: Boolean = false,
) {
    /**
     * Keys match those fromBundle reads, so a round trip gives back equal arguments.
     */
    fun toBundle(): Bundle = bundleOf(
        "pageId" to pageId,
        "parentId" to parentId,
        "showBackButton" to showBackButton,
        "autoSelectFirstItem" to autoSelectFirstItem,
    )

    companion object {
        // Missing keys give the defaults: an empty pageId, no parent, a back button shown and no
        // first-item focus.
        fun fromBundle(bundle: Bundle): MoreItemsArguments = MoreItemsArguments(
            bundle.getString("pageId").orEmpty(),
            bundle.getString("parentId"),
            bundle.getBoolean("showBackButton", true),
            bundle.getBoolean("autoSelectFirstItem"),
        )
    }
}
