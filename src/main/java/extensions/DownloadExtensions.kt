package extensions

import kotlinx.coroutines.Job
import tv.accedo.one.core.databinding.BindingContext
import tv.accedo.one.core.model.content.DownloadInfo
import tv.accedo.one.core.model.content.VideoStream
import utils.ImageUtils

/** Leaves the job to run on its own. */
fun Job.discard() = Unit

/** The image URL that the template [key] renders against this context ("" when none). */
fun BindingContext.resolveImageUrl(key: String): String = ImageUtils.resolveImage(this, key).orEmpty()

/** The stream to download: the first DASH one, else the first MP4 one; null when there is neither. */
fun DownloadInfo.selectVideoStream(): VideoStream? =
    streams.firstOrNull { it.streamType == VideoStream.StreamType.DASH } ?: streams.firstOrNull { it.containerType == VideoStream.ContainerType.MP4 }

/** The value at [path] (keys of nested maps), or null. */
fun Map<String, Any?>.valueAtPath(path: List<String>): Any? = path.fold<String, Any?>(this) { node, key -> (node as? Map<*, *>)?.get(key) }
