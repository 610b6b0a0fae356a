/*
 * Removes the fragment a manager holds under a tag, at once; nothing when there is none.
 */
package fragments

import androidx.fragment.app.FragmentManager

object FragmentUtils {
    fun removeByTag(manager: FragmentManager, tag: String) {
        val fragment = manager.findFragmentByTag(tag) ?: return
        manager.beginTransaction().remove(fragment).commitNow()
    }
}
