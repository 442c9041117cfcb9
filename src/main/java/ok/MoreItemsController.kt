package ok

import tv.accedo.one.core.model.config.MoreItem

/** Marks the item of a More list whose action is under way. */
interface MoreItemsController {
    /**
     * Marks [item] while its action runs; finishItem ends that.
     */
    fun selectItem(item: MoreItem)

    /** Ends [item]'s action: its mark stays if [selected], else it goes. */
    fun finishItem(item: MoreItem, selected: Boolean)
}
