/*
 * Whether the app may schedule exact alarms: always below API 31, from then on as the system's
 * alarm manager says (the user grants it on the system's exact-alarm screen).
 */
package permission

import android.app.AlarmManager
import android.content.Context
import android.os.Build

object ExactAlarmPermission {
    fun isGranted(context: Context): Boolean =
        Build.VERSION.SDK_INT < 31 || context.getSystemService(AlarmManager::class.java).canScheduleExactAlarms()
}
