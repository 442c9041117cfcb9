package il

import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.model.config.S3Config
import tv.accedo.one.core.plugins.interfaces.VideoPlayer

/** The `player` values of a playback's analytics events. */
object PlayerContext {
    /**
     * The player's identity, position and state under `player`; empty without a player. Nothing
     * of [s3Config] is bound here.
     */
    fun create(player: VideoPlayer?, s3Config: S3Config): BindingContext {
        // Without a player there is no `player` key at all, so templates that read it get nothing.
        player ?: return BindingContext()
        // Values are read once, at this call. The context does not follow the player afterwards.
        return BindingContext().extend(
            "player" to mapOf(
                "name" to player.name,
                "version" to player.version,
                "position" to player.currentPosition,
                "duration" to player.duration,
                "isLive" to player.isLive,
                "isPlaying" to player.isPlaying,
            ),
        )
    }
}
