/*
 * The alarm clock's alarms, read from its content provider (authority yo.app.alarms): one row id
 * per alarm. Without that provider (this build keeps no alarms) the list is empty.
 */
package alarm

import android.content.ContentResolver
import android.net.Uri
import android.provider.BaseColumns

object AlarmProvider {
    val CONTENT_URI: Uri = Uri.parse("content://yo.app.alarms/alarms")

    fun queryAlarms(resolver: ContentResolver, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): List<Long> {
        val cursor = resolver.query(CONTENT_URI, arrayOf(BaseColumns._ID), selection, selectionArgs, sortOrder) ?: return emptyList()
        return cursor.use { c -> List(c.count) { i -> c.moveToPosition(i); c.getLong(0) } }
    }
}
