/*
 * The launcher activity: its content view holds main_content, into which the main fragment is
 * placed on first creation. isUiMode: the window handles back presses itself. It handles its
 * configuration changes itself and passes each on through configurationChanged.
 */
package yo.activity

import android.content.res.Configuration
import android.os.Bundle
import app.main.ConfigurationChangeEvent
import androidx.fragment.app.FragmentActivity
import rs.core.event.Signal
import yo.app.R

class MainActivity : FragmentActivity() {
    var isUiMode = false
    val configurationChanged = Signal<ConfigurationChangeEvent>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_activity)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.main_content, MainFragment()).commitNow()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        configurationChanged.dispatch(ConfigurationChangeEvent(newConfig))
    }
}
