/*
 * Drives a landscape card screen: a RecyclerView whose ConcatAdapter stacks a header row, the
 * comments list, a footer and filler placeholder rows. Each time the header holder is bound,
 * configureHeaderView wires the toolbar, cover, buttons, switches and location binding to
 * LandscapeCardViewModel, CommentsViewModel, CoverViewModel and SignInViewModel, which report back
 * through callbacks and observers. Child fragments (comments, comment editing, reply, server info,
 * cover) are created once and later found again by tag. Sharing is gated by the shared
 * sharePending flag, which lets a share request wait for the cover load and then the manifest load
 * before the share runs. Most view getters resolve through rootView or headerView, so they only
 * work after doCreateView or after a header bind.
 */
package app.landscape.card

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.context.RsSystemContext
import args.ArgMap
import cardmenu.CardMenuHelper
import cardmodel.CoverViewModel
import cardmodel.LandscapeCardViewModel
import carditem.LandscapeItem
import cardui.BottomBarItem
import cardui.CommentsLoadingStatus
import cardui.ConfirmData
import cardui.LinkRequest
import cardui.SwitchItem
import cardview.CoverFragment
import cardview.FooterViewAdapter
import cardview.FooterViewHolder
import cardview.HeaderViewAdapter
import cardview.HeaderViewHolder
import cardview.LandscapeShareController
import cardview.PlaceholderViewAdapter
import cardview.ServerInfoFragment
import comments.CommentEditFragment
import comments.CommentsAdapter
import comments.CommentsFragment
import comments.ReplyFragment
import app.comments.CommentItem
import app.comments.CommentsViewModel
import app.comments.SignInViewModel
import config.Clock
import cover.LandscapeCoverView
import decoration.CardItemDecoration
import device.DeviceInfo
import display.DisplayUtils
import display.MenuUtils
import fragments.FragmentUtils
import insets.InsetsUtils
import intents.ActivityIntents
import items.CommentsAdapterItem
import landscape.ChoiceDialogs
import landscape.LandscapeId
import landscape.LandscapeShareTask
import landscape.LandscapeShareTasks
import landscape.MenuItemsAdapter
import i18n.StringUtils as SessionStore
import nav.BackClickListener
import log.DebugLogger
import rewarded.ShareCoverController
import rs.core.MpLogger
import rs.core.event.EventListener
import rs.core.event.createEventListener
import rs.core.logDebug
import rs.core.logInfo
import rs.lib.mp.pixi.Size
import com.google.android.material.button.MaterialButton
import signin.SignInClients
import ui.CardBaseFragment
import ui.GeoBindingDialog
import ui.MenuItemModel
import ui.TextInputDialog
import unlock.UnlockScreens
import util.BundleMaps
import util.BundleUtils
import util.DrawableUtils
import util.ToastUtils
import viewutil.ViewUtils
import yo.app.R
import yo.host.ui.landscape.card.LandscapeCardDialogActivity
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.ad.RewardedVideoResult
import yo.lib.mp.model.ad.RewardedVideoWithFallbackViewModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.ui.view.ProgressView
import yo.ui.view.PropertyView
import yo.ui.view.YoSwitch
import yo.app.R as CardR
import yo.app.R as LibR

class LandscapeCardFragment : CardBaseFragment() {
    private lateinit var viewModel: LandscapeCardViewModel
    private lateinit var commentsViewModel: CommentsViewModel
    private lateinit var coverViewModel: CoverViewModel
    private lateinit var signInViewModel: SignInViewModel
    /**
     * Set in doCreateView; progressView and recyclerView look views up through it, so they fail
     * before the view is created.
     */
    private lateinit var rootView: ViewGroup

    /**
     * Card header view above the comments view.
     */
    private var headerView: View? = null

    /**
     * Only used on the landscape-layout path by updateCoverImage; any previous instance is
     * disposed before it is replaced and again in onDestroyView.
     */
    private var coverView: LandscapeCoverView? = null
    /**
     * Stays -1 until onCreate stores the real orientation; onConfigurationChanged compares against
     * it to detect a rotation.
     */
    private var orientation = -1
    /**
     * Non-null only while a rewarded-video flow runs; onPause and onResume forward to its rewarded
     * view model, and the finish listener clears it again.
     */
    private var coverShareController: ShareCoverController? = null
    private lateinit var myLandscapeCoverShareController: LandscapeShareController
    /**
     * Opaque black as an ARGB int, painted on the status bar while the portrait layout is shown.
     */
    private val defaultStatusBarColor: Int = 0xff000000.toInt()
    /**
     * True while a share request waits for the cover or the manifest to load;
     * onCoverLoadingFinished, onManifestLoaded and startShare clear it once the wait ends.
     */
    private var sharePending = false
    private var alertDialog: AlertDialog? = null
    /**
     * Captured by the first setupToolbar before the status bar is repainted, and written back when
     * the fragment is hidden.
     */
    private var savedStatusBarColor: Int = 0
    private var statusBarColorSaved = false
    /**
     * Non-null exactly while the location dialog is showing; updateGeoDialog compares this against
     * the requested state.
     */
    private var geoDialog: Dialog? = null
    private lateinit var toolbar: Toolbar
    /**
     * Assigned on every header bind, so onSelectedIdChanged and bindProperty need a bound header
     * first.
     */
    private lateinit var bindingProperty: PropertyView

    /**
     * Lazy because requireContext needs the fragment attached. Base size times 1.5, truncated: a
     * base of 200 px gives 300 px. Used as the square cover's width and height and subtracted in
     * adjustCoverWidth.
     */
    private val coverSize: Int by lazy {
        val context = requireContext()
        (DisplayUtils.getBaseSize(context) * 1.5f).toInt()
    }

    /**
     * Sets the tag in the initializer so every later log call of the base class already uses it.
     */
    init {
        setLogTag(LOG_TAG)
    }

    /**
     * Kept as a field so the same function reference can be checked with hasOnChange, and removed
     * in doDestroy. A null value throws through checkNotNull.
     */
    private val onSignedInChange: (Boolean?) -> Unit = { value ->
        val signedIn = checkNotNull(value)
        ViewUtils.setVisible(logoutButton, signedIn)
        ViewUtils.setVisible(loginButton, !signedIn)
    }

    /**
     * Any comments update zeroes the placeholder rows that doCreateView adds for
     * scroll-to-comments, so real comments replace the filler.
     */
    private val onCommentsChange: (List<*>?) -> Unit = {
        if (MpLogger.rd) {
            // The value is cast to Boolean, so a null signed-in value throws here.
            if (!(commentsViewModel.signedIn.value as Boolean)) {
                ViewUtils.setShown(loginButton, true)
            }
        }
        placeholderAdapter.setCount(0)
    }

    /**
     * Mirrors comment loading onto the shared progress overlay. A null value throws.
     */
    private val onCommentsLoadingChange: (Boolean?) -> Unit = { value ->
        if (checkNotNull(value)) showPleaseWait() else hideProgress()
    }

    /**
     * Stored listeners, so initCover can remove and addCoverFragment can re-add the same
     * instances, and doDestroy can drop them all.
     */
    private val coverLoadingListener = createEventListener { loading: Boolean ->
        onCoverLoading(loading)
    }

    private val coverLoadedListener = createEventListener { loaded: Boolean ->
        onCoverLoadingFinished(loaded)
    }

