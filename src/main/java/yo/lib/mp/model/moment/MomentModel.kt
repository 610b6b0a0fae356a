/*
 * The moment a window shows: the time (live, or set to a fixed time and date) and the weather at
 * that moment. apply() announces a change on onChange.
 */
package yo.lib.mp.model.moment

import rs.core.event.DeltaEvent
import rs.core.event.Signal
import yo.lib.mp.model.weather.WeatherRecord

class MomentModel {
    val onChange = Signal<DeltaEvent>()
    val moment = Moment()
    val weather = MomentWeather()

    fun apply() {
        onChange.dispatch(DeltaEvent("change", moment))
    }

    inner class Moment {
        /** Set time of day and date in ms; 0 = live. */
        var time = 0L
            private set
        var date = 0L
            private set

        val isLive: Boolean
            get() = time == 0L && date == 0L

        fun setTime(value: Long) {
            time = value
        }

        fun setDate(value: Long) {
            date = value
        }

        fun goLive() {
            time = 0L
            date = 0L
        }

        fun apply() = this@MomentModel.apply()
    }

    class MomentWeather {
        val current = Current()

        fun setCurrent(record: WeatherRecord?) {
            current.clouds.value = record?.clouds
        }
    }

    class Current {
        val clouds = Value()
    }

    class Value {
        var value: String? = null
    }
}
