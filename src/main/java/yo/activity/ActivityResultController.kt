/*
 * Starts activities for a result on behalf of the main fragment and hands each result to the
 * subscribers of events, as an ActivityResult (values[0]: RESULT_OK, values[1]: the data intent).
 * It registers with the fragment when created, so the fragment creates it with itself.
 */
package yo.activity

import android.app.Activity
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import gd.ActivityResult
import rs.core.event.Signal

class ActivityResultController(fragment: Fragment) {
    val events = Signal<ActivityResult>()
    private val launcher = fragment.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        events.dispatch(ActivityResult(arrayOf(it.resultCode == Activity.RESULT_OK, it.data)))
    }

    fun startResult(fragment: Fragment, intent: Intent) {
        launcher.launch(intent)
    }
}
