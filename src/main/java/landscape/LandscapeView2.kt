/*
 * An opened landscape: its context (set by the opener) and main view, whose root part holds the landscape's parts,
 * and its play state. init() runs the landscape's doInit (which builds its parts) and attaches the
 * root part; setPlay passes play and pause on to onPlayChanged and the parts; tick hears the
 * window's frames while it plays; dispose() disposes the parts, then doDispose.
 */
package landscape

import arena.script.Landscape
import settings.ViewMode

open class LandscapeView2(private val name: String = "landscape") : Landscape() {
    private var mainView = view
    private var viewMode = ViewMode.DEFAULT
    var isPlay = false
        private set
    var isInitialised = false
        private set

    fun getName(): String = name

    fun getMainView(): LandscapeView = mainView

    fun setMainView(value: LandscapeView) {
        mainView = value
    }

    fun setViewMode(value: ViewMode) {
        viewMode = value
    }

    /** Builds the landscape in the context the opener has set. */
    fun init() {
        context.setLandscape(this)
        doInit()
        mainView.rootPart.attach(this)
        isInitialised = true
    }

    fun setPlay(value: Boolean) {
        if (isPlay == value) return
        isPlay = value
        mainView.rootPart.play(value)
        if (isInitialised) onPlayChanged(value)
    }

    /** A frame of the window's renderer while the landscape plays: [delta] ms of its time pass. */
    open fun tick(delta: Long) {
    }

    fun dispose() {
        mainView.rootPart.dispose()
        doDispose()
    }

    protected open fun doInit() {
    }

    protected open fun doDispose() {
    }

    protected open fun onPlayChanged(value: Boolean) {
    }
}
