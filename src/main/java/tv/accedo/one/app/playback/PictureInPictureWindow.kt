package tv.accedo.one.app.playback

import android.app.PictureInPictureParams
import android.content.pm.PackageManager
import android.os.Build
import android.util.Rational
import ml.PluginFactory
import ol.ConfigRepository
import tv.accedo.one.core.model.config.playbackFeature

/**
 * Picture-in-picture for the player's activity, where the device has it and the config's
 * "pictureInPicture" feature is on: the activity enters it on request, or when the user leaves
 * it while the attached player plays.
 */
class PictureInPictureWindow(
    private val configRepository: ConfigRepository,
    private val activity: VideoPlayerActivity,
) {
    /**
     * Null when no player is attached. Then enter() falls back to a 16:9 window and
     * onUserLeaveHint() does nothing.
     */
    private var player: PluginFactory.Player? = null

    fun attachPlayer(player: PluginFactory.Player?) {
        this.player = player
    }

    fun detachPlayer() {
        player = null
    }

    /**
     * PictureInPictureParams needs API 26 (O), so the version is checked before the other two
     * conditions.
     */
    fun isAvailable(): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            activity.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE) &&
            configRepository.config.features.playbackFeature("pictureInPicture") != null

    fun enter() {
        if (!isAvailable()) return
        val size = player?.videoPlayer?.size
        // An unknown or 0-sized video would give an unusable Rational, so 16:9 is used instead. A
        // 1920×1080 video gives 1920/1080.
        val ratio = if (size != null && size.width > 0 && size.height > 0) Rational(size.width, size.height) else Rational(16, 9)
        activity.enterPictureInPictureMode(PictureInPictureParams.Builder().setAspectRatio(ratio).build())
    }

    fun onUserLeaveHint() {
        // Only a playing video enters picture-in-picture when the user leaves. A paused or absent
        // player leaves the activity as it is.
        if (player?.videoPlayer?.isPlaying == true) enter()
    }
}
