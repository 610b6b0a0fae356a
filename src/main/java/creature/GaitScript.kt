/*
 * The actor goes a distance ahead in the named gait (walk, run, trot, canter...).
 */
package creature

class GaitScript(private val gait: String) : VisitScript("gait_$gait") {
    init {
        entering = false
    }

    fun setDistance(value: Float) {
        span = value
    }

    override fun onStart() {
        arenaActor.gaitName = gait
        sprint = gait != "walk"
        super.onStart()
    }
}
