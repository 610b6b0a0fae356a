/*
 * Test script that clears queued commands and places the cat at x -200 on a tree spot. It then
 * hands control to a CatWander carrying a forced CatActivity.
 */
package cat.script

import activity.CatActivity
import arena.script.ActivityResult
import spot.Spot

class CatTestScript : CatScript("cat_test") {

    override fun onStart() {
        isEnabled = true
        processor.clearQueue()
        cat.resetAnimation()
        cat.spotKind = Spot.SpotKind.TREE
        cat.spotX = -200f
        idlePoseChangeInterval = 1
        val wander = CatWander()
        val catActivity = CatActivity()
        catActivity.setForced(true)
        wander.addScript(catActivity)
        addScript(wander)
    }

    override fun onFinish() {

    }

    override fun onIdle() {

    }

    /**
     * Passes on every activity request.
     */
    override fun acceptActivity(activityId: String): ActivityResult {
        return ActivityResult.PASS
    }
}
