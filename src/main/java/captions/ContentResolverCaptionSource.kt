package captions

import android.content.ContentResolver
import com.brightcove.player.captioning.LoadCaptionsService
import com.brightcove.player.event.EventEmitter

/** Loads captions through the app's content resolver, so that local `file://` subtitles load too. */
class ContentResolverCaptionSource(emitter: EventEmitter, resolver: ContentResolver) : LoadCaptionsService(emitter, resolver)
