package datastore

import android.content.Context

/** The order ids of each user's purchases that the backend has not validated yet. */
class BillingDataStore(context: Context) {
    private val preferences = context.getSharedPreferences("one_billing", Context.MODE_PRIVATE)

    /**
     * An empty set when nothing is stored for the user.
     */
    fun pendingOrderIds(userId: String): Set<String> = preferences.getStringSet(userId, null).orEmpty()

    /**
     * Synchronized so that two concurrent read-modify-write updates of one user's set don't lose
     * an order id. Adding an id that is already there leaves the set as it was.
     */
    @Synchronized
    fun addPendingPurchase(userId: String, orderId: String) {
        // Writes a new set: the set that getStringSet returns must not be modified.
        preferences.edit().putStringSet(userId, pendingOrderIds(userId) + orderId).apply()
    }

    @Synchronized
    fun removePendingOrderId(userId: String, orderId: String) {
        // Removing an id that is not there leaves the set as it was.
        preferences.edit().putStringSet(userId, pendingOrderIds(userId) - orderId).apply()
    }
}
