/*
 * The landscape card's state and actions. setArgs takes the landscape (its URL or id under
 * "item") and the location it is opened for ("locationId"). The card offers: select the landscape
 * (finishes the card with it and the bound location), or, for a premium landscape of a free user
 * without a trial, unlock it (the unlock screen, or a rewarded video that grants the trial); a
 * "favorite" switch; binding the landscape to the location; sharing and the landscape's surprise
 * menu in the toolbar. The screen listens through the callbacks and observable values.
 */
package cardmodel

import android.app.Activity
import androidx.lifecycle.ViewModel
import args.ArgMap
import cardmenu.CardMenuHelper
import carditem.LandscapeItem
import cardui.BottomBarItem
import cardui.ConfirmData
import cardui.LinkRequest
import cardui.SwitchItem
import i18n.StringUtils
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import rs.core.event.ObservableValue
import rs.core.logInfo
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.RewardedVideoResult
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeManifest

class ToolbarItem(val id: Int, val label: String, val isPrimary: Boolean)

class ToolbarOptions(val items: List<ToolbarItem>)

class Presentation(val toolbarOptions: ToolbarOptions)

class LocationItem(val id: String, val label: String)

/** The location binding: the choices, the selected one and whether its dialog shows. */
class LocationBinding {
    val show = ObservableValue(false)
    val selectedId = ObservableValue<String?>(ANY)
    var items: List<LocationItem> = emptyList()
    val title: String get() = StringUtils.translate("Location")

    fun findSelectedItem(): LocationItem = items.first { it.id == selectedId.value }

    companion object {
        const val ANY = ""
    }
}

class LandscapeCardViewModel : ViewModel() {
    class FinishData(val resultCode: Int, val args: ArgMap, val uri: String?)

    class ToastMessage(val text: String, val kind: Int)

    val confirmDialogRequest = ObservableValue<ConfirmData>(null)
    val choiceDialogRequest = ObservableValue<ConfirmData>(null)
    val item = ObservableValue<LandscapeItem?>(null)
    val presentation = ObservableValue(Presentation(ToolbarOptions(emptyList())))
    val locationInfo = LocationBinding()

    var onShowProgress: ((Boolean) -> Unit)? = null
    var onFinish: ((FinishData) -> Unit)? = null
    var onShowToast: ((ToastMessage) -> Unit)? = null
    var onOpenUnlockScreen: (() -> Unit)? = null
    var onOpenLink: ((LinkRequest) -> Unit)? = null
    var onShowUnlockPanel: ((Boolean) -> Unit)? = null
    var onActionButtonChange: ((BottomBarItem) -> Unit)? = null
    var onSecondActionButtonChange: ((BottomBarItem) -> Unit)? = null
    var onManifestLoaded: ((Boolean) -> Unit)? = null

    var switchItems: List<Any> = emptyList()
        private set

    private var locationId: String? = null
    private var headerReady = false
    private var onConfirmAction: (() -> Unit)? = null
    private var choiceActions: List<() -> Unit> = emptyList()

    private val info: LandscapeInfo?
        get() = item.value?.info

    val title: String
        get() {
            val item = item.value ?: return ""
            val info = item.info
            return (if (info != null && info.hasManifest) info.manifest.name else null)
                ?: item.landscapeId.trimEnd('/').substringAfterLast('/').substringAfterLast('.')
        }

    fun setArgs(args: ArgMap) {
        val id = args.getString("item") ?: return
        locationId = args.getString("locationId")
        val locationId = locationId
        if (locationId != null) {
            locationInfo.items = listOf(
                LocationItem(LocationBinding.ANY, StringUtils.translate("Any location")),
                LocationItem(locationId, YoModel.locationManager.getLocationName(locationId) ?: locationId)
            )
        }
        val info = LandscapeInfoCollection.getOrNull(id) ?: LandscapeInfo(id)
        updateSwitches(info)
        updatePresentation(info)
        item.value = LandscapeItem(id, info)
    }

    fun isBindingVisible(): Boolean = locationId != null

    fun isServerInfoVisible(): Boolean = item.value?.let { LandscapeInfo.isRemote(it.landscapeId) } ?: false

    private fun isLocked(): Boolean {
        val info = info ?: return false
        return info.isPremium && YoModel.licenseManager.isFree && !info.isRewardedTrial
    }

    fun onStart() {
        if (headerReady) updateButtons()
    }

    fun onHeaderReady() {
        headerReady = true
        updateButtons()
        val info = info
        if (info != null && !info.hasManifest) loadManifest()
    }

