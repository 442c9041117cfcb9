package util

import tv.accedo.one.core.model.content.DownloadDescriptor

object ExpiryUtils {
    /** Whether the download of [descriptor] has expired at [currentTimeInSeconds]; one without an expiry never does. */
    fun isExpired(descriptor: DownloadDescriptor, currentTimeInSeconds: Long): Boolean =
        descriptor.expiresAt?.let { currentTimeInSeconds >= it } ?: false
}
