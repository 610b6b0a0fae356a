/*
 * The egg hunt: whether it runs, and its eggs by number with whether each is found. Read from the
 * saved JSON ({"enabled": true, "found": [2, 4]}); null or empty JSON means no hunt.
 */
package yo.lib.mp.model.landscape.eggHunt

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

class EggHuntModel(jsonString: String?) {
    val isEnabled: Boolean
    private val found: Set<Int>

    init {
        val json = if (jsonString.isNullOrEmpty()) null else Json.parseToJsonElement(jsonString) as JsonObject
        isEnabled = json?.get("enabled")?.jsonPrimitive?.boolean ?: false
        found = json?.get("found")?.jsonArray?.map { it.jsonPrimitive.int }?.toSet() ?: emptySet()
    }

    fun getEgg(number: Int): Egg = Egg(number, number in found)

    class Egg(val number: Int, val isFound: Boolean)
}
