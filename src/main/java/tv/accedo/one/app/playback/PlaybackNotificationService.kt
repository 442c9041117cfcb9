/*
 * Shows a media-style notification for whatever VideoPlayer a bound client attaches, and mostly
 * keeps the service in the foreground while it does. A client binds with bindNotificationService,
 * gets the instance through LocalBinder and calls attachPlayback. That call registers the service
 * as the player's listener, resolves the notification text from the item, builds the style and tap
 * intent, then posts the notification. A coroutine then loads the artwork, reposts, and reposts
 * once more with a pause button when the media session reports playing. Player state changes also
 * repost, and unbinding or destroying the service runs detachPlayback, which removes the
 * notification and clears the player and artwork state.
 */
package tv.accedo.one.app.playback

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.graphics.drawable.IconCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.findViewTreeLifecycleOwner

import cl.BindingRoot

import com.google.android.exoplayer2.Player
import com.maoritelevision.newsapp.R

import timber.log.Timber

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.imageloader.ResourceLoader
import tv.accedo.one.core.model.ItemSearchParams
import tv.accedo.one.core.model.content.ContentItem
import tv.accedo.one.core.plugins.interfaces.VideoPlayer

import util.ResourceNames
import utils.ViewUtils

/**
 * Doubles as a player listener so state changes can refresh the notification. The fields below
 * keep the current item's notification content between refreshes, because showNotification
 * rebuilds the whole notification from them on each call.
 */
class PlaybackNotificationService : Service(), VideoPlayer.Listener {
    /**
     * The attached player is null before attachPlayback and after detachPlayback. The seek
     * callbacks go through let, so they do nothing while no player is attached.
     */
    internal var videoPlayer: VideoPlayer? = null
    /**
     * This is the icon-loading and wait-for-playing coroutine. It is cancelled on every attach and
     * detach, so an earlier item's coroutine stops polling and reposting.
     */
    private var job: Job? = null

    // Metadata for the playback notification.
    private var notificationLargeIcon: Bitmap? = null
    /**
     * Rebuilt on each attach so that tapping the notification reopens the current item.
     */
    private var notificationContentIntent: PendingIntent? = null
    private var notificationContentTitle: String = ""
    private var notificationContentText: String = ""
    private var notificationContentDescription: String = ""
    private var contentItem: ContentItem? = null

    /**
     * This is a media session custom action, whose callback seeks the player directly rather than
     * going through a PendingIntent. It moves back 10000 ms, so from 65000 ms it seeks to 55000
     * ms. It is lazy, so it is built once per service with the application context.
     */
    private val mediaSessionActionRewind by lazy {
        getMediaSessionAction(
            application,
            "arrow_counterclockwise_10",
            R.string.cast_rewind_10,
            "com.maoritelevision.newsapp.ACTION_REWIND"
        ) {
            videoPlayer?.let {
                it.seekTo(it.currentPosition - 10000)
            }
        }
    }

    /**
     * This is the forward counterpart: from 65000 ms it seeks to 75000 ms.
     */
    private val mediaSessionActionFastForward by lazy {
        getMediaSessionAction(
            application,
            "arrow_clockwise_10",
            R.string.cast_forward_10,
            "com.maoritelevision.newsapp.ACTION_FAST_FORWARD"
        ) {
            videoPlayer?.let {
                it.seekTo(it.currentPosition + 10000)
            }
        }
    }

    /**
     * 256 dp is converted to pixels once and used as both the width and the height of the artwork
     * request.
     */
    private val notificationLargeIconSize: Int by lazy {
        ViewUtils.dpToPx(application, 256)
    }

    /**
     * This MediaStyle is tied to the current session's token. detachPlayback sets it to null.
     */
    private var notificationStyle: NotificationCompat.Style? = null

    /**
     * The artwork is the first non-null of still, poster and thumbnail. The fetch only runs when
     * that value is a String, so a null item, no image or a non-String image gives null. It runs
     * on the IO dispatcher.
     */
    private suspend fun fetchLargeIcon(item: ContentItem?) = withContext(Dispatchers.IO) {
        Timber.d("Fetching large icon...")
        val still = (item?.imageStill ?: item?.imagePoster ?: item?.imageThumbnail)
        (still as? String)?.let { imageUrl ->
            ResourceLoader.fetchBitmap(
                imageUrl,
                notificationLargeIconSize,
                notificationLargeIconSize
            )
        }
    }

