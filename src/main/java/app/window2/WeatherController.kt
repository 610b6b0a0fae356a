/*
 * A window's weather actions: updating the selected location's weather now (the current weather
 * and the forecast, downloaded from the weather server the options choose).
 */
package app.window2

open class WeatherController(val window: AppWindow) {
    open fun updateWeather() {
        val weather = window.model.location.weather
        weather.current.createDownloadTask(true, 300000L, false).start()
        weather.forecast.createDownloadTask(true, 300000L, false).start()
    }
}
