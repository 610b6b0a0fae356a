/*
 * Reads what an intent that opens the main screen asks for: a weather update (the widget's and
 * notification's refresh action).
 */
package yo.activity

import android.content.Intent

object IntentParser {
    const val ACTION_UPDATE_WEATHER = "yo.app.action.UPDATE_WEATHER"

    fun isWeatherUpdateIntent(intent: Intent): Boolean = intent.action == ACTION_UPDATE_WEATHER
}
