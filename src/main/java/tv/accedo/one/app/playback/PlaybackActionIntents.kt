/*
 * Turns the four playback-action broadcasts into calls on one VideoPlayer. Building an instance
 * registers it at once on the application context as not exported, so only this app's broadcasts
 * reach it. createPendingIntent builds the matching broadcasts, aimed at this package. The
 * registration lasts until the player's view is detached from its window; the receiver stays
 * registered until that detach happens.
 */
package tv.accedo.one.app.playback

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.view.View
import androidx.core.content.ContextCompat
import tv.accedo.one.core.plugins.interfaces.VideoPlayer

/**
 * Performs the playback notification's actions (play, pause, rewind and fast forward 10 s) on
 * [videoPlayer]; it listens while the player's view is attached.
 */
class PlaybackActionIntents(private val videoPlayer: VideoPlayer) : BroadcastReceiver() {
    init {
        val view = videoPlayer.view
        // The application context is kept because unregistering must use the same context that
        // registered the receiver.
        val context = view.context.applicationContext
        val filter = IntentFilter().apply { ACTIONS.forEach(::addAction) }
        ContextCompat.registerReceiver(context, this, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) = Unit

            override fun onViewDetachedFromWindow(v: View) {
                // The listener removes itself before unregistering, so the unregister runs only
                // once.
                v.removeOnAttachStateChangeListener(this)
                context.unregisterReceiver(this@PlaybackActionIntents)
            }
        })
    }

    override fun onReceive(context: Context, intent: Intent) {
        // An action outside the four is ignored.
        when (intent.action) {
            ACTION_PLAY -> videoPlayer.start()
            ACTION_PAUSE -> videoPlayer.pause()
            // Near the start the target goes below zero and is passed on as it is, e.g. 4 000 − 10
            // 000 = −6 000 ms.
            ACTION_REWIND -> videoPlayer.seekTo(videoPlayer.currentPosition - STEP_MS)
            ACTION_FAST_FORWARD -> videoPlayer.seekTo(videoPlayer.currentPosition + STEP_MS)
        }
    }

    companion object {
        const val ACTION_PLAY = "com.maoritelevision.newsapp.ACTION_PLAY"
        const val ACTION_PAUSE = "com.maoritelevision.newsapp.ACTION_PAUSE"
        const val ACTION_REWIND = "com.maoritelevision.newsapp.ACTION_REWIND"
        const val ACTION_FAST_FORWARD = "com.maoritelevision.newsapp.ACTION_FAST_FORWARD"
        private val ACTIONS = listOf(ACTION_PLAY, ACTION_PAUSE, ACTION_REWIND, ACTION_FAST_FORWARD)
        /**
         * One seek step, in milliseconds.
         */
        private const val STEP_MS = 10_000

        /** A broadcast of [action] to this app's receiver. */
        fun createPendingIntent(context: Context, requestCode: Int, action: String): PendingIntent =
            PendingIntent.getBroadcast(
                context,
                requestCode,
                Intent(action).setPackage(context.packageName),
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0,
            )
    }
}
