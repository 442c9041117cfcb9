/*
 * Turns the offline catalog's lookup result into a Boolean for a suspended coroutine. A found
 * offline copy is loaded into the view with the playback info's subtitles and gives true; a
 * missing video, an online-only video or a failed lookup gives false.
 */
package tv.accedo.one.player.brightcove

import com.brightcove.player.edge.OfflineCallback
import com.brightcove.player.model.Video

import logging.Logger

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

import tv.accedo.one.core.model.content.PlaybackDescriptor

class OfflineVideoCallback(
    private val view: OneBrightcovePlayerView,
    private val info: PlaybackDescriptor.PlaybackInfo,
    private val continuation: Continuation<Boolean>,
) : OfflineCallback<Video> {
    override fun onSuccess(video: Video?) {
        val result =
            if (video != null && video.isOfflineCopy) {
                with(view) {
                    clear()
                    add(addSubtitles(video, info.subtitles))
                }

                true
            } else {
                false
            }

        // Each callback path resumes the continuation once.
        continuation.resume(result)
    }

    override fun onFailure(throwable: Throwable) {
        Logger.error(throwable)
        continuation.resume(false)
    }
}
