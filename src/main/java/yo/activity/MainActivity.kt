/*
 * The launcher activity: its content view holds main_content, into which the main fragment is
 * placed on first creation. isUiMode: the window handles back presses itself.
 */
package yo.activity

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import yo.app.R

class MainActivity : FragmentActivity() {
    var isUiMode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_activity)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.main_content, MainFragment()).commitNow()
        }
    }
}
