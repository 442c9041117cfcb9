/*
 * Converts between kotlinx JSON trees and plain Kotlin values in both directions, recursing into
 * objects and arrays. A non-string primitive is tried as a boolean, then a whole number, then a
 * double, so 3 becomes the Long 3 and 3.5 becomes a Double. The navigation code uses toJsonElement
 * to turn an item's dictionary entry back into JSON for decoding.
 */
package network

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/** The JSON as plain values: maps, lists, strings, numbers, booleans and nulls. */
fun JsonElement.toPlainValue(): Any? = when (this) {
    is JsonNull -> null
    is JsonObject -> mapValues { it.value.toPlainValue() }
    is JsonArray -> map { it.toPlainValue() }
    is JsonPrimitive -> if (isString) content else booleanOrNull ?: longOrNull ?: doubleOrNull
}

/** Plain values as JSON; anything else becomes its text. */
fun Any?.toJsonElement(): JsonElement = when (this) {
    // Both null and JsonNull become JsonNull, and a JsonElement passes through unchanged.
    null -> JsonNull
    is JsonElement -> this
    is Map<*, *> -> JsonObject(entries.associate { (k, v) -> k.toString() to v.toJsonElement() })
    is Iterable<*> -> JsonArray(map { it.toJsonElement() })
    is Number -> JsonPrimitive(this)
    is Boolean -> JsonPrimitive(this)
    else -> JsonPrimitive(toString())
}
