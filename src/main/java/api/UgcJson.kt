/*
 * JSON form of the plain values the UGC calls carry as Map and Any: maps become objects, lists
 * arrays, strings, numbers and booleans primitives, null null; read back the same way (numbers as
 * Long when whole, else Double). UgcWebClient's Json takes them as contextual serializers.
 */
package api

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.modules.SerializersModule
import kotlin.reflect.KClass

object UgcJson {
    @Suppress("UNCHECKED_CAST")
    val module = SerializersModule {
        // Values typed Any, such as a Call<Object> response body, are read and written through the
        // plain value serializer.
        contextual(Any::class, PlainValueSerializer)
        // The cast is unchecked because the serializer is typed Any. Map-typed values, such as the
        // raw Map body of postWeather, go through it too, and a JSON object comes back as a Map.
        contextual(Map::class as KClass<Map<*, *>>, PlainValueSerializer as KSerializer<Map<*, *>>)
    }

    private object PlainValueSerializer : KSerializer<Any> {
        /**
         * The descriptor is borrowed from JsonElement, so the format treats these values as
         * arbitrary JSON.
         */
        override val descriptor: SerialDescriptor = JsonElement.serializer().descriptor

        /**
         * The casts tie the serializer to the Json format, and any other encoder or decoder fails
         * with ClassCastException.
         */
        override fun serialize(encoder: Encoder, value: Any) = (encoder as JsonEncoder).encodeJsonElement(toElement(value))

        /**
         * A top-level JSON null comes back as JsonNull, because the return type cannot be null.
         */
        override fun deserialize(decoder: Decoder): Any = fromElement((decoder as JsonDecoder).decodeJsonElement()) ?: JsonNull

        /**
         * Map keys become strings through toString, so key 1 becomes "1". Any other value, such as
         * an enum, becomes its toString text.
         */
        private fun toElement(value: Any?): JsonElement = when (value) {
            null -> JsonNull
            is JsonElement -> value
            is Map<*, *> -> JsonObject(value.entries.associate { it.key.toString() to toElement(it.value) })
            is Iterable<*> -> JsonArray(value.map { toElement(it) })
            is Number -> JsonPrimitive(value)
            is Boolean -> JsonPrimitive(value)
            else -> JsonPrimitive(value.toString())
        }

        /**
         * Quoted text stays a String, even "3". Unquoted values are tried as a boolean first, then
         * as a whole number, then as a fraction: true stays Boolean, 3 becomes 3L, and 2.0 or 2.5
         * become Double.
         */
        private fun fromElement(element: JsonElement): Any? = when (element) {
            is JsonNull -> null
            is JsonObject -> element.mapValues { fromElement(it.value) }
            is JsonArray -> element.map { fromElement(it) }
            is JsonPrimitive -> if (element.isString) element.content else element.booleanOrNull ?: element.longOrNull ?: element.doubleOrNull
        }
    }
}
