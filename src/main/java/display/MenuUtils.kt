/*
 * The app's menu style: every item shows its title as a tooltip too.
 */
package display

import android.view.Menu

object MenuUtils {
    fun applyStyle(menu: Menu) {
        for (i in 0 until menu.size()) {
            val item = menu.getItem(i)
            item.tooltipText = item.title
        }
    }
}
