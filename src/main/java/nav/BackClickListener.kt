/*
 * A toolbar's back arrow: a click goes back in the activity, as the system back does.
 */
package nav

import android.view.View
import androidx.activity.ComponentActivity

class BackClickListener(private val activity: ComponentActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        activity.onBackPressedDispatcher.onBackPressed()
    }
}
