/*
 * How the guide controller launches guides. autoStart: a guide is launched by launchGuide and at
 * each window start; immediate: at once rather than after the controller's short delay;
 * testMode: the guides are shown in turn, one per launch, whatever their own checks say.
 */
package yo.activity.guide

class GuideOptions(val controller: AndroidGuideController) {
    var testMode = false
    var autoStart = true
        private set
    var immediate = false
        private set

    fun setAutoStart(value: Boolean) {
        autoStart = value
    }

    fun setImmediate(value: Boolean) {
        immediate = value
    }
}
