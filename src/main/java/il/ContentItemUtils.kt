package il

import tv.accedo.one.core.model.content.ContentItem

/** Facts about content items. */
object ContentItemUtils {

    /** When [item] starts airing, in epoch milliseconds (its `startTime`), or null. */
    @JvmStatic
    fun startTime(item: ContentItem): Long? = (item.dictionary["startTime"] as? Number)?.toLong()

    /** When [item] stops airing, in epoch milliseconds (its `endTime`), or null. */
    @JvmStatic
    fun endTime(item: ContentItem): Long? = (item.dictionary["endTime"] as? Number)?.toLong()

    /** Whether [item] is airing now: from its start time up to, not including, its end time. */
    @JvmStatic
    fun isOnNow(item: ContentItem): Boolean {
        // An item without a start or an end time is never on now.
        val start = startTime(item) ?: return false
        val end = endTime(item) ?: return false
        // until excludes end: with start 1000 and end 2000, 1999 is on and 2000 is not. An end at
        // or before start is never on.
        return System.currentTimeMillis() in start until end
    }
}
