/*
 * Part of the backend stand-in: the program guide's schedules. A channel's day
 * (/schedule/<channelId>?day=<n>, n days from today) lays the channel's programmes in
 * schedules.json end to end from local midnight to the next one, the cycle starting n programmes
 * on, so that each day differs and one programme of today is on now.
 */
package backend

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import java.io.File
import java.time.LocalDate
import java.time.ZoneId

/** The programmes of [channelId] on the day [day] days from today, or null for an unknown channel. */
fun schedule(dataDir: File, channelId: String, day: Int): JsonArray? {
    val programmes = Json.parseToJsonElement(File(dataDir, "schedules.json").readText()).jsonObject[channelId]?.jsonArray ?: return null
    val midnight = LocalDate.now().plusDays(day.toLong()).atStartOfDay(ZoneId.systemDefault())
    val end = midnight.plusDays(1).toInstant().toEpochMilli()
    var time = midnight.toInstant().toEpochMilli()
    val entries = ArrayList<JsonObject>()
    while (programmes.isNotEmpty() && time < end) {
        val programme = programmes[(entries.size + day) % programmes.size].jsonObject
        val next = minOf(end, time + programme.getValue("minutes").jsonPrimitive.long * 60_000)
        entries += JsonObject(programme - "minutes" + mapOf(
            "id" to JsonPrimitive("$channelId-$day-${entries.size}"), "type" to JsonPrimitive("programme"),
            "channelId" to JsonPrimitive(channelId), "startTime" to JsonPrimitive(time), "endTime" to JsonPrimitive(next),
        ))
        time = next
    }
    return JsonArray(entries)
}
