/*
 * Drives the app's guide controller on a real MainActivity, checking which guide dialog or banner
 * each launch shows and what its buttons start. start waits up to 10 s for the main window to
 * preload, then takes that window's guide controller. launch asks for an immediate guide and
 * returns a dialog only if the shown-dialog count grew, so null means no guide dialog appeared.
 * Between launches, tests change conditions such as the alarm provider, the exact-alarm
 * permission, the TV qualifier, notifications and user origin. They read started activities from
 * the activity's shadow.
 */
package yo.activity.guide

import android.app.AlarmManager
import android.app.Dialog
import android.app.NotificationManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import app.guide.ExactAlarmGuide
import app.guide.PaymentIsBackRuGuide
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog
import yo.activity.MainActivity
import yo.activity.MainFragment
import yo.app.R
import yo.core.options.Options
import yo.host.ui.subscription.SubscriptionActivity
import yo.lib.mp.model.YoModel
import java.util.Locale
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class GuidesTest {
    /** The alarm clock's provider with one alarm set. */
    class OneAlarm : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor =
            MatrixCursor(arrayOf("_id")).apply { addRow(arrayOf(1L)) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    private lateinit var activityController: ActivityController<MainActivity>
    private lateinit var activity: MainActivity
    private lateinit var guides: AndroidGuideController

    @Before
    fun start() {
        activityController = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = activityController.get()
        // The window is reached through the fragment in main_content; the cast throws if another
        // fragment sits there.
        val win = (activity.supportFragmentManager.findFragmentById(R.id.main_content) as MainFragment).win
        // Polls for up to 10 s, running the main looper between short sleeps so that preload work
        // posted to it can finish; on timeout the loop ends without an error.
        val end = System.currentTimeMillis() + 10000
        while (!win.preloaded && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(10)
        }
        guides = win.guideController as AndroidGuideController
    }

    @After
    fun stop() {
        // The license manager is reached through the YoModel singleton, so the origin is set back
        // to US after each test, since the banner test switches it to Russia.
        YoModel.licenseManager.detectUserOrigin(Locale.US)
        activityController.pause().stop().destroy()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Launches at once as the window would, and returns the dialog it showed, if any. */
    private fun launch(): Dialog? {
        // Counting the shown dialogs before and after keeps a dialog from an earlier launch from
        // being returned.
        val before = ShadowDialog.getShownDialogs().size
        guides.launchGuide(GuideOptions(guides).apply { setImmediate(true) })
        idle()
        val shown = ShadowDialog.getShownDialogs()
        return if (shown.size > before) shown.last() else null
    }

    private fun click(dialog: Dialog, which: Int) {
        (dialog as AlertDialog).getButton(which).performClick()
        idle()
    }

    private fun setAlarms() {
        // Registers OneAlarm under the yo.app.alarms authority, so the app sees one alarm set.
        Robolectric.setupContentProvider(OneAlarm::class.java, "yo.app.alarms")
    }

    @Test
    fun alarmClockWarningShowsWhileAlarmsAreSetOpensNotificationSettingsAndWaitsADay() {
        assertNull(launch())
        setAlarms()
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val dialog = checkNotNull(launch())
        click(dialog, DialogInterface.BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        assertFalse(dialog.isShowing)
        assertNull(launch())
        // Moving lastShown back by 24 × 3600 × 1000 = 86 400 000 ms, one day, lets the warning
        // show again; the launch just before this returned null.
        Options.getAlarmClock().lastShown -= 24 * 3600 * 1000L
        assertNotNull(launch())
    }

    @Test
    fun screenSaverOfferShowsInTvModeOpensDaydreamSettingsAndIsMarkedShown() {
        assertNull(launch())
        // The +television qualifier puts the device in TV mode, and the next launch then shows the
        // screen saver offer.
        RuntimeEnvironment.setQualifiers("+television")
        val dialog = checkNotNull(launch())
        dialog.findViewById<Button>(R.id.button).performClick()
        assertEquals(Settings.ACTION_DREAM_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        // Three seconds of looper time pass before the dialog is dismissed, so work delayed by up
        // to that long runs first.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS)
        dialog.dismiss()
        idle()
        assertTrue(Options.isShown("setAsScreenSaver"))
        assertNull(launch())
    }

    @Test
    fun exactAlarmGuideShowsWithoutThePermissionOpensItsScreenAndStopsWithTheWindow() {
        setAlarms()
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        val dialog = checkNotNull(launch())
        assertTrue(guides.currentTask is ExactAlarmGuide)
        click(dialog, DialogInterface.BUTTON_POSITIVE)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, intent.action)
        // The permission request targets the app's own package URI.
        assertEquals("package:yo.app", intent.dataString)
        // Stopping the controller clears its current task; once the permission is granted, a
        // further launch no longer picks this guide.
        guides.stop()
        idle()
        assertNull(guides.currentTask)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        launch()
        assertFalse(guides.currentTask is ExactAlarmGuide)
    }

    @Test
    fun paymentIsBackReminderIsHeldBackForUnpaidUsersAndItsNextButtonOpensTheSubscriptionForAResult() {
        // For an unpaid user the reminder is held back and launch shows nothing, so the guide is
        // started directly with startTask.
        assertFalse(PaymentIsBackRuGuide.shouldShowPaymentBack())
        assertNull(launch())
        guides.startTask(PaymentIsBackRuGuide(guides))
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Showing the reminder sets its countdown to 7 and records a positive lastShown time.
        assertEquals(7, Options.paymentIsBackRu.countdown)
        assertTrue(Options.paymentIsBackRu.lastShown > 0)
        click(dialog, DialogInterface.BUTTON_POSITIVE)
        val started = shadowOf(activity).nextStartedActivityForResult
        // The positive button opens SubscriptionActivity for a result with request code 23.
        assertEquals(23, started.requestCode)
        assertEquals(SubscriptionActivity::class.java.name, started.intent.component?.className)
    }

    @Test
    fun subscriptionBannerShowsToUnpaidUsersInRussiaOpensTheSubscriptionAndOnceClosedStaysAway() {
        launch()
        // No banner appears before the origin is set to Russia.
        assertNull(activity.findViewById(R.id.banner_title))
        YoModel.licenseManager.detectUserOrigin(Locale("ru", "RU"))
        launch()
        activity.findViewById<Button>(R.id.banner_button).performClick()
        assertEquals(SubscriptionActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        // Closing the banner marks the offer seen and removes it; after the controller stops, a
        // new launch still shows no banner.
        activity.findViewById<android.view.View>(R.id.banner_close).performClick()
        assertTrue(Options.isRuSubscriptionOfferSeen())
        assertNull(activity.findViewById(R.id.banner_title))
        guides.stop()
        idle()
        launch()
        assertNull(activity.findViewById(R.id.banner_title))
    }

    @Test
    fun temperatureReminderShowsWithNotificationsOffOpensTheirSettingsAndSkipsTwoLaunches() {
        assertNull(launch())
        val notifications = activity.getSystemService(NotificationManager::class.java)
        // With notifications off, the next launch shows the reminder.
        shadowOf(notifications).setNotificationsEnabled(false)
        val dialog = checkNotNull(launch())
        click(dialog, DialogInterface.BUTTON_POSITIVE)
        val intent: Intent = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.action)
        // After the click, two launches show nothing and the third shows the reminder again.
        assertNull(launch())
        assertNull(launch())
        assertNotNull(launch())
    }
}
