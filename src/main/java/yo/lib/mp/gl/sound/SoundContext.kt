/*
 * What a landscape's sound players share: the sound manager and a sound pool for short sounds,
 * the timer queue their delayed sounds wait on, the looping streams added to it, and the
 * conditions the players choose by (temperature, sun elevation, morning, rain, wind, season), read
 * from the landscape context by update(). Sounds are heard only while the context is enabled (the
 * user's setting) and not paused (the landscape's play state); dispose() releases the streams.
 */
package yo.lib.mp.gl.sound

import sound.SoundManager
import soundengine.SoundPool
import soundengine.SoundStream
import timer.TimerQueue
import yo.lib.mp.gl.landscape.context.LandscapeContext

class SoundContext(val soundManager: SoundManager?, val landscapeContext: LandscapeContext) {
    var timerQueue: TimerQueue? = null
    val pool = SoundPool(soundManager)
    private val sounds = ArrayList<SoundStream>()
    private var isEnabled = true
    private var isPaused = false
    var isStarted = false
        private set

    var temperature = Float.NaN
        private set
    var sunElevation = 0f
        private set
    var isMorning = false
        private set
    var isRain = false
        private set
    var windSpeed = 0f
        private set
    var seasonId = "summer"
        private set

    val isActive: Boolean
        get() = isEnabled && !isPaused

    fun getTimer(): TimerQueue = checkNotNull(timerQueue)

    fun update() {
        temperature = landscapeContext.getTemperature()
        sunElevation = landscapeContext.getModel().getSun().position.elevation.toFloat()
        isMorning = landscapeContext.getModel().moment.localTime < 12f
        isRain = landscapeContext.weather?.isRain() ?: false
        windSpeed = Math.abs(landscapeContext.getWindSpeed())
        seasonId = landscapeContext.getSeasonInfo().getSeasonId()
    }

    /** The context plays this stream from now on, paused with it and disposed with it. */
    fun addSound(stream: SoundStream) {
        sounds.add(stream)
        stream.setPaused(!isActive)
        stream.start()
    }

    fun start() {
        isStarted = true
        applyState()
    }

    fun setPaused(paused: Boolean) {
        isPaused = paused
        applyState()
    }

    fun setEnabled(enabled: Boolean) {
        isEnabled = enabled
        applyState()
    }

    private fun applyState() {
        pool.isMuted = !isActive
        for (stream in sounds) stream.setPaused(!isActive)
    }

    fun dispose() {
        for (stream in sounds) stream.dispose()
        sounds.clear()
        pool.isMuted = true
    }
}
