/*
 * What the landscape shows of the world: the weather of its context. The weather view gives the
 * current precipitation of the context's weather record and tells its listeners (onChange, no
 * argument) whenever the context announces a weather change.
 */
package landscape

import rs.core.event.SimpleSignal
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta

class LandscapeModel(private val view: LandscapeView) {
    /** Made on first use, once the landscape has its context. */
    val weather by lazy { WeatherView() }

    inner class WeatherView {
        val onChange = SimpleSignal()

        val current: Current
            get() = Current(view.getContext().weather?.precipitation ?: "no")

        init {
            view.getContext().onChange.add { e ->
                if ((e.data as? LandscapeContextDelta)?.weather != null) onChange.dispatch()
            }
        }
    }

    class Current(mode: String) {
        val precipitation = Precipitation(mode)
    }

    class Precipitation(val mode: String) {
        fun isRain() = mode == "rain"
    }
}
