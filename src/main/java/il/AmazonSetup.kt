package il

import android.content.Context
import android.content.Intent
import com.maoritelevision.newsapp.R

/**
 * Fire TV partner integration: tells the device's launcher the app's partner id, whether the user
 * is signed in, and where its deep links go.
 */
object AmazonSetup {
    /**
     * Kept so that sendCapabilities can repeat the last broadcast. It is null before init, and
     * then nothing is sent.
     */
    private var capabilities: Intent? = null

    fun init(context: Context, isLoggedIn: Boolean, remoteFlags: Map<String, Boolean>, deeplinkReceiver: String) {
        capabilities = Intent("com.amazon.device.CAPABILITIES").apply {
            // Only the launcher's package receives this broadcast.
            setPackage("com.amazon.tv.launcher")
            putExtra("amazon.intent.extra.PARTNER_ID", context.getString(R.string.amazon_partner_id))
            putExtra("amazon.intent.extra.DEEPLINK_RECEIVER", deeplinkReceiver)
            putExtra("amazon.intent.extra.IS_LOGGED_IN", isLoggedIn)
            // Flags go in after the fixed extras, so a flag with the same key as one of them
            // replaces it.
            remoteFlags.forEach { (key, enabled) -> putExtra(key, enabled) }
        }
        sendCapabilities(context)
    }

    /** Sends the capabilities again, for a launcher that asks for them. */
    fun sendCapabilities(context: Context) {
        capabilities?.let(context::sendBroadcast)
    }
}