    /**
     * Notification actions and related intents.
     */
    private fun getPlaybackAction(
        context: Context,
        iconName: String,
        string: Int,
        action: String
    ): NotificationCompat.Action {
        // The icon is looked up by resource name at runtime. Tapping the action fires a
        // PendingIntent from PlaybackActionIntents. All four actions share
        // REQUEST_CODE_NOTIFICATION and differ only in their action string.
        return NotificationCompat.Action.Builder(
            IconCompat.createWithResource(
                context,
                ViewUtils.getDrawableId(context, ResourceNames.toResourceName(iconName))
            ),
            context.getString(string),
            PlaybackActionIntents.createPendingIntent(context, REQUEST_CODE_NOTIFICATION, action)
        ).build()
    }

    /**
     * The notification actions are built lazily once and reused each time showNotification
     * rebuilds the action list.
     */
    private val actionPlay by lazy {
        getPlaybackAction(
            application,
            "play",
            R.string.cast_play,
            "com.maoritelevision.newsapp.ACTION_PLAY"
        )
    }

    private val actionPause by lazy {
        getPlaybackAction(
            application,
            "pause",
            R.string.cast_pause,
            "com.maoritelevision.newsapp.ACTION_PAUSE"
        )
    }

    private val actionRewind by lazy {
        getPlaybackAction(
            application,
            "arrow_counterclockwise_10",
            R.string.cast_rewind_10,
            "com.maoritelevision.newsapp.ACTION_REWIND"
        )
    }

    private val actionFastForward by lazy {
        getPlaybackAction(
            application,
            "arrow_clockwise_10",
            R.string.cast_forward_10,
            "com.maoritelevision.newsapp.ACTION_FAST_FORWARD"
        )
    }

    /**
     * Wraps the block as the CustomAction callback, with the same name-based icon lookup as the
     * notification actions.
     */
    private fun getMediaSessionAction(
        context: Context,
        iconName: String,
        string: Int,
        action: String,
        block: () -> Unit
    ): VideoPlayer.CustomAction {
        return VideoPlayer.CustomAction(
            action = action,
            name = context.getString(string),
            icon = ViewUtils.getDrawableId(context, ResourceNames.toResourceName(iconName)),
            callback = block
        )
    }

    private fun hideNotification() {
        // Passing true removes the foreground notification along with the foreground state.
        stopForeground(true)
        // A notification that was only posted is not removed by stopForeground.
        notificationManager.cancel(PLAYBACK_NOTIFICATION_ID)
    }

    private fun isBackgroundRestrictedApp(context: Context): Boolean {
        // isBackgroundRestricted exists only from Android 9, so older versions report no
        // restriction. A missing ActivityManager is also treated as unrestricted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        return activityManager?.isBackgroundRestricted ?: false
    }

    private fun isInForeground(player: VideoPlayer): Boolean {
        // This is true only when the player's view has a lifecycle owner in the RESUMED state. A
        // view with no owner counts as not in the foreground.
        return player.view.findViewTreeLifecycleOwner()?.lifecycle?.currentState
            ?.isAtLeast(Lifecycle.State.RESUMED) ?: false
    }

    /**
     * The builder is created once and reused for every repost. On Android 8 and above the channel
     * is created during this first access, before any notification is built. setOnlyAlertOnce
     * keeps the several reposts per attach from alerting again.
     */
    private val notificationBuilder by lazy {
        NotificationCompat.Builder(
            application,
            PLAYBACK_NOTIFICATION_CHANNEL_ID
        ).apply {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                notificationManager.createNotificationChannel(notificationChannelProducer())
            setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            setPriority(NotificationCompat.PRIORITY_HIGH)
            setCategory(NotificationCompat.CATEGORY_TRANSPORT)
            setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            setAutoCancel(false)
            setSmallIcon(R.drawable.notification_icon)
            setOnlyAlertOnce(true)
            setColorized(true)
            setColor(ViewUtils.getColorCompat(this@PlaybackNotificationService, R.color.pageBackground))
        }
    }

