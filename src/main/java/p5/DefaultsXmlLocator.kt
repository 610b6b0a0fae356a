/*
 * Finds the remote config defaults shipped with the app: an XML resource of
 * <entry><key/><value/></entry> pairs, read into a map.
 */
package p5

import android.content.Context
import org.xmlpull.v1.XmlPullParser

/**
 * Walks the XML resource's parser events once and collects each entry's key and value into a map
 * that keeps the file's order.
 */
class DefaultsXmlLocator(private val context: Context, private val resId: Int) {
    fun readDefaults(): Map<String, String> {
        val result = LinkedHashMap<String, String>()
        val parser = context.resources.getXml(resId)
        var tag: String? = null
        var key: String? = null
        var value = ""
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlPullParser.START_TAG -> {
                    tag = parser.name
                    // Each entry starts with no key and an empty value, so an entry without a
                    // value maps to "".
                    if (tag == "entry") { key = null; value = "" }
                }
                XmlPullParser.TEXT -> when (tag) {
                    "key" -> key = parser.text.trim()
                    "value" -> value = parser.text
                }
                XmlPullParser.END_TAG -> {
                    // An entry without a key is dropped; a repeated key takes the later value but
                    // keeps its first position.
                    if (parser.name == "entry" && key != null) result[key] = value
                    // Clearing tag at each end tag stops whitespace text between elements from
                    // overwriting key or value.
                    tag = null
                }
            }
        }
        parser.close()
        return result
    }
}
