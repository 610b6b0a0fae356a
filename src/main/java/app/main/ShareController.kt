/*
 * Runs the share flow for the weather window. It decides which share choices to offer, then runs
 * background tasks that render a screenshot, build a weather text and, when needed, request a
 * short dynamic link. The results go to the system share chooser through the fragment's activity
 * result controller. A request enters through shareLandscape, which either starts the screenshot
 * path directly or shows a chooser that routes to the screenshot, landscape-file or landscape-link
 * path. The sharing flag and the progress dialog are shared state: startSharing sets both and
 * onScreenshotFinished clears them, and a request that arrives in between is skipped.
 */
package app.main

import K7.Brand
import K7.Device
import O7.WeatherState
import R7.ShareTextFormatter
import W7.LocationRegistry
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.widget.Toast
import log.DebugLogger as ContextLogger
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.dynamiclinks.ShortDynamicLink
import f5.Counts
import gd.ActivityResult
import j5.DateNames
import i18n.StringUtils.translate
import i18n.StringUtils.format as translateFormat
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import p5.DeviceProfile
import time.ClockUtils
import r5.UnitFormatter
import rs.core.MpLogger
import rs.core.RsError
import rs.core.event.EventListener as EventCallback
import rs.core.logInfo
import rs.core.severe
import rs.core.task.BackgroundTask
import rs.core.task.CompositeTask
import rs.core.task.TaskEvent
import app.thread.AppInit
import ua.FileIntents
import yo.host.worker.WorkerExecutors
import yo.lib.mp.model.StoreUtil
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.landscape.LandscapeInfo
import yo.lib.mp.model.landscape.LandscapeInfoCollection
import yo.lib.mp.model.landscape.LandscapeServer
import yo.lib.mp.model.landscape.NativeLandscapeIds
import yo.lib.mp.window.ExportScreenshotFileTask
import yo.activity.MainFragment as ShareFragment

class ShareController(private val fragment: ShareFragment) {
  /**
   * Holds the one visible progress dialog; null means none is shown, which showProgressDialog
   * checks so it never stacks dialogs.
   */
  private var progressDialog: AlertDialog? = null
  /**
   * Set only by startScreenshotTask, so cancelling the progress dialog cancels the composite
   * screenshot task and nothing else.
   */
  private var progressTask: BackgroundTask? = null
  /**
   * True from startSharing until onScreenshotFinished; shareLandscape refuses new requests while
   * it is set.
   */
  private var sharing = false
  private var finished = false

  /**
   * Screenshot mode passed to the exporter, 2 is used for a square screenshot on wide devices in portrait
   */
  private var screenshotMode = 1
  /**
   * Both export paths, shareScreenshot and ExportLocationScreenshotTask, write to this same cache
   * path.
   */
  private val screenshotPath = "cache://yowindow_screenshot.jpg"

  /**
   * Handles the end of ExportLocationScreenshotTask. A cancelled task only closes the dialog and
   * clears the flag. Otherwise the same happens before the error check, so an error only shows a
   * toast. On success the message is the weather text, a newline and a download line whose URL is
   * the short link when the link subtask succeeded, or the store URL otherwise.
   */
  private val finishListener: BackgroundTask.EventListener = object : BackgroundTask.EventListener {
    override fun onFinish(event: TaskEvent) {
      val task = event.task as ExportLocationScreenshotTask
      if (task.isCancelled) {
        onScreenshotFinished(null)
        return
      }
      val error = task.error
      onScreenshotFinished(error)
      if (error != null) return
      // The text is set by WeatherTextTask before it finishes; if it is missing this throws
      // instead of sharing an empty message.
      val weatherText = task.textTask().text() ?: throw IllegalStateException("Required value was null.")
      val location = fragment.win.currentPlaces().current().info()
        ?: throw IllegalStateException("Required value was null.")
      val subject = translate("YoWindow Weather") + ": " + location.name
      var url = StoreUtil.getShortDownloadFreeUrl()
      val linkTask = task.linkTask()
      // linkTask is null when no link was requested, and a failed link keeps the store URL set
      // above.
      if (linkTask != null && linkTask.isSuccess) {
        url = linkTask.getUrl() ?: throw IllegalStateException("Required value was null.")
      }
      var message = weatherText
      message += "\n"
      message += translate("Download YoWindow Weather") + " " + url
      val screenshotTask = task.screenshotTask()
      // The screenshot subtask's url string becomes the Uri sent as EXTRA_STREAM.
      val path = screenshotTask.url ?: throw IllegalStateException("Required value was null.")
      val uri = Uri.parse(path)
      sendShareIntent(uri, subject, message)
    }
  }
  private val cancelListener = DialogInterface.OnCancelListener { dialog -> onProgressCancelled(dialog) }

