/*
 * The alarm list screen, opened from the main screen's alarm button and the overflow menu. No
 * alarms are kept in this build, so it says so.
 */
package yo.host.ui.alarm

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import i18n.StringUtils

class AlarmListActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply { text = StringUtils.translate("No alarms") })
    }

    companion object {
        fun start(activity: Activity) {
            activity.startActivity(Intent(activity, AlarmListActivity::class.java))
        }
    }
}
