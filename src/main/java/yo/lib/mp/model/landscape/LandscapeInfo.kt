/*
 * What the app knows about one landscape: its id and kind (native, remote, local file, content
 * URL), its manifest once read, the trial state of a premium landscape, a reload flag, and free
 * per-landscape attributes that actors keep (timestamps, JSON). apply() publishes the changes to
 * LandscapeInfoCollection's listeners.
 */
package yo.lib.mp.model.landscape

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

class LandscapeInfo(val id: String) {
    private var manifestOrNull: LandscapeManifest? = null
    private val attributes = HashMap<String, JsonElement?>()

    val hasManifest: Boolean
        get() = manifestOrNull != null

    /** Throws while the manifest is not read yet; check hasManifest first. */
    val manifest: LandscapeManifest
        get() = checkNotNull(manifestOrNull) { "manifest not loaded, id=$id" }

    fun setManifest(manifest: LandscapeManifest) {
        manifestOrNull = manifest
    }

    val isNative: Boolean
        get() = isNative(id)

    /** Native landscapes other than the default are premium, and so is a manifest that says so. */
    val isPremium: Boolean
        get() = manifestOrNull?.isPremium ?: (isNative && NativeLandscapeIds.findShortId(id) != NativeLandscapeIds.DEFAULT_SHORT_ID)

    var isReloadPending = false
    var isRewardedTrial = false
    /** The trial days left; a trial starts with 3, counted down a day at a time from its start. */
    var trialDaysCounter = 3
    var trialTimestamp = 0L

    fun setAttribute(name: String, value: JsonElement?) {
        attributes[name] = value
    }

    fun getJson(name: String): JsonElement? = attributes[name]

    /** A GMT time in ms stored under name, 0 when unset. */
    fun getTimestamp(name: String): Long = (attributes[name] as? JsonPrimitive)?.longOrNull ?: 0L

    fun setGmtTimestamp(name: String) {
        attributes[name] = JsonPrimitive(System.currentTimeMillis())
    }

    fun resetTimestamp(name: String) {
        attributes.remove(name)
    }

    fun apply() {
        LandscapeInfoCollection.put(this)
        LandscapeInfoCollection.onChange.dispatch(LandscapeInfoDelta(id))
    }

    companion object {
        fun isContentUrl(id: String) = id.startsWith("content://")

        fun isLocal(id: String) = id.startsWith("file://")

        fun isRemote(id: String) = id.startsWith("http://") || id.startsWith("https://")

        fun isNative(id: String) = NativeLandscapeIds.isNative(id)

        /** Ids compare without a trailing slash and with the http scheme for https. */
        fun normalizeId(id: String?): String? = id?.trimEnd('/')?.replaceFirst("https://", "http://")
    }
}
