package controls

import android.content.Context
import android.view.View
import kotlinx.serialization.json.JsonElement
import tv.accedo.one.core.plugins.interfaces.VideoAds
import tv.accedo.one.core.plugins.interfaces.VideoPlayer

/** A player-controls plugin: the controls' view over a [VideoPlayer], shown and hidden. */
interface PlayerControls {
    /** Hears when the controls show or hide. */
    interface ControlsListener {
        fun onControllerVisibilityChanged(isShowingControls: Boolean)
    }

    /**
     * Makes one controls instance for the given context.
     */
    interface ControlsFactory {
        fun createControls(context: Context): PlayerControls
    }

    val view: View

    /** How long, in ms, the controls stay shown without interaction. */
    val hideTimeout: Long

    /**
     * A listener added here hears each show and hide until it is removed.
     */
    fun addListener(listener: ControlsListener)

    fun removeListener(listener: ControlsListener)

    fun hide()

    fun show()

    /**
     * Turns trick play (seeking) on or off in the controls.
     */
    fun setTrickPlayEnabled(enabled: Boolean)

    /**
     * Takes the controls' settings as raw JSON.
     */
    fun setControlsProperties(element: JsonElement)

    fun setVideoAds(videoAds: List<VideoAds>?)

    /**
     * Sets the player that these controls operate.
     */
    fun setVideoPlayer(player: VideoPlayer)
}
