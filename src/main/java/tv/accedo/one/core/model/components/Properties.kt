package tv.accedo.one.core.model.components

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import tv.accedo.one.core.model.config.PrimitiveSerializer

/** Reads and writes a template's free-form `properties` object: its values are JSON primitives. */
object PropertiesSerializer : KSerializer<Map<String, Any>> by MapSerializer(String.serializer(), PrimitiveSerializer.INSTANCE)
