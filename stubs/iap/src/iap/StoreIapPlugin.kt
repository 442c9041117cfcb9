/*
 * Stand-in for the app store's billing (an IapPlugin), which can't be had here. It offers the
 * plans of its price list, and answers every purchase unpaid (onPurchaseError) unless a test's own
 * call to payNextPurchase() has set it to pay for the next one; nothing else sets it. A paid
 * purchase is one of its sales, which it lists and acknowledges, and which the backend stand-in
 * checks (sold) as a backend checks a purchase with the store.
 */
package iap

import android.app.Activity
import tv.accedo.one.core.plugins.interfaces.IapPlugin
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

class StoreIapPlugin : IapPlugin {
    override val name: String = "store stand-in"

    override fun getSkuDetails(skus: List<String>): List<IapPlugin.OneSkuDetails> = skus.mapNotNull { prices[it] }

    override fun purchase(activity: Activity, context: IapPlugin.PurchaseContext, sku: IapPlugin.OneSkuDetails, oldSku: String?) {
        if (!paysNext.getAndSet(false)) {
            return context.onPurchaseError(IapPlugin.IapException(IapPlugin.IapException.Reason.PAYMENT_DECLINED, "The payment was declined."))
        }
        val purchase = IapPlugin.OnePurchase("GPA.${sales.size + 1000}", sku.sku, UUID.randomUUID().toString())
        sales += purchase
        context.onPurchaseSuccess(purchase, sku)
    }

    override fun getPurchases(): List<IapPlugin.OnePurchase> = sales.toList()

    @Synchronized
    override fun acknowledge(purchase: IapPlugin.OnePurchase) {
        val index = sales.indexOfFirst { it.orderId == purchase.orderId }
        if (index >= 0) sales[index] = sales[index].copy(isAcknowledged = true)
    }

    companion object {
        val FACTORY = IapPlugin.Factory { _, _ -> StoreIapPlugin() }

        /** The price list: SKU → the store's details. */
        private val prices = listOf(
            IapPlugin.OneSkuDetails("plan.monthly", "Monthly", "NZ$9.99", "NZD", "P1M"),
            IapPlugin.OneSkuDetails("plan.yearly", "Yearly", "NZ$99.99", "NZD", "P1Y"),
        ).associateBy { it.sku }

        private val sales = CopyOnWriteArrayList<IapPlugin.OnePurchase>()
        private val paysNext = AtomicBoolean()

        /** For a test's own call only: the next purchase is paid. */
        fun payNextPurchase() = paysNext.set(true)

        /** The store's sale [orderId], as its servers answer a backend; null when it made none. */
        fun sold(orderId: String): IapPlugin.OnePurchase? = sales.firstOrNull { it.orderId == orderId }
    }
}
