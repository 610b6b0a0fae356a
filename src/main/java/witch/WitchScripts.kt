/*
 * The witch and Baba Yaga fly across the sky (the witch on her broom, Yaga in her mortar).
 */
package witch

import creature.VisitScript

class WitchScript : VisitScript("witch", "fly") {
    init {
        sprint = true
        span = 1500f
    }
}

class BabaYagaScript : VisitScript("baba_yaga", "fly") {
    init {
        sprint = true
        span = 1500f
    }
}