  /**
   * The early return makes repeated calls harmless, since both startSharing and the file path call
   * this.
   */
  private fun showProgressDialog() {
    if (progressDialog != null) return
    val builder = AlertDialog.Builder(requireHostActivity())
    builder.setMessage(translate("Please wait...")).setCancelable(true).setTitle("YoWindow")
    // Because the dialog is cancelable, back press or tapping outside triggers cancelListener and
    // so cancels progressTask.
    builder.setOnCancelListener(cancelListener)
    val dialog = builder.create()
    dialog.show()
    progressDialog = dialog
  }

  /**
   * Shared end step for both screenshot paths: it always closes the dialog and releases the
   * sharing flag, whether the task succeeded or failed.
   */
  private fun onScreenshotFinished(error: RsError?) {
    dismissProgressDialog()
    sharing = false
    if (error != null) {
      Toast.makeText(fragment.activity, translate("Error"), Toast.LENGTH_SHORT).show()
    }
  }

  /**
   * Returns labels keyed by option id, and onShareOptionSelected matches these keys. Example: a
   * wide device in portrait showing a picture landscape gives square, screenshot and file. A
   * narrow device with a non-picture landscape gives only screenshot.
   */
  private fun buildShareOptions(): MutableMap<String, String> {
    // below order of map creation sets order of share options
    val options = LinkedHashMap<String, String>()
    val orientation = fragment.resources.configuration.orientation
    val deviceProfile = DeviceProfile.instance
    if (deviceProfile.isWide() && orientation == Configuration.ORIENTATION_PORTRAIT) {
      options.put("square", translate("Square"))
    }
    options.put("screenshot", translate("Screenshot"))
    val landscapeInfo = fragment.win.model().landscapeModel().landscapeSet().landscape.selected().mainInfo
    if ("picture" == landscapeInfo.manifest.type) {
      options.put("file", translate("Landscape file"))
    }
    return options
  }

  private fun requireHostActivity(): Activity {
    val result = fragment.requireActivity()
    return result
  }

  /**
   * Can be called from async callbacks
   */
  private fun dismissProgressDialog() {
    // Nulling after dismiss lets the next showProgressDialog build a fresh dialog.
    progressDialog?.dismiss()
    progressDialog = null
  }

  private fun onProgressCancelled(dialog: DialogInterface?) {
    progressTask?.cancel()
  }

  private fun startSharing() {
    sharing = true
    showProgressDialog()
  }

  /**
   * Orientation and landscape info are captured when the chooser opens and handed to the click
   * handler, so the chosen action uses the state at display time.
   */
  private fun showShareChooser(shareOptions: MutableMap<String, String>) {
    val orientation = fragment.resources.configuration.orientation
    val info = fragment.win.model().landscapeModel().landscapeSet().landscape.selected().mainInfo
    val landscapeId = info.id ?: throw IllegalStateException("Required value was null.")
    // Local or content-URL landscapes are exported as a file, and all others are shared as a link
    // to the server.
    val isLocal = LandscapeInfo.isLocal(landscapeId) || LandscapeInfo.isContentUrl(landscapeId)
    val builder = AlertDialog.Builder(fragment.activity)
    builder.setTitle(translate("Share"))
    // Keys and labels come from the same LinkedHashMap in the same order, so the clicked index
    // maps back to its key.
    val keys = shareOptions.keys.toTypedArray()
    val values = shareOptions.values.toTypedArray<CharSequence>()
    builder.setItems(values) { dialog, which -> onShareOptionSelected(keys, isLocal, info, orientation, dialog, which) }
    builder.show()
  }

