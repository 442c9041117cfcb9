package datastore

import kotlinx.serialization.Serializable

/** What the backend tells of the signed-in user: whether they are subscribed, and what they are entitled to. */
@Serializable
data class UserData(val subscribed: Boolean = false, val entitlements: Entitlements = Entitlements()) {
    /**
     * Same as reading subscribed.
     */
    fun isSubscribed(): Boolean = subscribed

    fun entitlements(): Entitlements = entitlements

    /**
     * Both fields have defaults, so JSON without them decodes to no download right and no plans.
     */
    @Serializable
    data class Entitlements(val canDownloadVideos: Boolean = false, val subscriptions: List<Subscription> = emptyList())

    /** A plan that the user has: bought in a store by [purchaseMethod] ("IAP_GOOGLE", "IAP_AMAZON"), or given without one (null). */
    @Serializable
    data class Subscription(val sku: String = "", val name: String = "", val purchaseMethod: String? = null, val isAcknowledged: Boolean = false)
}
