/*
 * Draws a landscape's cover as a bitmap of the set size and reports it on onBitmap (from the main
 * thread, after load returns). The project has no landscape art, so the cover is the placeholder
 * picture scaled to the size.
 */
package cover

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import carditem.LandscapeItem
import rs.core.event.Signal
import rs.lib.mp.pixi.Size
import yo.app.R

class LandscapeCoverView(private val context: Context) {
    val onBitmap = Signal<Bitmap?>()
    private var size = Size(1f, 1f)
    private var disposed = false
    private val handler = Handler(Looper.getMainLooper())

    fun setSize(size: Size) {
        this.size = size
    }

    fun load(item: LandscapeItem) {
        val drawable = ContextCompat.getDrawable(context, R.drawable.landscape_cover_placeholder)
        val bitmap = Bitmap.createBitmap(size.width.toInt().coerceAtLeast(1), size.height.toInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        if (drawable != null) {
            drawable.setBounds(0, 0, bitmap.width, bitmap.height)
            drawable.draw(Canvas(bitmap))
        }
        handler.post { if (!disposed) onBitmap.dispatch(bitmap) }
    }

    fun dispose() {
        disposed = true
        onBitmap.removeAll()
    }
}
