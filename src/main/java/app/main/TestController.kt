/*
 * Debug helpers driven from MainFragment. They show the sign-in dialog, start the guide in test
 * mode, and open a store page, landscape links or windows through the fragment's controllers and
 * its AppWindow.
 */
package app.main

import yo.activity.guide.AndroidGuideController
import yo.activity.guide.GuideOptions
import app.main.MainWindow as AppWindow
import commento.web.CommentoWebClient
import rs.core.MpLogger
import rs.core.log
import yo.activity.MainFragment
import server.ServerDomains

class TestController(private val fragment: MainFragment) {
    private val viewModel: CommentoWebClient by lazy { createViewModel() }
    private val activityHost: AppWindow
        get() = fragment.win
    private var testSeed = 3143256

    fun reset() {
    }

    private fun onTestStart() {
    }

    private fun onTestEnd() {
    }

    /**
     * Only when MpLogger.rd is set: the start hook is queued on the main-thread queue, the dialog
     * is shown, and then the end hook is queued. The finished message is logged either way.
     */
    fun runSignInTest() {
        if (MpLogger.rd) {
            activityHost.mainThreadQueue().post { onTestStart() }
            showSignInDialog()
            activityHost.mainThreadQueue().post { onTestEnd() }
        }
        log("TestController", "test: finished!")
    }

    private fun showSignInDialog() {
        val dialog = SignInDialogFragment()
        dialog.show(fragment.parentFragmentManager, "sign_in_dialog")
    }

    fun checkDebugMode() {
        if (!MpLogger.rd) return
    }

    fun enableGuideMode() {
        val controller = activityHost.guideController as AndroidGuideController
        val options = GuideOptions(controller)
        options.testMode = true
        options.setAutoStart(true)
        options.setImmediate(true)
        controller.launchGuide(options)
    }

    fun openAppStore() {
        StoreLauncher.open(fragment.landscapeCardController, "com.yowindow.ocean", source = null)
    }

    fun openLandscapeLink() {
        val url = "http://landscape.${ServerDomains.domain()}" +
                "/l/634#commento-db1dd97f031ec47e51d863af21e2088dac75a7fa3ddedf03adb0da351f54d923"
        fragment.landscapeCardController.openUrl(url)
    }

    fun openScrollToLandscape() {
        val url = "http://landscape.${ServerDomains.domain()}/l/2866"
        val bundle = HashMap<String?, Any?>()
        bundle["extra_scroll_to_landscape"] = url
        bundle["extra_scroll_to_middle"] = true
        // The fragment is notified before the window opens. The two extras carry the URL to scroll
        // to and a flag for scrolling to the middle.
        fragment.onBeforeNativeWindowOpen()
        activityHost.openWindow(url, bundle)
    }

    private fun createViewModel(): CommentoWebClient = CommentoWebClient()
}
