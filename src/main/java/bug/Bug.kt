/*
 * A bug crawls a short way across the ground and off.
 */
package bug

import creature.Critter
import creature.CritterFactory
import creature.VisitScript

typealias BugFactory = CritterFactory

class Bug(factory: BugFactory) : Critter(factory, "bug")

class BugScript : VisitScript("bug", "crawl") {
    init {
        span = 150f
    }
}