    /**
     * Wires the view-model callbacks that need no view. SignInViewModel is taken from the
     * activity, so fragments of the same activity share it; the other three are scoped to this
     * fragment.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        orientation = resources.configuration.orientation
        // Any later ViewModelProvider(this) call returns this same instance for as long as the
        // fragment's ViewModelStore lives.
        viewModel = ViewModelProvider(this).get(LandscapeCardViewModel::class.java)
        viewModel.confirmDialogRequest.onChange { showConfirmDialog(it) }
        viewModel.onShowProgress = { show: Boolean ->
            if (show) showPleaseWait() else hideProgress()
        }
        // The finish data carries a result code, an args map turned into a Bundle, and an optional
        // URI string, which becomes null when absent.
        viewModel.onFinish = { data ->
            val resultCode = data.resultCode
            val extras = BundleUtils.fromMap(data.args.map)
            val uri = data.uri
            finishWithResult(resultCode, extras, if (uri != null) Uri.parse(uri) else null)
        }
        viewModel.onShowToast = { message ->
            Toast.makeText(requireActivity(), message.text, ToastUtils.toDuration(message.kind)).show()
        }
        viewModel.choiceDialogRequest.onChange { showChoiceDialog(it) }
        viewModel.onOpenUnlockScreen = {
            openUnlockScreen()
        }
        val activity = requireActivity()
        commentsViewModel = ViewModelProvider(this).get(CommentsViewModel::class.java)
        coverViewModel = ViewModelProvider(this).get(CoverViewModel::class.java)
        coverViewModel.message.onChange { text: String? ->
            setCoverMessage(text)
        }
        // The error and progress views share one container, so each change also recomputes whether
        // that container is shown at all.
        coverViewModel.errorVisible.onChange { visible: Boolean ->
            coverErrorView?.visibility = if (visible) View.VISIBLE else View.GONE
            updateCoverContainerVisibility()
        }
        coverViewModel.progressVisible.onChange { visible: Boolean ->
            coverProgressView?.visibility = if (visible) View.VISIBLE else View.GONE
            updateCoverContainerVisibility()
        }
        signInViewModel = ViewModelProvider(activity).get(SignInViewModel::class.java)

        // Without this flag the framework would not call onCreateOptionsMenu and
        // onOptionsItemSelected for this fragment.
        setHasOptionsMenu(true)

        viewModel.onOpenLink = { request: LinkRequest -> startLinkActivity(request) }
    }

    /**
     * On TV no menu is built. Otherwise the menu is rebuilt from scratch from the current toolbar
     * options: primary items first, then the rest, all with order 1, so they keep their insertion
     * order.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (DeviceInfo.isTv()) return
        menu.clear()

        val presentation = viewModel.presentation.value

        val context = requireActivity()
        for (item in presentation.toolbarOptions.items.filter { it.isPrimary }) {
            val menuItem = menu.add(0, item.id, 1, item.label)
            // Primary icons are tinted with -1, which as an ARGB int is opaque white.
            menuItem.icon = DrawableUtils.createTinted(context, CardMenuHelper.getIconRes(item.id), -1)
            menuItem.setShowAsAction(2)
        }
        for (item in presentation.toolbarOptions.items.filter { !it.isPrimary }) {
            val menuItem = menu.add(0, item.id, 1, item.label)
            menuItem.icon = DrawableUtils.createTinted(
                context,
                CardMenuHelper.getIconRes(item.id),
                ContextCompat.getColor(requireContext(), LibR.color.secondary_icon)
            )
            // Secondary items always go to the overflow and use the secondary icon color.
            menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        }
        MenuUtils.applyStyle(menu)
        // The lateinit toolbar is only set once setupToolbar has run during a header bind; until
        // then there is nothing to tint.
        if (::toolbar.isInitialized) tintToolbarChildren()
    }

    /**
     * Undoes the per-view registrations made in onViewCreated and configureHeaderView. The comment
     * observers are removed only when a header was bound, because only configureHeaderView adds
     * them. onSignedInChange stays until doDestroy. headerView is cleared last, so the header
     * getters return null from then on.
     */
    override fun onDestroyView() {
        alertDialog?.dismiss()
        alertDialog = null
        myLandscapeCoverShareController.dispose()
        coverView?.let {
            it.dispose()
            coverView = null
        }
        if (MpLogger.rd) signInViewModel.release()
        // headerView is non-null only if configureHeaderView ran for this view.
        if (headerView != null) {
            commentsViewModel.signingIn.offChange(onCommentsLoadingChange)
            commentsViewModel.commentsList.offChange(onCommentsChange)
        }
        coverShareController?.dispose()
        coverShareController = null
        viewModel.locationInfo.show.offChange(::updateGeoDialog)
        viewModel.locationInfo.selectedId.offChange(::onSelectedIdChanged)
        viewModel.item.offChange(::onItemSelected)
        viewModel.onViewDestroyed()
        headerView = null

        super.onDestroyView()
    }

    /**
     * Fired when a new location is selected in [GeoLandscapeBindingDialogViewModel].
     */
    private fun onSelectedIdChanged(id: String?) {
        val locations = viewModel.locationInfo.items
        val item = locations.firstOrNull { it.id == id }
        bindingProperty.setSummary(item?.label)
    }

    /**
     * When hidden, restores the status bar color saved in setupToolbar and releases any
     * orientation lock. When shown again in the portrait layout, it repaints the status bar black.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        val context = requireActivity()
        val isPortraitLayout = isPortraitLayout()
        if (hidden) {
            context.window.statusBarColor = savedStatusBarColor
            context.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        } else {
            if (isPortraitLayout) context.window.statusBarColor =
                defaultStatusBarColor
        }
    }

    /**
     * The ids match those added from the toolbar options. Two ids get handling here, a listed set
     * falls through to the view model, and anything else goes to the base class.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            2 -> {
                showSurpriseMenu()
                return true
            }

            16 -> {
                onShareClick()
                return true
            }

            // These ids need no fragment-side work and reach viewModel.onMenuItemClick below.
            1, 4096, 65536, 1048576, 16777216, 268435456 -> {}
            else -> return super.onOptionsItemSelected(item)
        }
        viewModel.onMenuItemClick(item.itemId)
        return true
    }

    /**
     * Pauses the rewarded view model only while a rewarded-share controller is active.
     */
    override fun onPause() {
        super.onPause()
        val controller = coverShareController ?: return
        controller.rewardedViewModel?.pause()
    }

    /**
     * Resumes it on the same condition as onPause.
     */
    override fun onResume() {
        super.onResume()
        val controller = coverShareController ?: return
        controller.rewardedViewModel?.resume()
    }

    override fun onStart() {
        super.onStart()
        viewModel.onStart()
    }

