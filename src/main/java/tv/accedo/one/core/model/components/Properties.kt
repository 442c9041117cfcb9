package tv.accedo.one.core.model.components

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonObject
import network.toJsonElement
import network.toPlainValue

/** Reads and writes a template's free-form `properties` object as plain maps, lists and values. */
object PropertiesSerializer : KSerializer<Map<String, Any?>> {
    override val descriptor: SerialDescriptor = JsonObject.serializer().descriptor

    @Suppress("UNCHECKED_CAST")
    override fun deserialize(decoder: Decoder): Map<String, Any?> =
        decoder.decodeSerializableValue(JsonObject.serializer()).toPlainValue() as Map<String, Any?>

    override fun serialize(encoder: Encoder, value: Map<String, Any?>) =
        encoder.encodeSerializableValue(JsonObject.serializer(), value.toJsonElement() as JsonObject)
}
