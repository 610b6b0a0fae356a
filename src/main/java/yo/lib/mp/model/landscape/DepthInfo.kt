/*
 * Holds the depth settings read from landscape JSON. The setters are private, so after
 * construction readJson is the only way to change the values.
 */
package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonElement

import rs.core.json.JsonUtils

class DepthInfo {
    var horizonMeters = 0f
        private set
    var nearMeters = NEAR_METERS
        private set
    var farMeters: Float = FAR_METERS
        private set
    var horizonStartDepth: Float = HORIZON_START_DEPTH
        private set
    var horizonGraphShiftX: Float = HORIZON_GRAPH_SHIFT_X
        private set

    /**
     * Every field is overwritten on each call, and a missing key resets that field to its default.
     * Calling readJson twice therefore does not merge the two inputs; for example, if nearMeters
     * is absent the value becomes 300.
     */
    fun readJson(json: JsonElement) {
        this.nearMeters = JsonUtils.getFloat(json, "nearMeters", NEAR_METERS)
        this.farMeters = JsonUtils.getFloat(json, "farMeters", FAR_METERS)
        this.horizonMeters = JsonUtils.getFloat(json, "horizonMeters", HORIZON_METERS)
        this.horizonStartDepth = JsonUtils.getFloat(json, "horizonStartDepth", HORIZON_START_DEPTH)
        this.horizonGraphShiftX = JsonUtils.getFloat(json, "horizonGraphShiftX", HORIZON_GRAPH_SHIFT_X)
    }

    companion object {
        private const val FAR_METERS = 1500.0f
        private const val HORIZON_GRAPH_SHIFT_X = 5000.0f
        private const val HORIZON_METERS = 0.0f
        private const val HORIZON_START_DEPTH = 1.0f
        private const val NEAR_METERS = 300.0f
    }
}
