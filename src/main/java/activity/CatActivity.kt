/*
 * An activity the cat is put through: forced, it chills (sits, lounges or sunbathes) at once;
 * otherwise it ends at once.
 */
package activity

import cat.script.CatChill
import cat.script.CatScript

class CatActivity : CatScript("CatActivity") {
    private var forced = false

    fun setForced(value: Boolean) {
        forced = value
    }

    override fun onStart() {
        if (forced) launch(CatChill())
    }
}
