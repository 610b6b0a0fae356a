/*
 * Checks that the runtime's application is YoApplication, that launching MainActivity puts a
 * MainFragment with a created view into main_content, and that RsSystemContext's instance then
 * reports it is running on the main thread.
 */
package yo.app

import app.context.RsSystemContext
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import yo.activity.MainActivity
import yo.activity.MainFragment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun launcherActivityStartsThroughTheApplication() {
        assertTrue(RuntimeEnvironment.getApplication() is YoApplication)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.main_content)
        assertTrue(fragment is MainFragment)
        // The fragment's view exists only if the fragment went through view creation during setup.
        assertNotNull(fragment!!.view)
        assertTrue(RsSystemContext.requireInstance.isMainThread)
    }
}
