/*
 * The card cover's state: setItem starts loading the landscape's cover; isLoading is true until it
 * ends, then isLoaded tells whether a cover is there. message is the text shown over the cover
 * (an error, tapping it retries), and errorVisible/progressVisible drive the cover's overlays.
 * The cover is the placeholder picture (no landscape art), so a load ends on the next main-loop
 * turn.
 */
package cardmodel

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.ViewModel
import carditem.LandscapeItem
import rs.core.event.ObservableValue
import yo.lib.mp.model.landscape.LandscapeInfo

class CoverViewModel : ViewModel() {
    val message = ObservableValue<String?>(null)
    val errorVisible = ObservableValue(false)
    val progressVisible = ObservableValue(false)
    val isLoading = ObservableValue(false)
    val isLoaded = ObservableValue(false)
    private var item: LandscapeItem? = null
    private val handler = Handler(Looper.getMainLooper())

    fun setItem(item: LandscapeItem) {
        if (this.item === item && (isLoading.value || isLoaded.value)) return
        this.item = item
        isLoaded.value = false
        isLoading.value = false
        load()
    }

    fun setLandscapeInfo(info: LandscapeInfo) {
        item?.info = info
    }

    fun load() {
        val item = item ?: return
        if (isLoading.value) return
        message.value = null
        errorVisible.value = false
        progressVisible.value = true
        isLoading.value = true
        handler.post {
            if (this.item !== item) return@post
            progressVisible.value = false
            isLoading.value = false
            isLoaded.value = true
        }
    }

    fun retry() {
        if (!isLoaded.value) load()
    }

    override fun onCleared() {
        handler.removeCallbacksAndMessages(null)
    }
}
