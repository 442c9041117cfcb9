/*
 * Adapts one VideoPlayer.CustomAction to ExoPlayer's media session connector, which reads the
 * action's id, name and icon through getCustomAction and calls onCustomAction when a session
 * controller triggers it.
 */
package tv.accedo.one.player.brightcove

import android.os.Bundle
import android.support.v4.media.session.PlaybackStateCompat

import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector

import tv.accedo.one.core.plugins.interfaces.VideoPlayer

class CustomActionAdapter(private val customAction: VideoPlayer.CustomAction) :
    MediaSessionConnector.CustomActionProvider {
    override fun onCustomAction(
        player: Player,
        action: String,
        extras: Bundle?,
    ) {
        // The player, action string and extras are ignored; every trigger runs the stored
        // callback.
        customAction.callback.invoke()
    }

    override fun getCustomAction(
        player: Player,
    ): PlaybackStateCompat.CustomAction {
        return PlaybackStateCompat.CustomAction.Builder(
            customAction.action,
            customAction.name,
            customAction.icon
        ).build()
    }
}
