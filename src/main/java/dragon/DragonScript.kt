/*
 * The dragon (or Gorynych, by the actor's kind) flies in, breathes fire and flies off.
 */
package dragon

import creature.VisitScript

class DragonScript : VisitScript("dragon", "fire") {
    init {
        sprint = true
        span = 1500f
    }
}
