/*
 * The start command's entry: launches the launcher activity under Robolectric (AppLauncher) and
 * exits with its result.
 */
package yo.app

import org.junit.internal.TextListener
import org.junit.runner.JUnitCore
import org.junit.runner.Request
import kotlin.system.exitProcess

object RunMain {
    @JvmStatic
    fun main(args: Array<String>) {
        val core = JUnitCore()
        core.addListener(TextListener(System.out))
        exitProcess(if (core.run(Request.aClass(AppLauncher::class.java)).wasSuccessful()) 0 else 1)
    }
}
