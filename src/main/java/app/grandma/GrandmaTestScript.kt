/*
 * A repeating priority-1 script whose start completes it immediately.
 */
package app.grandma

import scripts.SimpleScript

class GrandmaTestScript() : SimpleScript("grandma_test") {

    init {
        setPriority(1)
        setRepeat(true)
    }


    override fun doStart() {
        complete()
    }

    companion object
}