  /**
   * screenshotMode must be set before startScreenshotTask, because ExportLocationScreenshotTask
   * reads it while it is being constructed. Square uses mode 2 only when the captured orientation
   * was portrait on a wide device; otherwise it falls back to 1.
   */
  private fun onShareOptionSelected(keys: Array<String>, isLocal: Boolean, info: LandscapeInfo, orientation: Int, dialog: DialogInterface, which: Int) {
    val key = keys[which]
    if ("file" == key) {
      if (isLocal) {
        // The file path shows the dialog without calling startSharing, so the sharing flag stays
        // false during this export.
        showProgressDialog()
        val task = createFileTask(info)
        task.onFinishSignal.addListener({ event -> onLandscapeSent(task, event) })
        task.start()
      } else {
        shareLandscapeLink(info)
      }
    } else if ("square" == key) {
      screenshotMode = 1
      if (DeviceProfile.instance.isWide() && orientation == Configuration.ORIENTATION_PORTRAIT) {
        screenshotMode = 2
      }
      startScreenshotTask()
    } else if ("screenshot" == key) {
      screenshotMode = 1
      startScreenshotTask()
    }
  }

  private fun onLandscapeSent(task: LandscapeExportTask, event: TaskEvent): Unit {
    dismissProgressDialog()
    // With no result intent there is nothing to share; the dialog is already closed by then.
    val intent = task.getResultIntent() ?: return
    shareLandscapeFile(intent)
  }

  /**
   * Wraps a JPEG ACTION_SEND, carrying subject, stream and text, in a chooser whose extra initial
   * intents list is empty.
   */
  private fun sendShareIntent(uri: Uri, subject: String, message: String) {
    val share = Intent(Intent.ACTION_SEND)
    val imageType = "image/jpeg"
    share.type = imageType
    share.putExtra(Intent.EXTRA_SUBJECT, subject)
    share.putExtra(Intent.EXTRA_STREAM, uri)
    share.putExtra(Intent.EXTRA_TEXT, message)
    val additionalIntents = ArrayList<Intent>()
    val intent = Intent.createChooser(share, translate("Share"))
    intent.putExtra(Intent.EXTRA_INITIAL_INTENTS, additionalIntents.toTypedArray())
    logInfo("openSharingScreenshotIntent(), before native-window open")
    fragment.onBeforeNativeWindowOpen()


    // Each call adds a subscriber. A result whose first value is true calls onShareResultOk.
    fragment.activityResultController.events.subscribe(object : EventCallback<ActivityResult> {
      override fun onEvent(value: ActivityResult) {
        if (value.values[0] as Boolean) fragment.onShareResultOk()
      }
    })
    fragment.activityResultController.startResult(fragment, intent)
  }

  /**
   * Paint callback handed to the exporter: it puts the swipe controller in screenshotMode,
   * prepares it, renders one frame, then sets the mode back to 0.
   */
  private fun paintScreenshotStage() {
    val win = fragment.win
    val host = win.host()
    val swipe = host.swipeController()
    swipe.setMode(screenshotMode)
    swipe.prepare()
    host.renderer().render()
    swipe.setMode(0)
  }

  /**
   * Must run on the UI thread. Only a non-remote picture landscape is accepted, and any other case
   * throws IllegalStateException before the chooser opens.
   */
  private fun shareLandscapeFile(intent: Intent) {
    AppInit.assertUiThread()
    val info = fragment.win.model().landscapeModel().landscapeSet().landscape.selected().mainInfo
    if (info.manifest.type != "picture") throw IllegalStateException("Not a picture")
    val id = info.id ?: throw IllegalStateException("Required value was null.")
    if (id.startsWith("http")) throw IllegalStateException("Do not share remote landscapes as a file anymore")

    fragment.activityResultController.events.subscribe(object : EventCallback<ActivityResult> {
      override fun onEvent(value: ActivityResult) {
        if (value.values[0] as Boolean) fragment.onShareResultOk()
      }
    })
    fragment.activityResultController.startResult(fragment, intent)
  }

