package syvidex

import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import server.ugc.UgcServer
import yo.host.worker.SyviDexRequest
import yo.host.worker.SyviDexWorker
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.waitUntil

@RunWith(RobolectricTestRunner::class)
class SyviDexTest {
    private val server = UgcServer.start(0).also { System.setProperty("yo.ugcServer", "http://127.0.0.1:${it.address.port}/") }

    @After
    fun stop() {
        server.stop(0)
        System.clearProperty("yo.ugcServer")
    }

    @Test
    fun workerPostsTheReport() {
        waitUntil { YoModel.isLoaded }
        val context = RuntimeEnvironment.getApplication()
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        val request = SyviDexRequest().apply { setWeatherTypeId("snow"); setKeepMs(1800000L); setLatitude(55.75); setAccuracy(Float.NaN) }
        SyviDexWorker.start(context, request)
        val work = WorkManager.getInstance(context)
        val id = work.getWorkInfosForUniqueWork("syvidex").get().single().id
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(id)
        waitUntil { work.getWorkInfoById(id).get()!!.state.isFinished }
        assertEquals(WorkInfo.State.SUCCEEDED, work.getWorkInfoById(id).get()!!.state)
        assertEquals("snow", UgcServer.reports().last()["weatherTypeId"]!!.jsonPrimitive.content)
    }
}
