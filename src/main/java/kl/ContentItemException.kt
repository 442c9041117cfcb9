package kl

import tv.accedo.one.core.model.content.ContentItem

/** A failure about [item], which its error dialog and analytics name. */
class ContentItemException(val item: ContentItem, cause: Throwable?) : Exception(cause?.message, cause)

/** The item that this error is about, when it names one. */
fun Result.Error<*>.contentItemOf(): ContentItem? = (error as? ContentItemException)?.item