  /**
   * Shares a server link instead of a file, sending the same text as plain and HTML extras. The
   * path is the base URL, the short id and then landscape.yla. Example: a manifest name of Hills
   * appends " | Hills" to the subject, and a null name leaves only the two translated parts.
   */
  private fun shareLandscapeLink(info: LandscapeInfo) {
    AppInit.assertUiThread()
    var subject = translate("YoWindow Weather") + " | " + translate("Landscape")
    val name = info.manifest.name
    if (name != null) {
      subject += " | $name"
    }
    val id = info.id ?: throw IllegalStateException("Required value was null.")
    val shortId = LandscapeServer.getShortId(id)
    val landscapePath = LandscapeServer.getLandscapeBaseUrl() + "/" + shortId + "/landscape.yla"
    var message = ""
    message += translate("YoWindow Weather app required to open the landscape.") + "\n"
    message += translate("Download YoWindow Weather") + " https://links.example/download" + "\n"
    message += translate("Landscape file") + " " + landscapePath + "\n" + "        \n"
    var htmlMessage = """
            ${translate("YoWindow Weather app required to open the landscape.")}
            <br/><a href="https://links.example/download">${translate("Download YoWindow Weather")}</a>
            <br/>
            <br/><a href="$landscapePath">${translate("Landscape file")}</a>
            """.trimIndent()
    val title = translate("Share")
    val intent = Intent()
    intent.action = Intent.ACTION_SEND
    intent.putExtra(Intent.EXTRA_SUBJECT, subject)
    intent.putExtra(Intent.EXTRA_TEXT, message)
    intent.putExtra(Intent.EXTRA_HTML_TEXT, htmlMessage)
    intent.type = "text/plain text/html"
    // NEW_TASK is added to whatever flags the fresh intent already has.
    intent.flags = intent.flags or Intent.FLAG_ACTIVITY_NEW_TASK
    fragment.activityResultController.events.subscribe(object : EventCallback<ActivityResult> {
      override fun onEvent(value: ActivityResult) {
        if (value.values[0] as Boolean) fragment.onShareResultOk()
      }
    })
    fragment.activityResultController.startResult(fragment, Intent.createChooser(intent, title))
  }

  /**
   * Public path that exports only a screenshot with the caller's subject and message; it skips the
   * weather text and the link. startSharing runs before task.start so the dialog and flag are in
   * place before the finish callback can run.
   */
  fun shareScreenshot(subject: String, message: String) {
    val task = fragment.win.exporter().createTask(screenshotPath, screenshotMode) { paintScreenshotStage() }
    task.setSilent(true)

    task.onFinishCallback = object: BackgroundTask.EventListener {
      override fun onFinish(event: TaskEvent) {
        val task = event.task as ExportScreenshotFileTask
        // As in finishListener, an error stops after the toast; a cancelled task returns.
        if (task.isCancelled) return
        val error = task.error
        onScreenshotFinished(error)
        if (error != null) return
        val url = task.url ?: throw IllegalStateException("Required value was null.")
        val uri = Uri.parse(url)
        sendShareIntent(uri, subject, message)
      }
    }

    startSharing()
    task.start()
  }

  fun setFinished(): Unit {
    finished = true
  }

  fun shareLandscape() {
    // The counter is incremented even when the request is skipped below.
    Counts.instance().increment()
    if (sharing) {
      severe("Share requested while sharing, skipped")
      return
    }
    val shareOptions = buildShareOptions()
    // A single option can only be screenshot, so the chooser is skipped.
    if (shareOptions.size == 1) {
      startScreenshotTask()
      return
    }
    showShareChooser(shareOptions)
  }

