package tv.accedo.one.app.iap

import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import javax.inject.Inject

import kotlin.math.min

import service.BaseIntentService

import utils.ViewUtils
import utils.getIapFeatureConfig

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import logging.Logger

import network.getDataOrThrow

import repository.BillingRepository
import ol.ConfigRepository
import ol.UserRepository

import datastore.BillingDataStore
import datastore.UserDataStore

import tv.accedo.one.core.datastore.AuthState
import tv.accedo.one.core.model.config.GenericFeatureConfig
import tv.accedo.one.core.plugins.interfaces.IapPlugin

import javax.inject.Provider

class IAPValidationService : BaseIntentService("IAPValidationService") {
    @Inject lateinit var billingDataStore: BillingDataStore
    @Inject lateinit var userDataStore: UserDataStore
    @Inject lateinit var billingRepository: BillingRepository
    @Inject lateinit var userRepository: UserRepository
    @Inject lateinit var configRepository: ConfigRepository
    @Inject lateinit var iapPlugin: Provider<IapPlugin>

    override fun onHandleIntent(intent: Intent?) {
        Logger.debug("Started IAP background validation service.")

        val userSession: AuthState = userDataStore.getAuthState()
        // Validation is tied to the logged-in user's pending order ids, so nothing is done without
        // a session.
        if (userSession != AuthState.LOGGED_IN) {
            Logger.debug("No user is logged in, finishing.")
            stopSelf()
            return
        }

        val features: GenericFeatureConfig? = getIapFeatureConfig(configRepository.config)
        val plugin = iapPlugin.get()

        if (features != null && plugin != null) {
            GlobalScope.launch(Dispatchers.IO) {
                val backOffTime = intent?.extras?.getLong(EXTRA_BACK_OFF_TIME) ?: 0L

                // The new backoff holding and incrementing factor is 10 seconds.
                // Initially a backoff is 0 ms, so the next backoff is 10 seconds.
                // On failing again, the next backoff is 20 seconds, etc, up to 5 minutes backoff.
                // On failing after this, it stays at 5 min backoff.
                val backOffWithIncrement = min(10000L + backOffTime, MAX_BACK_OFF_TIME)

                // Applying added back off, if any.
                if (backOffTime > 0) {
                    // The delay uses the backoff carried by this start, while backOffWithIncrement
                    // is what the next restart gets. For example, a start with 0 runs at once and
                    // hands on 10000, a start with 10000 waits 10 s and hands on 20000, and from
                    // 290000 on it is capped at 300000.
                    delay(backOffTime)
                }

                // Getting the last logged in userId from the datastore.
                val authStateInfo = userDataStore.getUser()

                // Getting the purchases from the platform store.
                val truePurchases: List<IapPlugin.OnePurchase> = try {
                    plugin.getPurchases()
                } catch (e: Exception) {
                    // A failure to read store purchases ends the run without rescheduling.
                    Logger.error(e, "Failed to get past purchases from store.")
                    stopSelf()
                    return@launch
                }

                // Getting the pending order ids cached in the DataStore.
                val cachedPurchases = billingDataStore.pendingOrderIds(authStateInfo.getId())

                // Only purchases that are both cached as pending for this user and not yet
                // acknowledged are retried. Store purchases that were never cached here are left
                // alone.
                val unconsumedPurchases = truePurchases.filter { p ->
                    cachedPurchases.contains(p.orderId) && !p.isAcknowledged
                }

                if (unconsumedPurchases.isEmpty()) {
                    Logger.debug("Nothing to validate, finishing.")
                    stopSelf()
                    return@launch
                }

                // Set of the processed purchases, so the correct state can be
                // sent back to the caller when the validation succeeds or fails.
                val processedIds = HashSet<String>()

                // Trying to validate the unvalidated purchases one-by-one.
                for (purchase in unconsumedPurchases) {
                    try {
                        Logger.debug("Found unvalidated purchase with orderId ${purchase.orderId}. Trying to validate again.")
                        // getDataOrThrow throws on a failed result, which skips acknowledging and
                        // removal, so the order id stays pending for the next attempt.
                        billingRepository.validatePurchase(purchase).getDataOrThrow()

                        // Acknowledging purchase and clearing from DataStore.
                        plugin.acknowledge(purchase)
                        // The order id is removed only after acknowledge returns, so if
                        // acknowledging throws, the purchase is still cached and gets retried.
                        billingDataStore.removePendingOrderId(authStateInfo.getId(), purchase.orderId)

                        // Adding to processed purchase as success.
                        processedIds.add(purchase.orderId)

                        Logger.debug("Successfully validated purchase with orderId ${purchase.orderId}. " +
                            "Deleting from pendingOrderId-s.")
                    } catch (e: Exception) {
                        Logger.warn("Failed to validate purchase with orderId ${purchase.orderId}. " +
                            "Retrying on in $backOffWithIncrement milliseconds.")
                    }
                }

                // Refreshing the user after the validation attempts.
                userRepository.refreshUser()

                // If all purchases pass then returns success only.
                val firstUnvalidated = unconsumedPurchases.firstOrNull { !processedIds.contains(it.orderId) }

                // Success is broadcast only when every unconsumed purchase was validated,
                // acknowledged and cleared in this run.
                if (firstUnvalidated == null) {
                    // Purchase validation success.
                    LocalBroadcastManager.getInstance(this@IAPValidationService)
                        .sendBroadcast(Intent("BROADCAST_VALIDATION_SUCCESSFUL"))
                } else {
                    // One or more purchases failed validation.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                        !ViewUtils.isAppInForeground(this@IAPValidationService)
                    ) {
                        Logger.debug("Service not restarted due app is in the background.")
                    } else {
                        // This reschedules with the increased backoff. On Android O and later,
                        // startService from the background is not allowed, hence the foreground
                        // check above.
                        start(this@IAPValidationService, backOffWithIncrement)
                    }
                }

                // stopSelf is called from inside the coroutine, because onHandleIntent has already
                // returned by the time this work finishes.
                stopSelf()
            }
            // The return comes right after launching, so the work continues on the IO dispatcher
            // outside onHandleIntent.
            return
        }
        Logger.debug("IAP feature not enabled. Finishing.")
        stopSelf()
    }

    companion object {
        private const val EXTRA_BACK_OFF_TIME = "extra_backoff"
        /**
         * This is 300000 ms, the ceiling for the backoff passed between restarts.
         */
        private const val MAX_BACK_OFF_TIME = 1000L * 60 * 5 // 5 minutes

        /**
         * Entry point for the service, accepting a context and starting the service.
         *
         * @param context the [Context] for starting the service.
         */
        fun start(context: Context, backOffTime: Long = 0) {
            Logger.debug("IAPValidationService.start()")
            context.startService(Intent(context, IAPValidationService::class.java)
                .putExtra(EXTRA_BACK_OFF_TIME, backOffTime))
        }
    }
}
