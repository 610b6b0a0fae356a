/*
 * Shows a dialog where the user reports the current weather by picking a type from an icon grid
 * and choosing how long the report should be kept, then sends it to a background worker.
 * doCreateDialog sets each type's night flag from the sun's position and reads the saved report
 * and keep option into starting indices. It then hosts DialogContent in an AlertDialog. Tapping a
 * cell saves or clears WeatherReports.current at once. Send builds a SyviDexRequest with
 * location data, starts SyviDexWorker and dismisses the dialog. The interval picker writes
 * UserWeatherOptions.keepWeatherMs and reapplies the choice to the saved report.
 */
package syvidex

import analytics.Analytics
import android.app.AlertDialog
import android.app.Dialog
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Bundle
import android.view.WindowManager
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import astro.SunCalculator
import i18n.StringUtils as Localizer
import yo.core.location.LocationInfoCollection as LocationInfoCache
import yo.core.location.LocationManager
import report.WeatherReports
import res.ColorRes
import icons.IconRes
import time.TimeUtil
import ui.BaseDialogFragment
import weathertype.WeatherType
import yo.app.R
import yo.host.worker.SyviDexRequest
import yo.host.worker.SyviDexWorker
import yo.lib.mp.model.YoModel
import yo.lib.mp.model.options.UserWeatherOptions

class SyviDexDialog : BaseDialogFragment() {
    /**
     * Only sendWeatherReport sets this to true, after the worker has started; nothing in this
     * class resets it.
     */
    var reportSent: Boolean = false
    /**
     * Invoked from onDismiss after the fragment's own dismiss handling, so a listener can read
     * reportSent at that point.
     */
    var dismissListener: DialogInterface.OnDismissListener? = null

    /**
     * Used only by isBelowFreezing, which calls setTime before each query, so no time set earlier
     * carries over between calls.
     */
    private val weatherSettings = SunCalculator()

    /**
     * Grid order: selectedIndex and findCurrentTypeIndex refer to positions in this list, so
     * reordering it changes which cell a saved type id highlights. Only the thunderstorm entry
     * sets its icon explicitly.
     */
    private val weatherTypes: List<WeatherType> = listOf(
        WeatherType("rain"),
        WeatherType("overcast"),
        WeatherType("partlyCloudy"),
        WeatherType("clear"),
        WeatherType("thunderstorm").apply { setIconId(IconRes.thunderstorm) },
        WeatherType("snow"),
        WeatherType("snowAndRain")
    )

    /**
     * Parallel to keepWeatherOptionsMs: label i describes duration i. Both arrays are indexed with
     * the same interval index, so they must keep the same length.
     */
    private val intervalLabels = arrayOf(
        "15 ${Localizer.translate("m")}",
        "30 ${Localizer.translate("m")}",
        "1 ${Localizer.translate("h")}"
    )

