/*
 * Ids of the landscapes shipped with the app: reverse-domain names ("com.<app>.<short id>"), as
 * opposed to the URLs of remote, local and content landscapes.
 */
package yo.lib.mp.model.landscape

object NativeLandscapeIds {
    const val DEFAULT_SHORT_ID = "village"

    fun isNative(id: String?): Boolean =
        id != null && !id.contains("://") && !id.startsWith("#") && id.count { it == '.' } >= 2

    /** The last part of a native id: "village" for "com.<app>.village". */
    fun findShortId(id: String): String = id.substringAfterLast('.')
}
