/*
 * What a landscape's actors and parts read of their surroundings: the walking graph, the app
 * services and resource loader, the sun and local time of the landscape's model, the weather
 * (temperature, wind, precipitation), the season, the sound manager and the egg hunt. Changes are
 * announced on onChange as an event whose data is a LandscapeContextDelta. A window's landscapes
 * also share through it the stage renderer, the window's location (whose weather, season and
 * local time the context follows) and the UI atlas; the navigation button's state; the live
 * options; the index of landscapes in the build; and whether the last user-launched load succeeded.
 */
package yo.lib.mp.gl.landscape.context

import app.window2.WindowModel
import appcontext.MainContext
import appcontext.ResourceLoader
import culture.CultureController
import landscape.LandscapeView2
import landscape.NavGraph
import navigation.Navigation
import o9.LandscapeLoaderFactory
import rs.lib.mp.pixi.UiAtlasTask
import yo.lib.gl.GlRenderer
import rs.core.event.Event
import rs.core.event.Signal
import services.ContextService
import sound.SoundManager
import wind.WindModel
import yo.lib.mp.model.landscape.eggHunt.EggHuntModel
import rs.core.thread.ThreadManager
import yo.lib.mp.model.weather.LocationWeather
import yo.lib.mp.model.weather.WeatherRecord

