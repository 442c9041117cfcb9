package tv.accedo.one.player.brightcove

import kotlinx.serialization.Serializable

/** The Brightcove player feature's configuration. */
@Serializable
data class BrightcoveProperties(val analytics: Analytics? = null) {
    /** Where the player's analytics report; an empty source or destination keeps the player's own. */
    @Serializable
    data class Analytics(val accountId: String = "", val source: String = "", val destination: String = "")
}
