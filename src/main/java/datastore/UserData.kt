package datastore

import kotlinx.serialization.Serializable

/** What the backend tells of the signed-in user: whether they are subscribed, and what they are entitled to. */
@Serializable
data class UserData(val subscribed: Boolean = false, val entitlements: Entitlements = Entitlements()) {
    fun isSubscribed(): Boolean = subscribed

    fun entitlements(): Entitlements = entitlements

    @Serializable
    data class Entitlements(val canDownloadVideos: Boolean = false)
}
