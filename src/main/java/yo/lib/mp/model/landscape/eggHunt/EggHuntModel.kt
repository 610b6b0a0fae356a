/*
 * The egg hunt: whether it is on, and its numbered eggs (each found or not) hidden in landscapes.
 * The window reads it from the saved JSON ({"enabled": true, "found": [2, 4]}); null or empty
 * JSON means no hunt.
 */
package yo.lib.mp.model.landscape.eggHunt

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive

class EggHuntModel() {
    var isEnabled = false
    private val eggs = HashMap<Int, Egg>()

    class Egg(val id: Int) {
        var isFound = false
    }

    constructor(jsonString: String?) : this() {
        val json = if (jsonString.isNullOrEmpty()) return else Json.parseToJsonElement(jsonString) as JsonObject
        isEnabled = json["enabled"]?.jsonPrimitive?.boolean ?: false
        json["found"]?.jsonArray?.forEach { getEgg(it.jsonPrimitive.int).isFound = true }
    }

    fun getEgg(id: Int): Egg = eggs.getOrPut(id) { Egg(id) }
}
