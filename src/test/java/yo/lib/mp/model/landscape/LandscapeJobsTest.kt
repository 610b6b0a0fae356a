/*
 * Runs two Robolectric tests of landscape jobs on the shared YoModel. In the first, a
 * new-landscape-id task whose subclass supplies its own id and name must leave an entry with that
 * manifest name in LandscapeInfoCollection. In the second, marking the random landscape as seen
 * must enqueue one unique WorkManager job named random_landscape_download.
 */
package yo.lib.mp.model.landscape

import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.waitUntil

@RunWith(RobolectricTestRunner::class)
class LandscapeJobsTest {
    @Test
    fun newLandscapeIdIsRegisteredWithItsManifestName() {
        waitUntil { YoModel.isLoaded }
        val task = object : AcquireNewLandscapeIdTask() {
            override fun doStart() {
                // The id and name are set after the base start and before done, so they are in
                // place when the task finishes.
                super.doStart()
                id = "file:///landscapes/new-1"
                landscapeName = "My meadow"
                done()
            }
        }
        // doStart overwrites a name set before start, so the manifest must carry "My meadow" and
        // not this value.
        task.landscapeName = "ignored until start"
        task.start()
        // The wait checks both the task and the collection, because the assertion needs the entry
        // itself.
        waitUntil { task.isFinished && LandscapeInfoCollection.getOrNull("file:///landscapes/new-1") != null }
        val info = LandscapeInfoCollection.getOrNull("file:///landscapes/new-1")!!
        assertEquals("My meadow", info.manifest.name)
    }

    @Test
    fun seeingTheRandomLandscapeSchedulesItsNextDownload() {
        val context = RuntimeEnvironment.getApplication()
        // The URL serves only as the landscape's id here; the test checks the scheduling, not a
        // download.
        YoModel.landscapeManager.randomController.switchTo("http://127.0.0.1:9/l/1")
        YoModel.landscapeManager.randomController.seeCurrent()
        val infos = WorkManager.getInstance(context).getWorkInfosForUniqueWork("random_landscape_download").get()
        // There is exactly one entry under the unique name, and it is still ENQUEUED.
        assertEquals(1, infos.size)
        assertEquals(WorkInfo.State.ENQUEUED, infos[0].state)
    }
}
