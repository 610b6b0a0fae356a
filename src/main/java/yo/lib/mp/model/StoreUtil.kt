/*
 * Store links: the short link that leads to downloading the free app.
 */
package yo.lib.mp.model

object StoreUtil {
    fun getShortDownloadFreeUrl(): String = "https://links.example/download"
}
