package il

import android.content.Context
import tv.accedo.one.core.model.config.S3Config

/** Reads feature switches out of the config. */
object ConfigUtils {
    /** Each configured feature entry's key with its on/off state. */
    fun remoteFlags(config: S3Config): Map<String, Boolean> = with(config.features) {
        (pushNotification + voiceCommand + protection + consentManagement).associate { it.key to it.enabled } +
            offline.associate { it.key to it.enabled } +
            analytics.associate { it.key to it.enabled }
    }

    /** Whether the offline feature is on: the app then keeps running without a network. */
    fun isOfflineEnabled(config: S3Config, context: Context): Boolean = config.features.offline.any { it.enabled }
}
