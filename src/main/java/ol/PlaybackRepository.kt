package ol

import kl.Result
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonElement
import network.Backend

/** Playback data sent to the backend. */
class PlaybackRepository(private val backend: Backend) {
    /** Posts [beacons] to [endpoint], a URL or a path under the backend. */
    suspend fun uploadBeacons(endpoint: String, beacons: List<Beacon>): Result<JsonElement> =
        backend.post(endpoint, Backend.json.encodeToString(ListSerializer(Beacon.serializer()), beacons), JsonElement.serializer())
}
