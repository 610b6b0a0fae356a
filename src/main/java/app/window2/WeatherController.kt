/*
 * A window's weather actions: updating the selected location's weather now.
 */
package app.window2

open class WeatherController(val window: AppWindow) {
    open fun updateWeather() {
    }
}