    // 15 min, 30 min, 1 h
    private val keepWeatherOptionsMs = arrayOf(
        900000L,
        1800000L,
        3600000L,
    )

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        dismissListener?.onDismiss(dialog)
    }

    /**
     * Selection is Compose state seeded from the saved values, and -1 means no type is chosen.
     * Each selection change is persisted through applyIntervalIndices right away, independently of
     * Send.
     */
    @Composable
    private fun DialogContent(initialSelectedIndex: Int, initialIntervalIndex: Int) {
        var selectedIndex by remember { mutableIntStateOf(initialSelectedIndex) }
        var intervalIndex by remember { mutableIntStateOf(initialIntervalIndex) }

        val configuration = LocalConfiguration.current
        val isPortrait = configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        // In portrait the seven types wrap into four columns, giving rows of 4 and 3. In landscape
        // they fit in one row.
        val gridColumns = if (isPortrait) 4 else weatherTypes.size

        val dialogBackgroundColor = colorResource(R.color.dialog_background_color)
        val sectionBackgroundColor = colorResource(R.color.weather_type_section_background)

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(dialogBackgroundColor)
                .padding(vertical = 16.dp)
        ) {
            Text(
                text = Localizer.translate("Help YoWindow."),
                modifier = Modifier.padding(horizontal = 24.dp),
                fontSize = 22.sp,
            )

            Spacer(modifier = Modifier.height(8.dp))

            // The -1 check is required because weatherTypes[-1] would throw.
            val selectedType = if (selectedIndex != -1) weatherTypes[selectedIndex] else null

            // Once a type is picked, its title replaces the generic question and the text styling
            // switches too.
            val questionText = selectedType?.getTitle()
                ?: Localizer.translate("What is the weather outside?")

            Text(
                text = questionText,
                modifier = Modifier
                    .fillMaxWidth()
                    .background(sectionBackgroundColor)
                    .padding(horizontal = 24.dp, vertical = 12.dp),
                fontSize = 18.sp,
                fontWeight = if (selectedType != null) FontWeight.Bold else FontWeight.Normal,
                textAlign = if (selectedType != null) TextAlign.Center else TextAlign.Start,
            )

            LazyVerticalGrid(
                columns = GridCells.Fixed(gridColumns),
                modifier = Modifier
                    .fillMaxWidth()
                    .background(sectionBackgroundColor)
                    .padding(horizontal = 8.dp)
            ) {
                itemsIndexed(weatherTypes) { index, type ->
                    renderWeatherTypeItemWrapper(type, index == selectedIndex) {
                        // Tapping the selected type again withdraws the report
                        if (selectedIndex == index) {
                            // The stored report is cleared and the pending worker is cancelled
                            // immediately, without pressing Send.
                            selectedIndex = -1
                            WeatherReports.current.clear()
                            SyviDexWorker.cancel(requireContext())
                        } else {
                            // Selecting a type saves it together with the current interval at
                            // once. The request itself is only sent by Send.
                            selectedIndex = index
                            applyIntervalIndices(index, intervalIndex)
                        }
                    }
                }
            }

            Spacer(modifier = Modifier.height(16.dp))

            val isTypeSelected = selectedIndex != -1

            // Being enabled only when a type is selected keeps -1 from reaching sendWeatherReport,
            // where it would index weatherTypes out of range.
            Button(
                onClick = { confirmReport(selectedIndex, intervalIndex) },
                enabled = isTypeSelected,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp),
                shape = CircleShape,
                colors = ButtonDefaults.buttonColors(containerColor = colorResource(ColorRes.accent))
            ) {
                Text("Send")
            }

            Spacer(modifier = Modifier.height(8.dp))

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                        // The choice is always stored in UserWeatherOptions. It is also written
                        // into the saved report only when a type is selected; with no selection,
                        // only the global option changes.
                        showIntervalDialog(intervalIndex) { which ->
                            intervalIndex = which
                            UserWeatherOptions.keepWeatherMs = keepWeatherOptionsMs[which]
                            if (selectedIndex != -1) {
                                applyIntervalIndices(selectedIndex, which)
                            }
                        }
                    }
                    .padding(horizontal = 24.dp, vertical = 8.dp)
            ) {
                Text(
                    text = Localizer.translate("Keep the weather for"),
                    fontSize = 16.sp,
                )

                Text(
                    text = intervalLabels[intervalIndex],
                    fontSize = 14.sp,
                )
            }
        }
    }

    /**
     * Sending happens before dismiss(), so reportSent is already true when onDismiss forwards to
     * dismissListener.
     */
    private fun confirmReport(
        selectedIndex: Int,
        intervalIndex: Int,
    ) {
        sendWeatherReport(selectedIndex, intervalIndex)
        dismiss()
    }

    @Composable
    private fun renderWeatherTypeItemWrapper(
        type: WeatherType,
        isSelected: Boolean,
        onClick: () -> Unit,
    ) {
        // Modifier order matters: the shadow and background use the circle shape, clip comes
        // before clickable so the touch ripple stays inside the circle, and the inner padding sits
        // inside the clickable area.
        Column(
            modifier = Modifier
                .padding(4.dp)
                .shadow(4.dp, CircleShape)
                .fillMaxWidth()
                .background(if (isSelected) Color(0xFF01AB59) else Color.White, CircleShape)
                .clip(CircleShape)
                .clickable { onClick() }
                .padding(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Image(
                painter = painterResource(type.getIconId()),
                contentDescription = null,
                modifier = Modifier.size(38.dp),
                colorFilter = if (isSelected) ColorFilter.tint(Color.White) else null
            )
        }
    }

    /**
     * Writes the keep duration and type id into the shared WeatherReports.current and saves it.
     * selectedIndex must be a real index, so callers check for -1 first. For example, (0, 2)
     * stores 3600000 ms with the id of weatherTypes[0].
     */
    private fun applyIntervalIndices(
        selectedIndex: Int,
        which: Int,
    ) {
        val settings = WeatherReports.current
        settings.setKeepMs(keepWeatherOptionsMs[which])
        settings.setTypeId(weatherTypes[selectedIndex].getId())
        settings.save()
    }

    override fun doCreateDialog(bundle: Bundle?): Dialog {
        Analytics.logEvent("ugc_weather_dialog_open", null)
        // The night flag is computed once per dialog creation, before composition, and is not
        // updated while the dialog stays open.
        weatherTypes.forEach { it.setNight(isBelowFreezing()) }

        val selectedIndex = findCurrentTypeIndex()
        // A stored value that is not one of the three options gives indexOf -1, which is coerced
        // to 0 (the 15 minute entry). For example, 1800000 maps to index 1.
        val intervalIndex = keepWeatherOptionsMs.indexOf(UserWeatherOptions.keepWeatherMs).coerceAtLeast(0)

        val builder = androidx.appcompat.app.AlertDialog.Builder(requireContext())
        val composeView = ComposeView(requireContext()).apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setViewTreeLifecycleOwner(this@SyviDexDialog)
            setViewTreeViewModelStoreOwner(this@SyviDexDialog)
            setViewTreeSavedStateRegistryOwner(this@SyviDexDialog)
            setContent {
                MaterialTheme {
                    // The starting indices are captured here once; after that, DialogContent's
                    // remembered state holds all later changes.
                    DialogContent(selectedIndex, intervalIndex)
                }
            }
        }

        return builder
            .setView(composeView)
            .create()
            .apply {
                // Removes the default dimming of the activity behind the dialog. The safe call
                // covers a dialog with no window.
                window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            }
    }

    /**
     * Returns -1 both when no report is stored and when the stored typeId matches none of the
     * listed types.
     */
    private fun findCurrentTypeIndex(): Int {
        val settings = WeatherReports.current
        return if (!settings.isEmpty()) {
            weatherTypes.indexOfFirst { it.getId() == settings.typeId }.takeIf { it != -1 } ?: -1
        } else {
            -1
        }
    }

    private fun getLocationManager(): LocationManager {
        return YoModel.locationManager
    }

    /**
     * Returns true when the sun's elevation at the selected location is below 0 degrees at the
     * current time, which means the sun is below the horizon. That result is what sets each type's
     * night flag.
     */
    private fun isBelowFreezing(): Boolean {
        val location = LocationInfoCache.get(getLocationManager().selectedId)
        weatherSettings.setTime(TimeUtil.now())

        return weatherSettings.getSunPosition(location.getEarthPosition())
            .elevation < 0.0
    }

    /**
     * Requires selectedIndex to be a real index. In geo-location mode it sends the live fix,
     * including its accuracy. Otherwise it sends the selected location's coordinates and stored
     * altitude.
     */
    private fun sendWeatherReport(selectedIndex: Int, intervalIndex: Int) {
        Analytics.logEvent("ugc_weather_send", null)
        val request = SyviDexRequest()
        request.setWeatherTypeId(weatherTypes[selectedIndex].getId())
        request.setKeepMs(keepWeatherOptionsMs[intervalIndex])
        request.setTime(TimeUtil.now())

        if (getLocationManager().isGeoLocationMode()) {
            val fixed = getLocationManager().getGeoLocation()
            request.setLatitude(fixed.getLatitude())
            request.setLongitude(fixed.getLongitude())
            request.setAltitude(fixed.getAltitude())
            request.setAccuracy(fixed.getAccuracy())
        } else {
            val actual = LocationInfoCache.get(getLocationManager().selectedId)
            request.setLatitude(actual.getEarthPosition().getLatitude())
            request.setLongitude(actual.getEarthPosition().getLongitude())
            request.setAltitude(actual.getDetails().getAltitude())
            // The selected location is not a measured fix, so NaN is sent to mark its accuracy as
            // unknown.
            request.setAccuracy(Float.NaN)
        }

        // The report counter is incremented before the worker starts, whatever the worker's
        // outcome.
        UserWeatherOptions.reportCount = UserWeatherOptions.reportCount + 1
        SyviDexWorker.start(requireActivity(), request)

        reportSent = true
    }

    /**
     * Opens a single-choice list with previousIndex checked. Tapping a row applies it and closes
     * the list at once, with no confirm button.
     */
    private fun showIntervalDialog(previousIndex: Int, onChosen: (Int) -> Unit) {
        AlertDialog.Builder(requireActivity())
            .setSingleChoiceItems(
                intervalLabels as Array<CharSequence?>, previousIndex, DialogInterface.OnClickListener { dialog: DialogInterface?, which: Int ->
                    onIntervalChosen(onChosen, dialog, which)
                })
            .show()
    }

    private fun onIntervalChosen(
        onChosen: (Int) -> Unit,
        dialog: DialogInterface?,
        which: Int,
    ) {
        onChosen(which)
        // The non-null assertion relies on the click callback always passing the dialog that
        // raised it.
        dialog!!.dismiss()
    }
}