class LandscapeContext(
    val navGraph: NavGraph,
    val resourceLoader: ResourceLoader,
    val contextService: ContextService = ContextService(),
    val mainContext: MainContext = MainContext(),
) {
    class SunPosition {
        /** Degrees above the horizon. */
        var elevation = 45.0
    }

    class Sun {
        val position = SunPosition()

        /** Below the horizon. */
        fun isDown(): Boolean = position.elevation < 0.0
    }

    /** The local time of day, in hours (0..24). */
    class Moment {
        val onChange = Signal<Any?>()
        var localTime = 12f
            internal set

        /** 0 night (before 6), 1 morning, 2 day (from 12), 3 evening (from 18). */
        val dayPart: Int
            get() = (localTime / 6f).toInt().coerceIn(0, 3)

        /** Live: the moment follows the real clock; it stops being live once its time is set. */
        private var live = true

        fun isLive(): Boolean = live

        fun getLocalHour(): Float = localTime

        /** The moment as a time (ms): today at its local hour. */
        fun getTimeMs(): Long = time.ClockUtils.timeAtLocalHour(localTime)

        fun copy(): Moment = Moment().also {
            it.localTime = localTime
            it.live = live
        }

        internal fun setLive(value: Boolean) {
            live = value
        }

        /** The night is the cold part of the day. */
        val isCold: Boolean
            get() = dayPart == 0

        /** Today as the local time of its start (ms). */
        fun getLocalDay(): Long = time.ClockUtils.dayStart(time.ClockUtils.localNow())

        /** Whether today is [day] of the week (0 Sunday .. 6 Saturday). */
        fun isDayOfWeek(day: Int): Boolean = time.ClockUtils.dayKey(time.ClockUtils.localNow()) == day
    }

    class Model {
        private val sun = Sun()
        val moment = Moment()
        fun getSun(): Sun = sun

        /** "winter", "spring", "summer" or "autumn"; the landscape sets it from the location. */
        var season = "summer"
        fun getSeasonId(): String = season
    }

    class SeasonInfo {
        private var seasonId = "summer"
        fun getSeasonId(): String = seasonId
        internal fun setSeasonId(value: String) {
            seasonId = value
        }
    }

    /** Smoke intensity of the current conditions; NaN when the weather is unknown. */
    class Conditions {
        val current = Current()

        class Current {
            internal var intensity = Float.NaN
            fun getValue(): Float = intensity
        }
    }

    private val model = Model()
    val onChange = Signal<Event>()

    /** How the landscape is shown, set by its host (4: the village's test mode). */
    var mode = 0
    var soundManager: SoundManager? = null
    val windModel = WindModel()
    private val seasonInfo = SeasonInfo()
    private val conditions = Conditions()
    private var eggHuntModel = EggHuntModel()
    private var landscape: LandscapeView2? = null
    var weather: WeatherRecord? = null
        private set

    /** The culture the village is dressed for. */
    val culture = CultureController()

    /** Told the name of a village human the user tapped (null for another actor). */
    var onHumanTap: (String?) -> Unit = {}

    /** Told when a village human has opened a gift. */
    var onGiftOpened: () -> Unit = {}

    fun getModel(): Model = model

    /** Asset groups (an actor's skeleton and atlas, by name) asked for before they are shown. */
    val requestedAssets = LinkedHashSet<String>()

    fun preload(name: String) {
        requestedAssets.add(name)
    }

    fun getLandscape(): LandscapeView2 = checkNotNull(landscape)

    internal fun setLandscape(value: LandscapeView2) {
        landscape = value
    }

    fun getEggHuntModel(): EggHuntModel = eggHuntModel

    fun getSeasonInfo(): SeasonInfo = seasonInfo

    fun getConditions(): Conditions = conditions

    fun getWindSpeed(): Float = windModel.speed

    /** Temperature in degrees C; NaN while no weather is known. */
    fun getTemperature(): Float = weather?.temperature ?: Float.NaN

    /** While the landscape's weather is not known yet: pastimes that hang on the weather wait. */
    fun isDisabled(): Boolean = weather == null

    /** Smoke rises higher in calm air: radius 40 at no wind, 10 from 10 m/s; NaN without weather. */
    fun getSmokeRadius(): Float = if (weather == null) Float.NaN else 40f - 3f * Math.min(10f, Math.abs(windModel.speed))

    /**
     * Fills ct (r, g, b multipliers) with the light at a distance in metres: the sun's height sets the
     * brightness, and far layers fade towards the sky (haze); snow stays brighter than ground.
     */
    fun computeColorTransform(ct: FloatArray, distance: Float, kind: String) {
        val elevation = model.getSun().position.elevation.toFloat()
        val light = (0.2f + 0.8f * ((elevation + 6f) / 36f).coerceIn(0f, 1f)) * (if (kind == "snow") 1f else 0.9f)
        val haze = (distance / 10_000f).coerceIn(0f, 0.5f)
        for (i in 0 until 3) ct[i] = light + (1f - light) * haze
    }

    /** Sets the current weather and announces it as a weather change. */
    fun setWeather(record: WeatherRecord?) {
        weather = record
        windModel.speed = record?.windSpeed ?: 0f
        conditions.current.intensity = record?.let { if (it.isRain() || it.isSnow()) 5f else 10f } ?: Float.NaN
        onChange.dispatch(Event("change", LandscapeContextDelta(weather = LandscapeContextDelta.WeatherDelta(true))))
    }

    /** Sets the local hour; a new day part is announced as a day change. */
    fun setLocalTime(hour: Float) {
        val part = model.moment.dayPart
        model.moment.localTime = hour
        model.moment.setLive(false)
        model.moment.onChange.dispatch(null)
        val dayPartChanged = part != model.moment.dayPart
        onChange.dispatch(Event("change", LandscapeContextDelta(day = dayPartChanged, momentDelta = LandscapeContextDelta.MomentDelta(dayPartChanged))))
    }

    /** Sets the sun's elevation (degrees) and announces it as a light change. */
    fun setSunElevation(elevation: Double) {
        model.getSun().position.elevation = elevation
        onChange.dispatch(Event("change", LandscapeContextDelta(lightChanged = true)))
    }

    fun setSeason(seasonId: String) {
        seasonInfo.setSeasonId(seasonId)
        model.season = seasonId
        onChange.dispatch(Event("change", LandscapeContextDelta(all = true)))
    }

    /**
     * A window's context: its landscapes' walking graphs come with their content. It follows the
     * window's location: that location's current weather, and its season and local time.
     */
    constructor(renderer: GlRenderer?, location: WindowModel.Location, soundManager: SoundManager) :
        this(NavGraph(Navigation(), 0), ResourceLoader("landscape")) {
        this.renderer = renderer
        this.location = location
        this.soundManager = soundManager
        location.onChange.add { followLocation() }
        renderer?.ticker?.onTick?.add { updateClock() }
        followLocation()
    }

    /** The location weather followed: a download of its current weather ends on a worker, taken on the main thread. */
    private var followed: LocationWeather? = null
    private val onDownload: (Any?) -> Unit = { ThreadManager.getMainThread().post { followLocation() } }
    private var clockMinute = -1L

    /** Takes the current weather of the window's location (hooking its downloads once it changes), then its clock. */
    private fun followLocation() {
        val locationWeather = location?.takeIf { it.info != null }?.weather ?: return
        if (followed !== locationWeather) {
            followed?.current?.onChange?.remove(onDownload)
            locationWeather.current.onChange.add(onDownload)
            followed = locationWeather
            clockMinute = -1L
        }
        if (weather !== locationWeather.current.record) setWeather(locationWeather.current.record)
        updateClock()
    }

    /** Each new minute of the location's clock (its time zone) sets the sun, the local time, and the season when it turns. */
    private fun updateClock() {
        val locationWeather = followed ?: return
        val now = time.ClockUtils.now()
        val localNow = now + locationWeather.location.timeZoneOffsetMinutes * 60_000L
        if (localNow / 60_000L == clockMinute) return
        clockMinute = localNow / 60_000L
        val season = locationWeather.season(now)
        if (season != seasonInfo.getSeasonId()) setSeason(season)
        setSunElevation(locationWeather.sunElevation(now))
        setLocalTime(Math.floorMod(localNow, 86_400_000L) / 3_600_000f)
    }

    var renderer: GlRenderer? = null
        private set
    var location: WindowModel.Location? = null
        private set
    val navButton = NavButton()
    val liveOptions = LiveOptions()
    var locationAllowed = true
    val landscapeIndex = LandscapeIndex()
    var loadSucceeded = false
    var uiAtlasTask: UiAtlasTask? = null
        private set

    fun setUiAtlas(task: UiAtlasTask) {
        uiAtlasTask = task
    }

    fun setEggHuntModel(model: EggHuntModel) {
        eggHuntModel = model
    }

    class NavButton {
        var isEnabled = false
    }

    /** Live-view options, as flags by number; all on until turned off. */
    class LiveOptions {
        val options = Flags()
    }

    class Flags {
        private val off = HashSet<Int>()

        fun isEnabled(flag: Int): Boolean = flag !in off

        fun setEnabled(flag: Int, enabled: Boolean) {
            if (enabled) off.remove(flag) else off.add(flag)
        }
    }

    /** The landscapes whose openers are in the build. */
    class LandscapeIndex {
        fun findLandscape(id: String): String? = id.takeIf { it in LandscapeLoaderFactory.openers }
    }
}
