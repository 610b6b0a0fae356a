/*
 * Developer switches: whether the bitmap leak check after a window closes is skipped.
 */
package settings

import yo.core.options.boolPref

object DeveloperOptions {
    private val leakCheckSkipped by boolPref("dev_leakCheckSkipped", false)

    fun isLeakCheckSkipped(): Boolean = leakCheckSkipped
}
