/*
 * A sky entry that names the cat holds it: NavigationTarget keeps the cat where it is, sitting,
 * for as long as the entry is shown.
 */
package cat.script

import app.script.Script
import landscape.LandscapePart
import walk.CatTarget

object CatGoTo {
    class NavigationTarget(cat: Cat, private val entry: LandscapePart) : CatTarget(cat.levelId) {
        override fun isConditionMet(): Boolean = entry.isAttached

        override fun createActivity(): Script = CatSitDown()
    }
}
