package tv.accedo.one.core.plugins.interfaces

/**
 * The ads of a playback: listeners hear of ad pods and ads as they play.
 */
interface VideoAds {
    val isAdPlaying: Boolean

    fun addAdListener(listener: AdListener)

    fun removeAdListener(listener: AdListener)

    interface AdListener {
        fun onAdEvent(videoAds: VideoAds, event: AdEvent, adInfo: AdInfo) {}

        fun onAdPositionUpdate(progress: Int) {}

        fun onCuePointsChanged(cuePoints: List<Int>) {}
    }

    /** Handed to a player with its media, to hear of the ads it finds. */
    interface Callback {
        fun onVideoAdsAvailable(videoAds: VideoAds)
    }

    enum class AdEvent { AD_POD_START, AD_POD_COMPLETE, AD_START, AD_COMPLETE, AD_SKIPPED }

    data class AdInfo(val title: String = "")
}
