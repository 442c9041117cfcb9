/*
 * Reports playback progress to analytics. Each call logs the current and reported percentages,
 * then builds a player binding context with a "player" entry holding both numbers. It tracks that
 * context as "playback.percentages" through OneAnalytics, which sets one of these as the
 * VideoCompletionHelper listener for each player.
 */
package tv.accedo.one.core.analytics

import cl.ContextData
import il.PlayerContext
import tv.accedo.one.core.plugins.interfaces.VideoPlayer

class CompletionListener(
    private val player: VideoPlayer,
    private val analytics: OneAnalytics,
) : (Float, Int) -> Unit {
    override fun invoke(
        currentPercentage: Float,
        reportedPercentage: Int,
    ) {
        logging.Logger.verbose("Video completion: current=$currentPercentage, reported=$reportedPercentage")
        val bindingContext = PlayerContext.create(player, analytics.s3Config).extend(
            ContextData.create(
                "player",
                mapOf(
                    "percentages" to mapOf(
                        "current" to currentPercentage,
                        "reported" to reportedPercentage,
                    ),
                ),
            ),
        )
        analytics.track(
            event = "playback.percentages",
            bindingContext = bindingContext,
        )
    }
}