    /**
     * The channel uses default importance but turns off lights, vibration, sound and badge, so
     * playback updates stay silent.
     */
    private val notificationChannelProducer: () -> NotificationChannel = {
        NotificationChannel(
            PLAYBACK_NOTIFICATION_CHANNEL_ID,
            "Media playback",
            NotificationManager.IMPORTANCE_DEFAULT
        ).apply {
            enableLights(false)
            enableVibration(false)
            setSound(null, null)
            setShowBadge(false)
            setBypassDnd(false)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                setAllowBubbles(false)
            }
        }
    }

    private val notificationManager by lazy {
        NotificationManagerCompat.from(application)
    }

    /**
     * The default reads isPlaying from the attached player, or false when there is none. Actions
     * are cleared and re-added in a fixed order: rewind at 0, play or pause at 1, fast forward at
     * 2. This matches the compact-view indices set in attachPlayback. With isPlaying true the list
     * is rewind, pause, fast forward.
     */
    internal fun showNotification(isPlaying: Boolean = videoPlayer?.isPlaying ?: false) {
        notificationBuilder.clearActions().apply {
            addAction(actionRewind)
            addAction(if (isPlaying) actionPause else actionPlay)
            addAction(actionFastForward)
        }

        // Notification metadata
        notificationBuilder.setContentTitle(notificationContentTitle)
        notificationBuilder.setContentText(notificationContentText)
        notificationBuilder.setSubText(notificationContentDescription)
        notificationBuilder.setLargeIcon(notificationLargeIcon)

        notificationBuilder.setStyle(notificationStyle)

        notificationBuilder.setContentIntent(notificationContentIntent)


        // The notification is only posted, without entering the foreground, when the player view
        // is not resumed and the app is background-restricted. With no player attached the first
        // half is true. Below Android 9 the second half is false, so startForeground is always
        // used there.
        if ((videoPlayer?.let { isInForeground(it) } != true) && isBackgroundRestrictedApp(this)) {
            notificationManager.notify(PLAYBACK_NOTIFICATION_ID, notificationBuilder.build())
        } else {
            startForegroundCompat(
                this,
                PLAYBACK_NOTIFICATION_ID,
                notificationBuilder.build(),
                FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
            )
        }
    }

    private fun startForegroundCompat(
        service: Service,
        id: Int,
        notification: Notification,
        foregroundServiceType: Int
    ) {
        // The overload taking a foreground service type exists only on Android 10 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            service.startForeground(id, notification, foregroundServiceType)
        } else {
            service.startForeground(id, notification)
        }
    }

    // Polls the media session until playback has started, then runs the block.
    private suspend fun whenPlaying(mediaSession: MediaSessionCompat, block: () -> Unit) {
        // A missing controller or playback state counts as not playing. The loop checks every 100
        // ms and ends only on STATE_PLAYING or when the job is cancelled.
        while (mediaSession.controller?.playbackState?.state != PlaybackStateCompat.STATE_PLAYING) delay(100)
        block()
    }

    fun attachPlayback(player: VideoPlayer, item: ContentItem, itemSearchParams: ItemSearchParams) {
        // On TV the service stops itself and leaves all existing state untouched.
        if (ViewUtils.isTv(application)) {
            Timber.d("Notification service is not available on TV. Skipping to attach the playback.")
            stopSelf()
            return
        }
        contentItem = item
        // A player still attached stops driving this notification before the new one takes over.
        videoPlayer?.removeListener(this)
        videoPlayer = player
        player.addListener(this)
        // Puts the two 10-second seek actions on the player's media session, next to the
        // notification's own buttons.
        videoPlayer?.setMediaSessionCustomActions(
            listOf(
                mediaSessionActionRewind, mediaSessionActionFastForward
            )
        )

        // Templates are resolved against the item. The title falls back to item.title when there
        // is no show title. For an episode the text becomes "S<season>:E<episode> <title>", and
        // for any other subtype it is empty.
        val mappedContent = BindingRoot.withItem(item)

        notificationContentTitle =
            mappedContent.resolve("{{item.tvShow.title | default: item.title}}")
        notificationContentText = mappedContent.resolve(
            "{% if item.subtype == 'TV_SHOW_EPISODE' %}S{{item.tvShowSeason.season.number}}:E{{item.episode.number}} {{item.title}}{% else %}{% endif %}",
        )
        notificationContentDescription =
            mappedContent.resolve("{{ item.description }}")

        // The compact-view indices 0, 1 and 2 refer to the action order that showNotification
        // builds.
        notificationStyle = androidx.media.app.NotificationCompat.MediaStyle()
            .setMediaSession(player.mediaSession.sessionToken)
            .setShowActionsInCompactView(0, 1, 2) // Show all actions in the collapsed view.
            .setShowCancelButton(false) // Disable stop/close button.

        VideoPlayerActivity.Helper.createIntent(
            this,
            item.id,
            item.type,
            itemSearchParams
        ).apply {
            // REORDER_TO_FRONT brings an existing player activity forward instead of stacking a
            // new one.
            flags = Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with this request code, so
            // the notification reopens the current item, not a previous one. The item's search
            // params are kept, so the player sees the same request and does not restart it.
            notificationContentIntent = PendingIntent.getActivity(
                this@PlaybackNotificationService,
                REQUEST_CODE_BACK_TO_PLAYBACK,
                this,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // FLAG_IMMUTABLE is only added from Android 6, where it exists.
                    PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
                } else {
                    PendingIntent.FLAG_CANCEL_CURRENT
                }
            )
        }

        // The first post has text but no artwork, so the notification appears before the image
        // finishes loading.
        showNotification()

        job?.cancel()
        // GlobalScope is not tied to the service lifecycle, so this coroutine is stopped only by
        // job.cancel. It reposts with the artwork, then waits for playback and reposts with the
        // pause button.
        job = GlobalScope.launch(Dispatchers.Main) {
            notificationLargeIcon = fetchLargeIcon(item)
            showNotification()
            whenPlaying(player.mediaSession) { showNotification(true) }
        }
    }

    /**
     * The notification is removed before the player is released. The title, text and content
     * intent stay until the next attach overwrites them.
     */
    fun detachPlayback() {
        hideNotification()
        videoPlayer?.removeListener(this)
        videoPlayer = null
        contentItem = null
        job?.cancel()
        notificationLargeIcon = null
        notificationStyle = null
    }

    /**
     * This binder hands the service instance itself to clients in the same process.
     */
    inner class LocalBinder : Binder() {
        fun getService(): PlaybackNotificationService {
            return this@PlaybackNotificationService
        }
    }

    private val binder = LocalBinder()

    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        super.onPlayerStateChanged(playWhenReady, playbackState)
        // Only STATE_READY reposts, with playWhenReady choosing pause over play. Buffering and
        // ended leave the notification as it is.
        if (playbackState == Player.STATE_READY) {
            showNotification(playWhenReady)
        }
    }

    override fun onUnbind(intent: Intent?): Boolean {
        // When the last client unbinds, the playback is detached. The base implementation returns
        // false, so onRebind is not requested.
        detachPlayback()
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        // Detaching again here is harmless after onUnbind, because every step tolerates null or
        // already cleared state.
        detachPlayback()
        super.onDestroy()
    }

    companion object {
        private const val REQUEST_CODE_BACK_TO_PLAYBACK = 0x3E9
        private const val REQUEST_CODE_NOTIFICATION = 0x3E8
        private const val PLAYBACK_NOTIFICATION_ID = 0x3E8
        /**
         * This type is passed only on Android 10 and above, through startForegroundCompat.
         */
        private val FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK = 2
        private const val PLAYBACK_NOTIFICATION_CHANNEL_ID =
            "com.maoritelevision.newsapp.MEDIA_PLAYBACK"

        fun Context.bindNotificationService(connection: ServiceConnection): Boolean {
            // BIND_AUTO_CREATE creates the service if it is not running. The result is
            // bindService's own result.
            return bindService(
                Intent(this, PlaybackNotificationService::class.java),
                connection,
                Context.BIND_AUTO_CREATE
            )
        }

        fun Context.unbindNotificationService(connection: ServiceConnection) {
            // unbindService throws when the connection is not bound, so a repeated or early unbind
            // is only logged.
            try {
                unbindService(connection)
            } catch (exception: Exception) {
                Timber.i(exception, "Exception when unbinding notification service.")
            }
        }
    }
}