    /**
     * Registers observers and callbacks, then feeds the view model its arguments. If the fragment
     * has no arguments, a default map with a fixed landscape id and the currently selected
     * location id is used.
     */
    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)
        viewModel.item.onChange(::onItemSelected)
        viewModel.onShowUnlockPanel = { visible: Boolean ->
            updateEmptyState(visible)
        }
        viewModel.onActionButtonChange = { item: BottomBarItem ->
            bindCommentButton(item)
        }
        viewModel.onSecondActionButtonChange = { item: BottomBarItem ->
            bindSubmitButton(item)
        }
        viewModel.onManifestLoaded = { ok: Boolean ->
            onManifestLoaded(ok)
        }
        val bundle1 = arguments
        val map = if (bundle1 == null) null else BundleMaps.toMap(bundle1)
        val a: Map<String, Any?> = map ?: mapOf(
            "item" to LandscapeId.parse("com.yowindow.village").toUrl(),
            "locationId" to YoModel.locationManager.getSelectedLocationId()
        )
        val args = ArgMap(a)
        viewModel.setArgs(args)
        viewModel.locationInfo.show.onChange(::updateGeoDialog)
        viewModel.locationInfo.selectedId.onChange(::onSelectedIdChanged)
        // If setArgs leaves no item, no child fragments are created.
        val item = viewModel.item.value ?: return
        // Child fragments are added only on first creation; after recreation the fragment manager
        // restores them by tag. The loading-status and status-text callbacks are also set only in
        // this branch.
        if (bundle == null) {
            val serverInfoFragment = ServerInfoFragment.newInstance(item)
            childFragmentManager
                .beginTransaction()
                .add(serverInfoFragment, "ServerInfoFragment")
                .commit()
            // Content URL plus the optional commentHex and domain arguments.
            val commentsFragment = CommentsFragment.newInstance(item.contentUrl, getCommentHex(), getUserDomain())
            childFragmentManager
                .beginTransaction()
                .add(commentsFragment, "CommentsFragment")
                .commit()

            commentsFragment.onLoadingStatusChange = { status: CommentsLoadingStatus ->
                onCommentsLoadingStatusChange(status)
            }

            commentsFragment.onStatusText = { text: String? ->
                setFooterMessage(text)
            }

            val commentEdit = CommentEditFragment()
            childFragmentManager
                .beginTransaction()
                .add(commentEdit, "CommentEditFragment")
                .commit()
        }
    }

    /**
     * Null when there are no arguments or no commentHex entry.
     */
    private fun getCommentHex(): String? {
        val a = arguments
        return a?.getString("commentHex")
    }

    /**
     * Null when there are no arguments or no domain entry.
     */
    private fun getUserDomain(): String? {
        val a = arguments
        return a?.getString("domain")
    }

    /**
     * The title shows only for a non-empty message, and tapping it asks the cover view model to
     * retry. Each titleView access does a fresh lookup, which also sets the bold typeface.
     */
    private fun setCoverMessage(text: String?) {
        titleView?.let { ViewUtils.setVisible(it, !text.isNullOrEmpty()) }
        titleView?.text = text
        titleView?.setOnClickListener {
            coverViewModel.retry()
        }
    }

    /**
     * RecyclerView rejects adapter changes made during layout, so while it is computing layout the
     * update is posted to run afterwards.
     */
    private fun onCommentsLoadingStatusChange(status: CommentsLoadingStatus) {
        if (recyclerView.isComputingLayout) {
            logDebug(
                LOG_TAG,
                "onCommentLoadingStatusChange: isComputingLayout=" + recyclerView.isComputingLayout
            )
            recyclerView.post { footerAdapter.setLoadingStatus(status) }
        } else {
            footerAdapter.setLoadingStatus(status)
        }
    }

    /**
     * Uses the same deferral as onCommentsLoadingStatusChange for the footer message.
     */
    private fun setFooterMessage(text: String?) {
        if (recyclerView.isComputingLayout) {
            recyclerView.post { footerAdapter.setMessage(text) }
        } else {
            footerAdapter.setMessage(text)
        }
    }

    /**
     * Toggles the empty panel and the toggle-button group together. When empty, it fills the offer
     * title and turns the button into a rewarded-video button that starts startRewardedShare. In
     * the landscape layout, adjustCoverWidth then narrows that button.
     */
    private fun updateEmptyState(empty: Boolean) {
        val header = headerView ?: return
        val emptyView: View = header.findViewById(CardR.id.empty_view)
        ViewUtils.setVisible(emptyView, empty)
        val buttons = header.findViewById<ViewGroup>(CardR.id.toggle_button_group)
        buttons.visibility = if (empty) View.VISIBLE else View.GONE
        if (empty) {
            val titleView = header.findViewById<TextView>(CardR.id.empty_view_title)
            val strings = SessionStore
            titleView.text = strings.getOfferText(3)
            val rewardedButton = header.findViewById<MaterialButton>(CardR.id.rewarded_button)
            rewardedButton.text = strings.getWatchVideoText()
            rewardedButton.icon = ContextCompat.getDrawable(
                requireContext(), LibR.drawable.ic_rewarded
            )
            rewardedButton.setOnClickListener {
                startRewardedShare()
            }
            adjustCoverWidth(rewardedButton)
        }
    }

    /**
     * A hidden item leaves the button hidden and keeps its old text and listener. A visible one
     * gets a fresh label, no icon, and a click handler that goes to the view model.
     */
    private fun bindCommentButton(put1: BottomBarItem) {
        val header = headerView ?: return
        val button = header.findViewById<MaterialButton>(CardR.id.main_button) ?: return
        ViewUtils.setVisible(button, put1.isVisible)
        if (!put1.isVisible) return
        button.icon = null
        button.text = put1.label
        button.setOnClickListener {
            viewModel.onActionButtonClick()
        }
    }

    /**
     * Same scheme as bindCommentButton, but with the submit icon and the second action callback.
     */
    private fun bindSubmitButton(put1: BottomBarItem) {
        val header = headerView ?: return
        val button = header.findViewById<MaterialButton>(CardR.id.comment_submit_button) ?: return
        ViewUtils.setVisible(button, put1.isVisible)
        if (!put1.isVisible) return
        button.text = put1.label
        button.icon = ContextCompat.getDrawable(
            requireContext(), LibR.drawable.ic_submit
        )
        button.setOnClickListener {
            viewModel.onSecondActionButtonClick()
        }
    }

    /**
     * The view model gets the first chance at back; the base class handles it only when the view
     * model declines.
     */
    override fun doBackPressed(): Boolean {
        val handled = viewModel.onBackPressed()
        if (handled) return true
        return super.doBackPressed()
    }

    /**
     * A null item throws. An empty switch list hides the group. Otherwise each SwitchItem gets a
     * full-width YoSwitch appended to the group.
     */
    private fun bindSwitches(item: LandscapeItem?) {
        checkNotNull(item)
        val actionPanel = headerView ?: return
        val switchesGroup = actionPanel.findViewById<ViewGroup>(CardR.id.switches_group) ?: return
        val switchItems = viewModel.switchItems
        if (switchItems.isEmpty()) {
            ViewUtils.setVisible(switchesGroup, false)
            return
        }
        ViewUtils.setVisible(switchesGroup, true)
        switchesGroup.removeAllViews()
        // i is the position in the whole switchItems list, including entries that are not
        // SwitchItem, and that position is what onSwitchChange receives.
        for ((i, switchItem) in switchItems.withIndex()) {
            if (switchItem is SwitchItem) {
                val switch = YoSwitch(requireContext())
                switch.layoutParams = LinearLayout.LayoutParams(-1, -2)
                switch.setSummary(null)
                switch.text = switchItem.label
                switch.isChecked = switchItem.checked
                switch.setOnCheckedChangeListener { _, isChecked: Boolean ->
                    viewModel.onSwitchChange(i, isChecked)
                }
                switchesGroup.addView(switch)
            }
        }
    }

    /**
     * Makes the header's toolbar the activity's action bar, with back navigation. In the portrait
     * layout it also paints the toolbar, tints its children and saves the status bar color before
     * repainting it.
     */
    private fun setupToolbar() {
        val view = headerView ?: return
        val activity = requireActivity() as AppCompatActivity
        toolbar = view.findViewById(CardR.id.o_toolbar)
        activity.setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener(BackClickListener(activity))
        val isPortraitLayout = isPortraitLayout()

        if (isPortraitLayout) {
            val color = ContextCompat.getColor(activity, CardR.color.toolbar_background)
            toolbar.setBackgroundColor(color)
            tintToolbarChildren()
        }

        if (isPortraitLayout) {
            if (!statusBarColorSaved) {
                savedStatusBarColor = activity.window.statusBarColor
                statusBarColorSaved = true
            }
            activity.window.statusBarColor = defaultStatusBarColor
        }
        activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Gives every direct child of the toolbar, including the views created for menu items, the
     * toolbar item background color.
     */
    private fun tintToolbarChildren() {
        val activity = requireActivity()
        val childCount = toolbar.childCount
        for (i in 0..<childCount) {
            toolbar
                .getChildAt(i)
                .setBackgroundColor(
                    ContextCompat.getColor(
                        activity,
                        LibR.color.toolbar_item_background
                    )
                )
        }
    }

    /**
     * Landscape-layout cover: the previous LandscapeCoverView is disposed, the image is resized to
     * coverSize square, and a new view renders the item. The title is capped at coverSize minus
     * two base paddings: 300 − 2·16 = 268 px.
     */
    private fun updateCoverImage() {
        val coverImage = getCoverImage() ?: return
        val item = viewModel.item.value ?: return
        coverView?.dispose()
        titleView?.maxWidth =
            coverSize - resources.getDimensionPixelSize(LibR.dimen.base_padding) * 2
        val layoutParams = coverImage.layoutParams
        layoutParams.width = coverSize
        layoutParams.height = coverSize
        coverImage.layoutParams = layoutParams
        // A null bitmap leaves the current image unchanged; a bitmap is center-cropped into the
        // square.
        val onCoverBitmap = createEventListener { bitmap: Bitmap? ->
            if (bitmap != null) {
                coverImage.scaleType = ImageView.ScaleType.CENTER_CROP
                coverImage.setImageBitmap(bitmap)
            }
        }
        val coverView = LandscapeCoverView(requireContext())
        val sharableSize = coverSize.toFloat()
        coverView.setSize(Size(sharableSize, sharableSize))
        coverView.onBitmap.addListener(onCoverBitmap)
        coverView.load(item)
        this.coverView = coverView
        // Tapping the cover frame is reported to the view model.
        getCoverFrameView().setOnClickListener { viewModel.onCoverImageClick() }
    }

    /**
     * Returns early when the dialog's presence already matches the request. A null request throws.
     */
    private fun updateGeoDialog(show: Boolean?) {
        val isVisible = checkNotNull(show)
        val dialog = geoDialog
        if ((dialog != null) == isVisible) return
        if (isVisible) {
            val locationInfo = viewModel.locationInfo
            val context = requireActivity()
            val builder = GeoBindingDialog(locationInfo, context)
            builder.cancelable = true
            val geoDialog = builder.create()
            // When the dialog is dismissed, the field is cleared and show is set back to false.
            // The resulting updateGeoDialog(false) then finds no dialog and returns early.
            geoDialog.setOnDismissListener {
                this.geoDialog = null
                viewModel.locationInfo.show.value = false
            }
            geoDialog.show()
            this.geoDialog = geoDialog
        } else {
            dialog?.dismiss()
        }
    }

    /**
     * Phones follow the current orientation from the app-wide context; tablets and TVs always use
     * the portrait layout.
     */
    private fun isPortraitLayout(): Boolean {
        if (!DeviceInfo.isTablet() && !DeviceInfo.isTv()) {
            val res = RsSystemContext.requireInstance.getAppContext().resources
            return res.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        }
        return true
    }

    /**
     * Resolved on every access; null until a header is bound.
     */
    private val coverProgressView: View?
        get() = headerView?.findViewById(CardR.id.cover_progress)

    private val coverErrorView: View?
        get() = headerView?.findViewById(CardR.id.cover_error)

    /**
     * The container is shown if the error view or the progress view is visible; with both gone, it
     * collapses to GONE.
     */
    private fun updateCoverContainerVisibility() {
        val container = getCoverContainer() ?: return
        val errorView = coverErrorView
        val progressView = coverProgressView
        val visible = (errorView != null && errorView.visibility == View.VISIBLE) ||
            (progressView != null && progressView.visibility == View.VISIBLE)
        container.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * A null item throws. With a bound header, the portrait layout hands the item to
     * CoverViewModel and the landscape layout redraws the cover image directly. bindSwitches runs
     * either way and returns early without a header.
     */
    private fun onItemSelected(item: LandscapeItem?) {
        checkNotNull(item)
        if (headerView != null) {
            if (isPortraitLayout()) {
                coverViewModel.setItem(item)
            } else {
                updateCoverImage()
            }
        }
        bindSwitches(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The sign-in view model gets the result first. Non-OK results end here without reaching
        // super. An OK result must carry data, and only the subscription-login code is forwarded
        // to the view model.
        if (signInViewModel.handleActivityResult(requestCode, resultCode, data) || resultCode != Activity.RESULT_OK) return
        val result = ActivityIntents.parseResult(checkNotNull(data))
        if (requestCode == SUBSCRIPTIONS_LOGIN_REQUEST_CODE) viewModel.onActivityResult(result)
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * A rotation outside the dialog activity drops headerView, so the rebind starts from a fresh
     * header. rebind then leads back to configureHeaderView through the holder's onBound.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val orientationChanged = orientation != newConfig.orientation
        val isPortraitLayout = isPortraitLayout()
        logInfo(
            LOG_TAG,
            "onConfigurationChanged: isPortrait=${isPortraitLayout}, orientationChanged=${orientationChanged}"
        )
        val isDialog = requireActivity() is LandscapeCardDialogActivity
        if (orientationChanged && !isDialog) headerView = null
        orientation = newConfig.orientation
        headerAdapter.rebind()
    }

    /**
     * The callback is being called during cover view recycling.
     *
     * @param headerView
     */
    private fun configureHeaderView(headerView: View) {
        logInfo(
            LOG_TAG,
            "onHeaderViewBound: isHidden=" + isHidden + ", isVisible=" + isVisible
        )

        // Stored first, because every header getter used below resolves through this field.
        this.headerView = headerView
        // Without an item, nothing else in the header is bound.
        val item = viewModel.item.value ?: return
        // The comments block appears only when the item has comments and the license allows
        // showing them.
        ViewUtils.setShown(
            commentsAnchor,
            item.hasComments() && YoModel.licenseManager.toShowComments
        )

        setupToolbar()
        initCover(headerView)

        setTitle(viewModel.title)
        bindSwitches(viewModel.item.value)
        updateMenu()

        logoutButton.text = SessionStore.translate("Logout")
        logoutButton.setOnClickListener {
            logOutComments()
        }

        loginButton.text = SessionStore.translate("Login")
        loginButton.setOnClickListener {
            startSignIn()
        }

        regionButton.text = SessionStore.translate("Region")
        regionButton.setOnClickListener {
            commentsViewModel.onSwitchRegion()
        }

        // The login and logout buttons start hidden until onSignedInChange reports the real state.
        ViewUtils.setShown(loginButton, false)
        ViewUtils.setVisible(logoutButton, false)
        ViewUtils.setVisible(regionButton, Clock.showRegion)

        // The anchor's top is known only after layout, so the scroll waits for the next layout
        // pass.
        if (shouldScrollToComments()) {
            ViewUtils.doOnNextLayout(commentsAnchor) {
                scrollToCommentsTop()
            }
        }

        // propagate some events from comments view model
        commentsViewModel.onNameRequired = { initialValue: String -> showNameEditDialog(initialValue) }
        // A comment sent signed out waits for the sign-in the Login button starts; a cancelled
        // sign-in ends here, signed out.
        commentsViewModel.onSignInRequired = { startSignIn() }
        commentsViewModel.cancelAction = { commentsViewModel.signingIn.set(false); commentsViewModel.signedIn.set(false) }
        // This method runs on every header rebind, so the guard keeps onSignedInChange from being
        // registered twice.
        if (!commentsViewModel.signedIn.hasOnChange(onSignedInChange)) {
            commentsViewModel.signedIn.onChange(onSignedInChange)
        } else {
            // A rebind after the first shows the state reported already, which stays unchanged.
            onSignedInChange(commentsViewModel.signedIn.value)
        }
        commentsViewModel.onReplyCallback =
            { i: Int, a: CommentItem -> onReplyRequested(i, a) }
        if (!commentsViewModel.signingIn.hasOnChange(onCommentsLoadingChange)) {
            commentsViewModel.signingIn.onChange(onCommentsLoadingChange)
        }
        if (!commentsViewModel.commentsList.hasOnChange(onCommentsChange)) {
            commentsViewModel.commentsList.onChange(onCommentsChange)
        }
        signInViewModel.onProgressChange = { inProgress: Boolean ->
            logoutButton.isEnabled = !inProgress
        }

        // Looked up again on every bind, because the header view can change between binds.
        bindingProperty = headerView.findViewById(CardR.id.binding)
        if (viewModel.isBindingVisible()) {
            bindProperty()
        }

        addServerInfoPanel(headerView)

        if (item.hasComments() && YoModel.licenseManager.toShowComments) {
            // The comment editor is anchored only when the comments block is shown.
            commentEditFragment.setAnchor(commentsAnchor)
        }

        showCommentsIfLicensed()
        viewModel.onHeaderReady()
    }

    /**
     * False when there are no arguments or the flag is absent.
     */
    private fun shouldScrollToComments(): Boolean {
        val a: Bundle? = arguments
        return a != null && a.getBoolean("scrollToComments")
    }

    /**
     * Scrolls the first row up by the anchor's top offset: an anchor at 850 px gives offset −850,
     * which puts the anchor at the top edge.
     */
    private fun scrollToCommentsTop() {
        val h = recyclerView.layoutManager as LinearLayoutManager
        h.scrollToPositionWithOffset(0, -commentsAnchor.top)
    }

    /**
     * Drops the loading listener before addCoverFragment re-adds it, so repeated binds do not
     * stack it. The old cover view is disposed, and then the portrait layout takes the fragment
     * path while the landscape layout draws the image.
     */
    private fun initCover(view: View) {
        coverViewModel.isLoading.removeListener(coverLoadingListener)
        coverView?.dispose()
        if (isPortraitLayout()) {
            addCoverFragment(view as ViewGroup)
            return
        }
        updateCoverImage()
    }

    /**
     * Any existing cover fragment is removed by tag first, so only one is attached. The inflated
     * cover content goes into the header's cover container and is handed to the new fragment. The
     * whole header becomes a click target for onCoverClick.
     */
    private fun addCoverFragment(headerView: ViewGroup) {
        FragmentUtils.removeByTag(
            childFragmentManager,
            "CoverFragment"
        )

        val item = viewModel.item.value ?: return
        val coverFragment = CoverFragment.newInstance(item)
        childFragmentManager
            .beginTransaction()
            .add(coverFragment, "CoverFragment")
            .commit()

        val inflate: View =
            ViewUtils
                .getInflater(headerView)
                .inflate(CardR.layout.cover_content, headerView, false)
        val coverContainer = headerView.findViewById<ViewGroup>(CardR.id.o_cover_container)
        // The header is bound again on every rebuild: the cover content of the last bind goes first.
        coverContainer.removeAllViews()
        coverContainer.addView(inflate)
        headerView.setOnClickListener { viewModel.onCoverClick() }

        coverFragment.setContentView(inflate)

        // start listening to cover related events
        coverViewModel.isLoading.addListener(coverLoadingListener)
        coverViewModel.isLoaded.removeListener(coverLoadedListener)
        coverViewModel.isLoaded.addListener(coverLoadedListener)
    }

    /**
     * Only when the view model allows it. The fragment root is passed as the parent only to supply
     * layout params; the panel is then added to the header's container and given to the
     * server-info fragment.
     */
    private fun addServerInfoPanel(view: View) {
        if (!viewModel.isServerInfoVisible()) return
        val inflater = ViewUtils.getInflater(view)
        val panel = inflater.inflate(
            CardR.layout.server_info_panel,
            getView() as ViewGroup,
            false
        ) as ViewGroup
        // Likewise the panel of the last bind.
        view.findViewById<ViewGroup>(CardR.id.server_info_container).removeAllViews()
        view.findViewById<ViewGroup>(CardR.id.server_info_container).addView(panel)
        serverInfoFragment.setContainer(panel)
    }

    /**
     * Only while a share is pending does the overlay follow the cover's loading state.
     */
    private fun onCoverLoading(isLoading: Boolean) {
        logInfo(
            LOG_TAG,
            "onCoverLoading: loading=$isLoading isSharePending=$sharePending"
        )
        if (sharePending) ViewUtils.setVisible(
            progressView,
            isLoading
        ) else sharePending = false
    }

    /**
     * A pending share resumes here. After a successful load it starts the share, or first loads
     * the manifest if the info lacks one. A failed load shows an error toast.
     */
    private fun onCoverLoadingFinished(loaded: Boolean) {
        logInfo(
            LOG_TAG,
            "onCoverLoadingFinished: loaded=$loaded isSharePending=$sharePending"
        )
        val item = viewModel.item.value ?: return
        if (sharePending) {
            if (loaded) {
                val landscapeInfo = checkNotNull(item.info)
                if (!landscapeInfo.hasManifest) {
                    // Returns before the flag reset below, because prepareShareWithManifest keeps
                    // the share pending until onManifestLoaded.
                    prepareShareWithManifest()
                    return
                }
                startShare()
            } else {
                showToast()
            }
        }
        sharePending = false
    }

    /**
     * Attaches comments only when there is an item, it has comments, and the license allows it.
     */
    private fun showCommentsIfLicensed() {
        val item = viewModel.item.value
        if (item != null && item.hasComments() && YoModel.licenseManager.toShowComments) {
            attachComments()
        }
    }

    /**
     * The comments anchor is shown while the reply panel is hidden, and hidden while it is open.
     * Then the comments fragment takes over the recycler and the comments adapter.
     */
    private fun attachComments() {
        replyFragment.onVisibilityChange = { visible: Boolean ->
            ViewUtils.setShown(commentsAnchor, visible)
        }
        commentsFragment.attach(recyclerView, commentsAdapter)
    }

    /**
     * Marks the share as waiting, so onManifestLoaded finishes it.
     */
    private fun prepareShareWithManifest() {
        sharePending = true
        viewModel.loadManifest()
    }

    /**
     * Without a message, the translated generic error text is shown.
     */
    private fun showToast(msg: String? = null) {
        val loc = msg ?: SessionStore.translate("Error")
        Toast.makeText(activity, loc, Toast.LENGTH_SHORT).show()
    }

    /**
     * Each access finds the title again and sets it bold; null without a header.
     */
    private val titleView: TextView?
        get() = headerView?.findViewById<TextView?>(CardR.id.o_title)
            ?.also {
                it.typeface = Typeface.DEFAULT_BOLD
            }

    /**
     * A pending share consumes the result: it starts the share on success or shows a toast on
     * failure, and returns either way. Otherwise the menu is refreshed and the loaded info is
     * passed to the cover view model.
     */
    private fun onManifestLoaded(ok: Boolean) {
        if (sharePending) {
            logInfo(LOG_TAG, "onManifestLoaded: resuming a pending share ...")
            sharePending = false
            if (ok) {
                startShare()
                return
            }
            showToast()
            return
        }
        val item = viewModel.item.value ?: return
        updateMenu()
        val info = item.info ?: return
        coverViewModel.setLandscapeInfo(info)
    }

    /**
     * Throws when no header is bound or the frame view is missing.
     */
    private fun getCoverFrameView(): View = checkNotNull(headerView?.findViewById(CardR.id.cover_frame_view))

    /**
     * Corresponds to the big image view above comments recycler
     */
    private fun getCoverImage(): ImageView? = getCoverFrameView()
        .findViewById<ImageView?>(CardR.id.o_cover_image)

    /**
     * Null when no header is bound.
     */
    private fun getCoverContainer(): ViewGroup? = headerView?.findViewById<ViewGroup?>(CardR.id.main_container)

    /**
     * Shows the shared overlay with translated waiting text, and the user cannot cancel it.
     */
    private fun showPleaseWait() {
        val progressView = progressView
        progressView.setText(SessionStore.translate("Please wait..."))
        progressView.setCancelable(false)
        ViewUtils.setVisible(progressView, true)
    }

    private fun hideProgress() {
        ViewUtils.setVisible(progressView, false)
    }

    private val progressView: ProgressView
        get() = rootView.findViewById<View>(CardR.id.progress_view) as ProgressView

    /**
     * Replaces the controller callbacks before each share. Errors show as toasts, progress drives
     * the overlay, and the produced intent is started with RC_INTENT_SHARE.
     */
    private fun startShare() {
        logInfo(LOG_TAG, "startShare")
        sharePending = false
        myLandscapeCoverShareController.onError = { msg: String? -> showToast(msg) }
        myLandscapeCoverShareController.onProgress = { isRunning: Boolean ->
            ViewUtils.setVisible(progressView, isRunning)
        }
        myLandscapeCoverShareController.onIntent = { intent: Intent ->
            startActivityForResult(intent, RC_INTENT_SHARE)
        }
        val item = viewModel.item.value ?: return
        myLandscapeCoverShareController.share(item)
    }

    /**
     * Remote landscapes may need waiting. If the cover is still loading, the share waits; if it is
     * not loaded, the share waits and a load starts; if it is loaded but has no manifest, the
     * share waits for the manifest. Only a loaded cover with a manifest shares right away.
     * Content-URL and local landscapes skip all of this and run a share task instead.
     */
    private fun onShareClick() {
        logInfo(LOG_TAG, "onShareClick")
        if (sharePending) return
        val item = checkNotNull(viewModel.item.value)
        if (!LandscapeInfo.isContentUrl(item.landscapeId) && !LandscapeInfo.isLocal(item.landscapeId)) {
            val isLoading = coverViewModel.isLoading.value
            val isLoaded = coverViewModel.isLoaded.value
            logInfo(LOG_TAG, "onShareClick: isLoading=$isLoading isLoaded=$isLoaded")
            if (coverViewModel.isLoading.value as Boolean) {
                sharePending = true
            } else if (!(coverViewModel.isLoaded.value as Boolean)) {
                sharePending = true
                coverViewModel.load()
            } else {
                val info = checkNotNull(item.info)
                if (!info.hasManifest) {
                    sharePending = true
                    prepareShareWithManifest()
                }
            }
            // While a share is waiting, the overlay stays up until onCoverLoadingFinished or
            // onManifestLoaded takes over.
            if (sharePending) {
                ViewUtils.setVisible(progressView, true)
                return
            }
            startShare()
            return
        }
        ViewUtils.setVisible(progressView, true)
        val task = LandscapeShareTasks.createShareTask(landscapeInfo)
        // once runs the handler for the first finish signal only.
        task.onFinishSignal.once { onShareTaskFinished(task) }
        task.start()
    }

    /**
     * Hides the overlay; a task without a result intent ends silently.
     */
    private fun onShareTaskFinished(task: LandscapeShareTask) {
        ViewUtils.setVisible(progressView, false)
        val intent = task.resultIntent ?: return
        startActivityForResult(intent, RC_INTENT_SHARE)
    }

    /**
     * Throws when there is no item or the item has no info.
     */
    private val landscapeInfo: LandscapeInfo
        get() = checkNotNull(viewModel.item.value?.info)

    /**
     * Only the Yes button reaches the view model; No just closes the dialog.
     */
    private fun showConfirmDialog(data: ConfirmData) {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(data.message)
        builder.setPositiveButton(SessionStore.translate("Yes")) { _, _ -> viewModel.onConfirm() }
        builder.setNegativeButton(SessionStore.translate("No")) { _, _ -> }
        alertDialog = builder.create().also { it.show() }
    }

    /**
     * The options must be present, otherwise this throws. The chosen index goes to the view model.
     */
    private fun showChoiceDialog(data: ConfirmData) {
        val options = checkNotNull(data.options)
        val dialog = CardMenuHelper.createChoiceDialog(requireActivity(), options) { b: Int ->
            viewModel.onChoiceSelected(b)
        }
        dialog.show()
    }

    /**
     * TV devices get their own unlock screen; others use the standard one with fixed arguments.
     */
    private fun openUnlockScreen() {
        logInfo(LOG_TAG, "showUnlockScreen")
        if (DeviceInfo.isTv()) {
            UnlockScreens.openTv(requireActivity())
            return
        }
        UnlockScreens.open(requireActivity(), 1, -1)
    }

    private fun logOutComments() {
        commentsViewModel.clearSignInAndError()
    }

    /**
     * The adapter index matches the addAdapter order in doCreateView: header 0, comments 1, footer
     * 2, placeholder 3.
     */
    private val headerAdapter: HeaderViewAdapter
        get() = concatAdapter.adapters[0] as HeaderViewAdapter

    private val commentsAdapter: CommentsAdapter
        get() = concatAdapter.adapters[1] as CommentsAdapter

    private val footerAdapter: FooterViewAdapter
        get() = concatAdapter.adapters[2] as FooterViewAdapter

    private val placeholderAdapter: PlaceholderViewAdapter
        get() = concatAdapter.adapters[3] as PlaceholderViewAdapter

    /**
     * Throws when the recycler has no adapter.
     */
    private val concatAdapter: ConcatAdapter
        get() = checkNotNull(recyclerView.adapter) as ConcatAdapter

    /**
     * Uses the base padding for top and bottom, the binding title, and the selected location's
     * label. Tapping sets show to true, which opens the dialog through updateGeoDialog.
     */
    private fun bindProperty() {
        val padding = resources.getDimensionPixelSize(LibR.dimen.base_padding)
        bindingProperty.setTopBottomPadding(padding)
        bindingProperty.setTitle(viewModel.locationInfo.title)
        ViewUtils.setVisible(bindingProperty, viewModel.isBindingVisible())
        val selectedItem = viewModel.locationInfo.findSelectedItem()
        bindingProperty.setSummary(selectedItem.label)
        bindingProperty.setOnClickListener {
            viewModel.locationInfo.show.value = true
        }
    }

    /**
     * Shows nothing if the item, its info, its manifest or the surprise menu is missing. Labels
     * are translated, and the chosen index is mapped back to the child's id.
     */
    private fun showSurpriseMenu() {
        val options = ArrayList<MenuItemModel>()
        val item = viewModel.item.value ?: return
        val info = item.info ?: return
        val manifest = info.manifest ?: return
        val surpriseMenu = manifest.surpriseMenuUi ?: return
        val children = surpriseMenu.children
        for (child in children) {
            val m = MenuItemModel(child.id, null, SessionStore.translate(child.label))
            m.emoji = child.emoji
            options.add(m)
        }
        val activity = requireActivity()
        val menu = ChoiceDialogs.create(
            activity,
            MenuItemsAdapter(activity, options)
        ) { which: Int -> viewModel.onSurpriseItemSelected(children[which].id) }
        menu.show()
    }

    /**
     * Builds the translated reply title, brings the comment into view, then opens the reply panel.
     * After the next layout the comment is realigned, because opening the panel changes the
     * layout.
     */
    private fun onReplyRequested(
        index: Int,
        item: CommentItem
    ) {
        val title = SessionStore.format(
            "Reply to {0}",
            item.author.name
        )
        scrollToCommentAndRun(index) {
            ViewUtils.doOnNextLayout(recyclerView) {
                onGlobalLayoutReady(index)
            }
            replyFragment.open(item, title)
        }
    }

    /**
     * Runs once the layout after the reply panel opened has settled, and realigns the comment
     * above the panel.
     */
    private fun onGlobalLayoutReady(index: Int) {
        val v: View = recyclerView
        val height = recyclerView.height
        logInfo(
            LOG_TAG,
            "onGlobalLayout: $v $height"
        )
        scrollCommentToBottom(index)
    }

    /**
     * The +1 skips the header row that comes before the comments in the concatenated list. Once
     * the scroll has laid out, the comment is aligned and the callback runs.
     */
    private fun scrollAndRunCallback(
        index: Int,
        vc: () -> Unit
    ) {
        // scroll to comment header
        val h = recyclerView.layoutManager as LinearLayoutManager
        h.scrollToPositionWithOffset(index + 1, 0)
        ViewUtils.doOnNextLayout(recyclerView) { runAfterScroll(index, vc) }
    }

    /**
     * Scrolls so that the bottom of the comment at [index] lines up with the reply panel.
     */
    private fun scrollCommentToBottom(index: Int) {
        val item = commentsAdapter.getItem(index) as CommentsAdapterItem
        logInfo(
            LOG_TAG,
            "scrollItemToTheBottom: scroll to item " + item.key
        )
        val vh: RecyclerView.ViewHolder? = item.viewHolder
        val bias =
            if (vh == null) 0 else recyclerView.height - vh.itemView.height - resources.getDimensionPixelSize(
                LibR.dimen.reply_panel_height
            )
        if (bias > 0) {
            val h = recyclerView.layoutManager as LinearLayoutManager
            h.scrollToPositionWithOffset(index + 1, bias)
        }
    }

    /**
     * Aligns the comment after the scroll has laid out, then runs the callback.
     */
    private fun runAfterScroll(
        index: Int,
        vc: () -> Unit
    ) {
        scrollCommentToBottom(index)
        vc()
    }

    /**
     * If the comment has no view holder yet, the code waits for the next layout, scrolls to the
     * comment, and waits for one more layout before aligning and running the callback. Otherwise
     * it aligns and runs the callback at once.
     */
    private fun scrollToCommentAndRun(index: Int, a: () -> Unit) {
        val item = commentsAdapter.getItem(index) as CommentsAdapterItem
        if (item.viewHolder == null) {
            // scroll layout and repeat
            ViewUtils.doOnNextLayout(recyclerView) {
                scrollAndRunCallback(index, a)
            }
            return
        }
        scrollCommentToBottom(index)
        a()
    }

    /**
     * Every rebind of the header holder reaches configureHeaderView through this listener. The
     * stable ids are needed by the shared stable-id mode of the ConcatAdapter.
     */
    private fun createHeaderAdapter(): HeaderViewAdapter {
        val callback = object : HeaderViewHolder.Listener {
            override fun onBound(view: View) {
                configureHeaderView(view)
            }
        }
        val result = HeaderViewAdapter(callback)
        result.setHasStableIds(true)
        return result
    }

    /**
     * These throw when no header is bound or the button is missing.
     */
    private val logoutButton: Button
        get() = checkNotNull(headerView?.findViewById<Button>(CardR.id.logoutButton))
    private val loginButton: Button
        get() = checkNotNull(headerView?.findViewById<Button>(CardR.id.loginButton))
    private val regionButton: Button
        get() = checkNotNull(headerView?.findViewById<Button>(CardR.id.regionButton))

    /**
     * When ads are off or cannot be requested, the view model gets a result at once and no video
     * plays. Otherwise a controller runs the video. Its finish listener disposes the controller
     * and clears the field before the view model gets the result.
     */
    private fun startRewardedShare() {
        val activity = requireActivity()
        if (Clock.noAds) {
            viewModel.onRewardedVideoResult(RewardedVideoResult(1))
            return
        }
        if (!YoModel.ad.canRequestAds) {
            viewModel.onRewardedVideoResult(RewardedVideoResult(1))
            return
        }
        val controller = ShareCoverController(activity)
        controller.rewardedViewModel.onFinish.addListener(object : EventListener<RewardedVideoWithFallbackViewModel.FinishEvent> {
            override fun onEvent(value: RewardedVideoWithFallbackViewModel.FinishEvent) {
                controller.dispose()
                coverShareController = null
                viewModel.onRewardedVideoResult(value.result)
            }
        })
        controller.start()
        coverShareController = controller
    }

    /**
     * These fragments are found by the tags used when they were added; the cast throws if the tag
     * is missing.
     */
    private val commentsFragment: CommentsFragment
        get() = childFragmentManager
            .findFragmentByTag("CommentsFragment") as CommentsFragment
    private val commentEditFragment: CommentEditFragment
        get() = childFragmentManager
            .findFragmentByTag("CommentEditFragment") as CommentEditFragment
    private val replyFragment: ReplyFragment
        get() = childFragmentManager.findFragmentByTag("ReplyFragment") as ReplyFragment
    private val serverInfoFragment: ServerInfoFragment
        get() = childFragmentManager
            .findFragmentByTag("ServerInfoFragment") as ServerInfoFragment
    /**
     * Throws when no header is bound.
     */
    private val commentsAnchor: View
        get() = checkNotNull(headerView?.findViewById(CardR.id.wrapper_anchor))

    /**
     * In landscape layout, sizes [view] to a part of the width left next to the cover.
     */
    private fun adjustCoverWidth(view: View) {
        // Width = 60% of the window width left after the cover: 2000 px minus 300 px gives 1700,
        // so 1020 px. The portrait layout leaves the view unchanged.
        if (!isPortraitLayout()) {
            val fullWidth: Int = requireActivity().window.decorView.width
            val layoutWidth = fullWidth - coverSize
            val layoutParams = view.layoutParams
            layoutParams.width = (layoutWidth * 0.6f).toInt()
            view.layoutParams = layoutParams
        }
    }

    /**
     * Drops all cover listeners. The signed-in observer is removed only if the comments view model
     * was created, since onCreate may not have got that far.
     */
    override fun doDestroy() {
        coverViewModel.isLoading.removeAll()
        coverViewModel.isLoaded.removeAll()
        if (::commentsViewModel.isInitialized) {
            commentsViewModel.signedIn.offChange(onSignedInChange)
        }
        super.doDestroy()
    }

    override fun doCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // In debug builds, an orientation that is neither portrait nor landscape is reported as an
        // error but does not stop view creation.
        val layout = CardR.layout.landscape_card_fragment
        logInfo(
            LOG_TAG,
            "doCreateView: isPortrait=" + isPortraitLayout()
        )

        val config = resources.configuration.orientation
        val isExpected = config == Configuration.ORIENTATION_PORTRAIT
                || config == Configuration.ORIENTATION_LANDSCAPE
        if (Clock.debug && !isExpected
        ) DebugLogger.reportError(
            IllegalStateException(
                "Unexpected orientation value " + config
            )
        )
        // The reply fragment is added here and not in onViewCreated, so the reply container exists
        // when setContainer is called.
        rootView = inflater.inflate(layout, container, false) as ViewGroup
        val context = requireActivity() as AppCompatActivity
        val replyFragment = ReplyFragment()
        val replyContainer = rootView.findViewById<ViewGroup>(CardR.id.reply_container)
        childFragmentManager
            .beginTransaction()
            .add(replyFragment, "ReplyFragment")
            .commit()
        replyFragment.setContainer(replyContainer)

        // Created per view; onDestroyView disposes it.
        myLandscapeCoverShareController = LandscapeShareController(context)

        recyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        recyclerView.addItemDecoration(CardItemDecoration(context))
        // Every touch on the list goes through onCoverTouchHandled first.
        recyclerView.setOnTouchListener { _, event ->
            onCoverTouchHandled(event)
        }

        // Shared stable ids require every child adapter to report stable ids. Isolated view types
        // keep one adapter's type numbers from clashing with another's.
        val config2 =
            ConcatAdapter.Config.Builder()
                .setStableIdMode(ConcatAdapter.Config.StableIdMode.SHARED_STABLE_IDS)
                .setIsolateViewTypes(true)
                .build()
        val concatAdapter = ConcatAdapter(config2)

        val ha = createHeaderAdapter()
        concatAdapter.addAdapter(ha)

        concatAdapter.addAdapter(CommentsAdapter())

        val footerListener = object : FooterViewHolder.Listener {
            override fun onButtonClick() {
                commentsViewModel.loadMoreComments()
            }
        }
        val footerAdapter = FooterViewAdapter()
        footerAdapter.setHasStableIds(true)
        footerAdapter.setListener(footerListener)
        concatAdapter.addAdapter(footerAdapter)

        val placeholderAdapter = PlaceholderViewAdapter()
        placeholderAdapter.setHasStableIds(true)
        concatAdapter.addAdapter(placeholderAdapter)

        recyclerView.adapter = concatAdapter

        // Enough filler rows to cover the screen plus one, for example 2000 / 120 + 1 = 17, so the
        // list can scroll the comments anchor to the top before comments arrive. onCommentsChange
        // zeroes them again.
        if (shouldScrollToComments()) {
            val itemHeight = resources.getDimensionPixelSize(CardR.dimen.placeholder_item_height)
            placeholderAdapter.setCount(resources.displayMetrics.heightPixels / itemHeight + 1)
        }

        InsetsUtils.applyInsets(rootView)
        return rootView
    }

    /**
     * A finger lifted while the reply panel is open closes the panel and consumes the event; any
     * other touch passes through.
     */
    private fun onCoverTouchHandled(e: MotionEvent): Boolean {
        if (e.action == MotionEvent.ACTION_UP && replyFragment.isOpen()) {
            replyFragment.close()
            return true
        }
        return false
    }

    /**
     * Looked up through rootView on every access.
     */
    private val recyclerView: RecyclerView
        get() = rootView.findViewById<View>(R.id.recycler_view) as RecyclerView

    /**
     * Cancel and submit both report to the comments view model; the prompt and hint are
     * translated.
     */
    private fun showNameEditDialog(initialValue: String) {
        val activity = requireActivity()
        val b = TextInputDialog(activity)
        b.onCancel = { commentsViewModel.onCancelSignIn() }
        b.onSubmit = { name: String ->
            commentsViewModel.updateNameAndFinishSignIn(name)
        }
        val dialog = b.create(
            SessionStore.translate("Enter your name"),
            SessionStore.translate("Name"),
            initialValue,
            16
        )
        dialog.show()
    }

    /**
     * A new sign-in client is created for each attempt and set before signIn starts.
     */
    private fun startSignIn() {
        signInViewModel.setClient(SignInClients.getFactory().create(requireActivity()))
        signInViewModel.signIn(this)
    }

    /**
     * The fragment's arguments go into the result intent first, then the extras, so extras with
     * the same key replace them. The optional URI becomes the intent data, the result is set, and
     * the host activity finishes.
     */
    private fun finishWithResult(resultCode: Int, extras: Bundle?, data: Uri?) {
        logInfo(LOG_TAG, "finishWithCode: code=$resultCode")
        val host = requireActivity()
        val intent = Intent()
        val args = arguments
        if (args != null) intent.putExtras(args)
        intent.putExtras(extras)
        if (data != null) intent.data = data
        host.setResult(resultCode, intent)
        host.finish()
    }

    /**
     * Nothing starts unless the request has args, a map, and a Bundle built from that map. The
     * result returns under the request's own code.
     */
    private fun startLinkActivity(request: LinkRequest) {
        val args = request.args ?: return
        val map = args.map ?: return
        val extras = BundleUtils.fromMap(map) ?: return
        startActivityForResult(
            ActivityIntents.createIntent(requireContext(), Uri.parse(request.url), extras),
            request.requestCode
        )
    }

    companion object {
        private const val LOG_TAG = "LandscapeOrganizer::LandscapeCardFragment"
        /**
         * Request code for share intents started from startShare and onShareTaskFinished.
         */
        private const val RC_INTENT_SHARE = 11
        /**
         * The only request code that onActivityResult forwards to the view model.
         */
        private const val SUBSCRIPTIONS_LOGIN_REQUEST_CODE = 4
    }
}
