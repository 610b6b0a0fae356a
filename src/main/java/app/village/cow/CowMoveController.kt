/*
 * Owns at most one CowHerdSession and cancels it when listeners are removed or stopScript is
 * called. startLevel replaces any running session, and the session's finish event clears the
 * reference. isGrazeTime and isHomeTime check the local hour against fixed ranges and compare the
 * stored per-trip date with today.
 */
package app.village.cow

import landscape.LandscapePart
import app.level.VillageArena
import app.level.VillageLandscape
import spot.Spot
import rs.core.MpLogger

class CowMoveController : LandscapePart() {
    private var activeScript: CowHerdSession? = null

    override fun doAttach() {
        getVillageLandscape().onTick.add(::tick)
    }

    override fun doDetach() {
        getVillageLandscape().onTick.remove(::tick)
        activeScript?.cancel()
        activeScript = null
    }

    private fun tick(timeMs: Long) {
    }

    fun stopScript() {
        activeScript?.cancel()
        activeScript = null
    }

    fun getVillageLandscape(): VillageArena = (getLandscape() as VillageLandscape).arena

    /**
     * True for an hour in 6..7 inclusive (6.5 qualifies) or when MpLogger.rd is set, and only if
     * last_go_graze_date is not today. The rd flag skips the hour check but not the date check.
     */
    fun isGrazeTime(): Boolean {
        val hour = getLandscapeContext().getModel().moment.localTime
        val day = getLandscapeContext().getModel().moment.getLocalDay()
        return (grazeTimeRange.contains(hour) || MpLogger.rd) && getLandscape().getStorage().getTimestamp("last_go_graze_date") != day
    }

    /**
     * Works like isGrazeTime with the range 17..18 and last_go_home_date, and has no rd override.
     */
    fun isHomeTime(): Boolean {
        val hour = getLandscapeContext().getModel().moment.localTime
        val day = getLandscapeContext().getModel().moment.getLocalDay()
        return homeTimeRange.contains(hour) && getLandscape().getStorage().getTimestamp("last_go_home_date") != day
    }

    /**
     * Cancels the old session first so two sessions never run at once. combined sets paused,
     * zoneId sets herd mode and levelId sets ground type.
     */
    fun startLevel(combined: Boolean, zoneId: Int, levelId: Spot.SpotKind) {
        activeScript?.cancel()
        val session = CowHerdSession(getVillageLandscape())
        session.setTicker(getVillageLandscape().ticker)
        session.paused2 = combined
        session.herdMode = zoneId
        session.groundType = levelId
        session.finishedEvent.add {
            activeScript = null
        }
        activeScript = session
        session.start()
    }

    companion object {
        private val grazeTimeRange = 6f..7f
        private val homeTimeRange = 17f..18f
    }
}