  /**
   * Uses the landscape resolved for the current location, not the one selected in the window. It
   * throws if that id has no entry in LandscapeInfoCollection.
   */
  fun startScreenshotTask() {
    startSharing()
    val locationModel = LocationRegistry.instance.context().location()
    val landscapeId = YoModel.landscapeManager.resolveLandscapeIdForLocationId(locationModel.locationId())

    val info = LandscapeInfoCollection.getOrNull(landscapeId) ?: throw IllegalStateException("Required value was null.")
    val task = ExportLocationScreenshotTask(info)
    task.onFinishCallback = finishListener
    task.start()
    progressTask = task
  }
  /**
   * Adapts a short-link request to BackgroundTask. The request is created in the constructor, but
   * its result is only listened for in doStart, with the listener bound to the host activity. A
   * failed request finishes with an error, and a successful one stores the short link's string
   * form.
   */
  inner class ShortLinkTask(private val info: LandscapeInfo): BackgroundTask() {
    private var url: String? = null
    private val linkTask: Task<ShortDynamicLink>
    private val id: String = info.id ?: throw IllegalStateException("Required value was null.")

    init {
      linkTask = createShortLink(id)
    }

    override fun doStart() {
      linkTask.addOnCompleteListener(requireHostActivity(), object : OnCompleteListener<ShortDynamicLink> {
        override fun onComplete(task: Task<ShortDynamicLink>) {
          // A result that arrives after cancellation is ignored, so the task neither errors nor
          // completes.
          if (isCancelled) return
          if (!task.isSuccessful) {
            errorFinish(RsError("error", translate("Error")))
            return
          }
          val shortLink = task.result?.shortLink
          val previewLink = if (MpLogger.rd) task.result?.previewLink else null
          setUrl(shortLink.toString())
          done()
        }
      })
    }

    fun getUrl(): String? {
      return url
    }

    fun setUrl(value: String?) {
      url = value
    }
  }

  /**
   * Groups the weather text, screenshot and optional link subtasks. The text and screenshot tasks
   * are built at construction and added in doInit; finishListener reads them back through the
   * getters.
   */
  private  inner class ExportLocationScreenshotTask(private val info: LandscapeInfo): CompositeTask() {
    private var linkTaskRef: ShortLinkTask? = null
    private val textTask: WeatherTextTask
    private val screenshotTask: ExportScreenshotFileTask

    fun linkTask(): ShortLinkTask? {
      return linkTaskRef
    }

    fun screenshotTask(): ExportScreenshotFileTask {
      return screenshotTask
    }

    fun textTask(): WeatherTextTask {
      return textTask
    }

    override fun doInit() {
      add(textTask)
      add(screenshotTask)
      // A link is requested only for remote or native ids and only on brands other than the one
      // excluded here.
      if (Device.brand != Brand.HUAWEI) {
        // no dynamic link on Huawei devices
        val id = info.id ?: throw IllegalStateException("Required value was null.")
        var needLink = LandscapeInfo.isRemote(id) || LandscapeInfo.isNative(id)
        if (needLink) {
          val linkTask = ShortLinkTask(info)
          add(linkTask, true)
          linkTaskRef = linkTask
        }
      }
    }

    /**
     * Waits for the window loader to be ready, builds the text, then completes through a callback
     * posted via Counts. Cancellation is checked both before building and before completing.
     */
    inner class WeatherTextTask: BackgroundTask() {
      private var text: String? = null

      override fun doStart() {
        val win = fragment.win
        win.loader().runWhenReady { this.runTextTask(this, win) }
      }

      private fun runTextTask(task: WeatherTextTask, win: MainWindow): Unit {
        if (task.isCancelled) return
        val weatherState = win.currentPlaces().weatherState()
        task.text = buildText(weatherState)
        Counts.instance().post { finishTextTask(task) }
      }

      private fun finishTextTask(task: WeatherTextTask): Unit {
        if (task.isCancelled) return
        task.done()
      }

      /**
       * Worked examples: the current day gives the location name alone, and today's forecast gives
       * "Today in Paris (forecast)". Another day gives "Weather forecast for May (Friday 14) in
       * Paris" when the timezone info says the end time is daytime. Otherwise it gives "Paris,
       * Friday 14".
       */
      private fun buildText(state: WeatherState): String {
        val day = state.day
        val location = state.location
        var result = location.displayName().text()
        if (!day.isCurrent) {
          if (day.isToday) {
            result = translateFormat("Today in {0} (forecast)", result)
          } else if (day.isTomorrow) {
            result = translateFormat("Tomorrow in {0} (forecast)", result)
          } else {
            val start = day.startTime
            val end = day.endTime
            val weekdayName = DateNames.weekdayNames().get(ClockUtils.dayKey(start))
            val hour = ClockUtils.dayOfMonth(start)
            val dayTitle: String = "$weekdayName $hour"
            val info = location.place.timezone.info()
            if (info != null && info.isDaytime(end)) {
              // Subtracting 1 turns monthOf's value into a zero-based index into monthNames.
              val month = DateNames.monthNames().get(ClockUtils.monthOf(start) - 1)
              val monthTitle: String = "$month ($dayTitle)"
              result = translateFormat("Weather forecast for {0} in {1}", monthTitle, result)
            } else {
              result += ", $dayTitle"
            }
          }
        }
        val service = state.service
        // If the weather service is not ready, only the place and day text is returned, with no
        // temperature line.
        if (!service.isReady) return result
        val temperature = service.temperature
        var temp = ""
        if (temperature.isValid()) {
          temp += UnitFormatter.format("temperature", temperature.value(), true)
        }
        // After trimIndent this appends a newline followed by the temperature, plus the formatted
        // detail when the forecast is humid. An invalid temperature leaves an empty value.
        result += """

                ${if (service.forecast.details.isHumid()) "$temp, ${ShareTextFormatter.format(service)}" else temp}
                """.trimIndent()
        return result
      }

      fun text(): String? {
        return text
      }
    }

    /**
     * The init block runs at construction, so the screenshot task captures whatever screenshotMode
     * holds when startScreenshotTask creates this object.
     */
    init {
      textTask = WeatherTextTask()

      screenshotTask = fragment.win.exporter().createTask(screenshotPath, screenshotMode) { paintScreenshotStage() }

      screenshotTask.setSilent(true)
    }
  }

