/*
 * Base of the card screens: onCreateView hands on to doCreateView, onDestroy to doDestroy, and
 * doBackPressed lets a screen take the back press (false: the host handles it). setTitle and
 * updateMenu go to the host's action bar. The log tag names the screen in the lifecycle log.
 */
package ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import rs.core.logInfo

abstract class CardBaseFragment : Fragment() {
    private var logTag = "CardBaseFragment"

    fun setLogTag(tag: String) {
        logTag = tag
    }

    final override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        logInfo(logTag, "onCreateView")
        return doCreateView(inflater, container, savedInstanceState)
    }

    abstract fun doCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View

    open fun doBackPressed(): Boolean = false

    final override fun onDestroy() {
        logInfo(logTag, "onDestroy")
        doDestroy()
        super.onDestroy()
    }

    open fun doDestroy() {}

    fun setTitle(title: String?) {
        requireActivity().title = title
    }

    fun updateMenu() {
        requireActivity().invalidateOptionsMenu()
    }
}