    fun onViewDestroyed() {
        headerReady = false
    }

    private fun updateButtons() {
        val locked = isLocked()
        onActionButtonChange?.invoke(BottomBarItem(true, StringUtils.translate(if (locked) "Unlock" else "Select")))
        onSecondActionButtonChange?.invoke(BottomBarItem(false))
        onShowUnlockPanel?.invoke(locked)
    }

    private fun updateSwitches(info: LandscapeInfo) {
        val favorite = (info.getJson(FAVORITE) as? JsonPrimitive)?.booleanOrNull ?: false
        switchItems = listOf(SwitchItem(StringUtils.translate("Favorite"), favorite))
    }

    private fun updatePresentation(info: LandscapeInfo) {
        val items = ArrayList<ToolbarItem>()
        if (info.hasManifest && info.manifest.surpriseMenuUi != null) {
            items.add(ToolbarItem(CardMenuHelper.ID_SURPRISE, StringUtils.translate("Surprise"), true))
        }
        items.add(ToolbarItem(CardMenuHelper.ID_SHARE, StringUtils.translate("Share"), true))
        presentation.value = Presentation(ToolbarOptions(items))
    }

    /** The manifest as the model's landscape registry has it (a web one's plain); onManifestLoaded tells whether it came. */
    fun loadManifest() {
        val info = info ?: return
        val known = LandscapeInfoCollection.getOrNull(info.id)
        if (!info.hasManifest && known != null && known.hasManifest) info.setManifest(known.manifest)
        // A web landscape opened from its link has no file here to read one from: it gets the plain
        // manifest, as a native landscape does when it loads.
        if (!info.hasManifest && LandscapeInfo.isRemote(info.id)) info.setManifest(LandscapeManifest())
        updatePresentation(info)
        onManifestLoaded?.invoke(info.hasManifest)
    }

    fun onMenuItemClick(id: Int) {
        logInfo(LOG_TAG, "onMenuItemClick: no action for id=$id")
    }

    fun onActionButtonClick() {
        val item = item.value ?: return
        if (isLocked()) {
            onOpenUnlockScreen?.invoke()
            return
        }
        finish(mapOf("landscapeId" to item.landscapeId, "locationId" to locationInfo.selectedId.value))
    }

    /** The card shows no second button (onSecondActionButtonChange hides it). */
    fun onSecondActionButtonClick() {
        logInfo(LOG_TAG, "onSecondActionButtonClick")
    }

    fun onBackPressed(): Boolean {
        if (locationInfo.show.value) {
            locationInfo.show.value = false
            return true
        }
        return false
    }

    fun onSwitchChange(index: Int, checked: Boolean) {
        val info = info ?: return
        if (index != 0) return
        info.setAttribute(FAVORITE, JsonPrimitive(checked))
        info.apply()
        updateSwitches(info)
    }

    fun onCoverClick() = onCoverImageClick()

    fun onCoverImageClick() {
        if (isLocked()) onOpenUnlockScreen?.invoke()
    }

    /** Back from the subscriptions login: the licence may have changed. */
    fun onActivityResult(result: ArgMap) {
        logInfo(LOG_TAG, "onActivityResult: ${result.map.keys}")
        if (headerReady) updateButtons()
    }

    fun onConfirm() {
        onConfirmAction?.invoke()
        onConfirmAction = null
    }

    fun onChoiceSelected(index: Int) {
        choiceActions.getOrNull(index)?.invoke()
        choiceActions = emptyList()
    }

    fun onSurpriseItemSelected(id: String) {
        val item = item.value ?: return
        finish(mapOf("landscapeId" to item.landscapeId, "surpriseId" to id))
    }

    /** 1 rewarded and 3 (an interstitial shown instead) grant the trial; 2 and 4 don't. */
    fun onRewardedVideoResult(result: RewardedVideoResult) {
        val info = info ?: return
        when (result.value) {
            1, 3 -> {
                info.isRewardedTrial = true
                info.apply()
                updateButtons()
                toast("Landscape unlocked")
            }
            2 -> toast("Watch the video to the end to unlock the landscape")
            else -> toast("No video available, try again later")
        }
    }

    private fun toast(text: String) {
        onShowToast?.invoke(ToastMessage(StringUtils.translate(text), 0))
    }

    private fun finish(args: Map<String, Any?>) {
        onFinish?.invoke(FinishData(Activity.RESULT_OK, ArgMap(args), null))
    }

    companion object {
        private const val LOG_TAG = "LandscapeCardViewModel"
        private const val FAVORITE = "favorite"
    }
}