  companion object {
    /**
     * Builds a file intent from a provider Uri for the landscape under the app's file provider
     * authority.
     */
    fun getLandscapeFileIntent(context: Context, landscapeInfo: LandscapeInfo): Intent {
      return FileIntents.toIntent(FileIntents.getUri(context, landscapeInfo, "yo.app.fileprovider"))
    }

    /**
     * Requests a short link and suspends until its completion listener, running on the worker
     * executor, signals the channel. It then returns the short link, or logs and returns null if
     * reading the result throws.
     */
    fun startShortLinkLoad(landscapeId: String): Deferred<Uri?> {
      return MainScope().async {
        var channel = Channel<Unit>(Channel.CONFLATED)
        val linkTask = createShortLink(landscapeId)
        linkTask.addOnCompleteListener(WorkerExecutors.executor(), OnCompleteListener { task -> channel.trySend(Unit) })
        channel.receive()
        try {
          return@async (linkTask.result as ShortDynamicLink).shortLink
        } catch (e: Exception) {
          ContextLogger.logError(e)
          return@async null
        }
      }
    }

    /**
     * Native ids are first turned into the server base URL plus their short id; any other id is
     * used as the long link unchanged. The link is requested with the SHORT suffix.
     */
    fun createShortLink(landscapeId: String): Task<ShortDynamicLink> {
      var id = landscapeId
      if (LandscapeInfo.isNative(landscapeId)) {
        val nativeId = NativeLandscapeIds.findShortId(id)
        id = LandscapeServer.getLandscapeBaseUrl() + "/" + nativeId
      }
      val longLink = Uri.parse(id)
      val linkTask: Task<ShortDynamicLink> = FirebaseDynamicLinks.getInstance().createDynamicLink()
        .setLink(longLink)
        .setDomainUriPrefix("https://links.example")
          .setAndroidParameters(DynamicLink.AndroidParameters.Builder()
            .setMinimumVersion(844)
            .build())
          .setIosParameters(DynamicLink.IosParameters.Builder("com.example.ios")
                .build())
          .buildShortDynamicLink(ShortDynamicLink.Suffix.SHORT)

      return linkTask
    }

    /**
     * Creates the landscape file export used by the file option when the landscape is local.
     */
    fun createFileTask(landscapeInfo: LandscapeInfo): LandscapeExportTask {
      return LandscapeExportTask(landscapeInfo)
    }
  }
}
