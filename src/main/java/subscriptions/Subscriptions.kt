package subscriptions

import android.content.Context
import datastore.UserData
import utils.ViewUtils

/** Whether purchases go through Google Play: on any device but Amazon's. */
fun isGooglePlayPlatform(context: Context): Boolean = !ViewUtils.isAmazonDevice(context)

/** The SKU of [subscription] in this device's store; null when it was not bought there. */
fun getPlatformSku(subscription: UserData.Subscription, context: Context): String? = subscription.sku.takeIf {
    (isGooglePlayPlatform(context) && subscription.purchaseMethod == "IAP_GOOGLE") ||
        (ViewUtils.isAmazonDevice(context) && subscription.purchaseMethod == "IAP_AMAZON")
}
