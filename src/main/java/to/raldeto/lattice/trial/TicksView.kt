/*
 * Draws a centred row of rounded ticks on a translucent pill, one per step, with the first done
 * ticks in orange; set stores the counts and onDraw lays the row out from the current width.
 */
package to.raldeto.lattice.trial

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

/** Progress track: one tick per step, orange for those done. */
internal class TicksView(context: Context, private val dark: Boolean) : View(context) {
    private val d = resources.displayMetrics.density
    private var done = 0
    private var total = 0
    private val on = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#ff5a1f") }
    private val off = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = if (dark) Color.argb(46, 255, 255, 255) else Color.argb(46, 0, 0, 0)
    }
    private val pill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = if (dark) Color.argb(18, 255, 255, 255) else Color.argb(18, 0, 0, 0)
    }
    private val edge = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = if (dark) Color.argb(26, 255, 255, 255) else Color.argb(26, 0, 0, 0)
        style = Paint.Style.STROKE
        strokeWidth = d
    }
    private val r = RectF()

    fun set(done: Int, total: Int) {
        this.done = done
        this.total = total
        invalidate()
    }

    override fun onDraw(c: Canvas) {
        if (total <= 0) return
        val gap = 6f * d
        val avail = width - 68f * d * 2f
        // Each tick gets an equal share of the width left after 68 dp side margins and 6 dp gaps,
        // clamped to 4..14 dp; at density 1, width 360 and 10 steps, (224 - 54) / 10 = 17 clamps
        // to 14, so the row spans 194 from x0 = 83.
        val seg = maxOf(4f * d, minOf(14f * d, (avail - gap * (total - 1)) / total))
        val widthUsed = seg * total + gap * (total - 1)
        val x0 = (width - widthUsed) / 2f
        val cy = height / 2f
        r.set(x0 - 12f * d, cy - 9f * d, x0 + widthUsed + 12f * d, cy + 9f * d)
        c.drawRoundRect(r, 4f * d, 4f * d, pill)
        c.drawRoundRect(r, 4f * d, 4f * d, edge)
        for (i in 0 until total) {
            val x = x0 + i * (seg + gap)
            r.set(x, cy - 2f * d, x + seg, cy + 2f * d)
            // Ticks with index below done are orange, so a done at or above total colours every
            // tick.
            c.drawRoundRect(r, 2f * d, 2f * d, if (i < done) on else off)
        }
    }
}
