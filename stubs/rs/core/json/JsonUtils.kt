/*
 * Stand-in for the engine library's JSON helpers over kotlinx-serialization: parse and stringify,
 * lenient reads of a key of an object (null or the default when the key, the object or the type is
 * missing), and writes into mutable maps that back JsonObjects.
 */
package rs.core.json

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.floatOrNull

object JsonUtils {
    @JvmStatic
    fun parse(text: String): JsonElement = Json.parseToJsonElement(text)

    @JvmStatic
    fun stringify(json: JsonElement?): String = json?.toString() ?: "null"

    @JvmStatic
    fun getElement(json: JsonElement?, key: String): JsonElement? = (json as? JsonObject)?.get(key)

    private fun primitive(json: JsonElement?, key: String): JsonPrimitive? = getElement(json, key) as? JsonPrimitive

    @JvmStatic
    fun getString(json: JsonElement?, key: String): String? =
        primitive(json, key)?.takeIf { it.isString || it.content != "null" }?.content

    @JvmStatic
    fun findString(json: JsonElement?, key: String): String? = getString(json, key)

    @JvmStatic
    fun getBoolean(json: JsonElement?, key: String): Boolean = primitive(json, key)?.booleanOrNull ?: false

    @JvmStatic
    @JvmOverloads
    fun getFloat(json: JsonElement?, key: String, default: Float = Float.NaN): Float =
        primitive(json, key)?.floatOrNull ?: default

    @JvmStatic
    fun findObject(json: JsonElement?, key: String): JsonObject? = getElement(json, key) as? JsonObject

    @JvmStatic
    fun findArray(json: JsonElement?, key: String): JsonArray? = getElement(json, key) as? JsonArray

    /**
     * The map stored under key, created when missing. The map backs the JsonObject kept in parent,
     * so later writes to it show in the parent.
     */
    @JvmStatic
    fun getOrCreateMap(parent: MutableMap<String, JsonElement>, key: String): MutableMap<String, JsonElement> {
        val map = LinkedHashMap<String, JsonElement>()
        (parent[key] as? JsonObject)?.let { map.putAll(it) }
        parent[key] = JsonObject(map)
        return map
    }

    @JvmStatic
    fun putString(map: MutableMap<String, JsonElement>, key: String, value: String?) {
        map[key] = JsonPrimitive(value)
    }

    @JvmStatic
    fun setString(map: MutableMap<String, JsonElement>, key: String, value: String?) = putString(map, key, value)

    @JvmStatic
    fun putInt(map: MutableMap<String, JsonElement>, key: String, value: Int) {
        map[key] = JsonPrimitive(value)
    }

    @JvmStatic
    fun putFloat(map: MutableMap<String, JsonElement>, key: String, value: Float) {
        map[key] = JsonPrimitive(value)
    }

    @JvmStatic
    fun setElement(map: MutableMap<String, JsonElement>, key: String, value: JsonElement) {
        map[key] = value
    }
}
