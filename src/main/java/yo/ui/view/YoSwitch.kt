/*
 * The app's switch row: a switch with its label, and an optional summary shown as the hint line.
 */
package yo.ui.view

import android.content.Context
import androidx.appcompat.widget.SwitchCompat

class YoSwitch(context: Context) : SwitchCompat(context) {
    fun setSummary(summary: String?) {
        contentDescription = summary
    }
}
