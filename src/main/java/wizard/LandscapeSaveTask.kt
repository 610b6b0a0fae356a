/*
 * Saves the selected landscape through the main screen's wizard; onFinished gets the Result with
 * the wizard's status.
 */
package wizard

import androidx.fragment.app.Fragment
import rs.core.event.Signal

class LandscapeSaveTask(val fragment: Fragment, private val wizard: WizardController) {
    val onFinished = Signal<Any>()

    fun start(mode: Int) {
        wizard.run(mode) { status -> onFinished.dispatch(Result(status)) }
    }

    class Result(val status: String)
}
