package ol

import kotlinx.serialization.Serializable

/** A stored playback beacon, waiting for upload. */
@Serializable
data class Beacon(val id: Long, val timestamp: Long, val payload: String)
