/*
 * Draws a trial round's answer pads on a plain View and reports which pad a finger lands on. set
 * takes a PadLayout, and place turns it into pixel rects in placed; place runs again on every size
 * change. onDraw and onTouchEvent read only placed, so a layout set before the view has a size
 * gets real rects once onSizeChanged runs. The collector's onRegistered callback lights the
 * registered pad for a moment. The colour is looked up on a sibling Stage at each draw, so the
 * pads follow the stage's current foreground.
 */
package to.raldeto.lattice.trial

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children

/** One pad: the [value] it submits, its visible [label], an optional [subLabel] under it, the
 *  [title] read out for it, its label size in dp, and whether it is a [secondary] (dimmer) pad. */
data class PadSpec(
    val value: String,
    val label: String,
    val subLabel: String? = null,
    val title: String? = null,
    val fontSize: Double = 22.0,
    val secondary: Boolean = false,
)

/** A rect in stage dp coordinates. */
data class DpRect(val x: Double, val y: Double, val w: Double, val h: Double)

/**
 * The response surface over the stage: draws the round's [PadLayout] in the stage's foreground
 * [ink] and turns a touch-down on a pad into `collector.submit(value, atMs)`, stamped with the
 * touch's time on the collector's clock (the monotonic clock behind [TrialIO.nowMs]).
 */
class PadPanel(context: Context, private val collector: ResponseCollector) : View(context) {
    /**
     * Pixels per dp; every dp size below is multiplied by it.
     */
    private val d = resources.displayMetrics.density
    /**
     * None places nothing, so until set is called no pads are drawn and touches are not consumed.
     */
    private var layout: PadLayout = PadLayout.None
    /**
     * Pads in layout order, with their rects in view pixels. Phone reads this list to find the
     * pads. Where pads overlap, the one listed first takes the touch.
     */
    internal val placed = ArrayList<Pair<PadSpec, RectF>>()

    /** Text shown above the pads; each layout's own prompt replaces it on [set]. */
    var prompt: String? = null
        set(value) { field = value; invalidate() }

    /**
     * The three Paints are shared by every pad; colour and text size are set again before each
     * use.
     */
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * The outline is 1 dp wide.
     */
    private val edge = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = d }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; typeface = Stage.bold }

    /** The value of the pad whose press the collector registered last, lit for about 150 ms. */
    private var lit: String? = null

    init {
        // Registration, not the touch itself, lights the pad, so a press the collector does not
        // register shows no highlight.
        collector.onRegistered = { value ->
            lit = value
            invalidate()
            postDelayed({ lit = null; invalidate() }, 150)
        }
    }

    /**
     * Each layout brings its own prompt or clears it. The prompt setter invalidates, and place
     * then rebuilds the rects for the current size.
     */
    fun set(layout: PadLayout) {
        this.layout = layout
        prompt = when (layout) {
            is PadLayout.TapAnywhere -> layout.prompt
            is PadLayout.Targets -> layout.prompt
            else -> null
        }
        place()
    }

    /**
     * Rects are in pixels of the current size, so they are rebuilt whenever the view is resized.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        place()
    }

    /** Top of the pad area: 72% of the height, less 40 dp. */
    private fun padTop() = height * 0.72f - 40f * d

    /**
     * Rebuilds placed from scratch out of the layout and the current width and height; m is the 16
     * dp side margin.
     */
    private fun place() {
        placed.clear()
        val l = layout
        val m = 16f * d
        when (l) {
            is PadLayout.Row -> {
                // One row of equal pads, 96 dp tall, 12 dp apart, 32 dp above the bottom edge.
                val n = l.specs.size
                val gap = 12f * d
                // Pad width, e.g. 1080 px wide at density 2.625 with three pads: (1080 − 84 − 63)
                // / 3 = 311 px each.
                val w = (width - 2 * m - gap * (n - 1)) / n
                val bottom = height - 32f * d
                l.specs.forEachIndexed { i, s ->
                    val x = m + i * (w + gap)
                    placed.add(s to RectF(x, bottom - 96f * d, x + w, bottom))
                }
            }
            is PadLayout.Keypad -> {
                // [columns] pads a row; the rows share the keypad's height.
                val rows = (l.specs.size + l.columns - 1) / l.columns
                val gap = 6f * d
                val w = (width - 2 * m - gap * (l.columns - 1)) / l.columns
                // Rows round up, so 10 pads in 3 columns make 4 rows, with one pad in the last.
                // Each row gets an equal share of l.height dp, after the 6 dp gaps are taken out.
                val h = (l.height.toFloat() * d - gap * (rows - 1)) / rows
                // The keypad block ends 32 dp above the bottom edge, like the row layout.
                val top = height - 32f * d - l.height.toFloat() * d
                l.specs.forEachIndexed { i, s ->
                    val x = m + (i % l.columns) * (w + gap)
                    val y = top + (i / l.columns) * (h + gap)
                    placed.add(s to RectF(x, y, x + w, y + h))
                }
            }
            is PadLayout.Targets -> for ((s, r) in l.items) {
                // Target rects come in stage dp and are only scaled, with no margin or offset
                // added.
                placed.add(s to RectF((r.x * d).toFloat(), (r.y * d).toFloat(),
                    ((r.x + r.w) * d).toFloat(), ((r.y + r.h) * d).toFloat()))
            }
            is PadLayout.TapAnywhere -> placed.add(PadSpec("tap", "", title = l.prompt) to RectF(0f, 0f, width.toFloat(), height.toFloat()))
            // None leaves placed empty. TapAnywhere covers the whole view with one unlabelled pad
            // valued "tap", so any touch submits it and only its prompt is drawn.
            PadLayout.None -> {}
        }
        // Titles become the view's accessibility text, joined with commas; with no titles it is
        // null, not an empty string.
        contentDescription = placed.mapNotNull { it.first.title }.joinToString().ifEmpty { null }
        invalidate()
    }

    /** The round's ink: the foreground of the stage beside this panel. */
    private fun ink(): Int =
        (parent as? ViewGroup)?.children?.firstNotNullOfOrNull { it as? Stage }?.foreground ?: Color.WHITE

    override fun onDraw(canvas: Canvas) {
        // Every colour is the ink's RGB with its own alpha: fill 18 (10 when secondary), edge 31,
        // flash 64, label 230 or 150, prompt 200.
        val ink = ink()
        val r = Color.red(ink); val g = Color.green(ink); val b = Color.blue(ink)
        for ((s, rect) in placed) {
            // Tap-anywhere and target layouts draw no pad shapes, only the flash and any labels.
            if (layout !is PadLayout.TapAnywhere && layout !is PadLayout.Targets) {
                fill.color = Color.argb(if (s.secondary) 10 else 18, r, g, b)
                edge.color = Color.argb(31, r, g, b)
                canvas.drawRoundRect(rect, 6f * d, 6f * d, fill)
                canvas.drawRoundRect(rect, 6f * d, 6f * d, edge)
            }
            if (s.value == lit) {
                fill.color = Color.argb(64, r, g, b)
                canvas.drawRoundRect(rect, 6f * d, 6f * d, fill)
            }
            // An unlabelled pad stops here, so the tap-anywhere pad shows nothing but its flash.
            if (s.label.isEmpty()) continue
            text.color = Color.argb(if (s.secondary) 150 else 230, r, g, b)
            text.textSize = s.fontSize.toFloat() * d
            val sub = s.subLabel
            // With a sub-label, the main label moves up 7 dp to leave room beneath it.
            val cy = if (sub == null) rect.centerY() else rect.centerY() - 7f * d
            // Subtracting half of ascent + descent centres the glyphs on cy, instead of putting
            // the baseline there.
            canvas.drawText(s.label, rect.centerX(), cy - (text.ascent() + text.descent()) / 2f, text)
            if (sub != null) {
                text.textSize = 12f * d
                text.color = Color.argb(150, r, g, b)
                // The sub-label's baseline sits half the main font size plus 14 dp below cy.
                canvas.drawText(sub, rect.centerX(), cy + s.fontSize.toFloat() * d * 0.5f + 14f * d, text)
            }
        }
        val p = prompt ?: return
        text.color = Color.argb(200, r, g, b)
        text.textSize = 15f * d
        val top = placed.minOfOrNull { if (layout is PadLayout.TapAnywhere) height.toFloat() - 32f * d else it.second.top }
        // Target layouts, or no pads, put the prompt at padTop plus 20 dp: at 2000 px tall and
        // density 2.625 that is 1440 − 105 + 52.5 = 1387.5 px. Other layouts put it 12 dp above
        // the top pad.
        val y = if (layout is PadLayout.Targets || top == null) padTop() + 20f * d else top - 12f * d
        canvas.drawText(p, width / 2f, y, text)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(e: MotionEvent): Boolean {
        // With no pads the touch is not consumed, so it can reach views beneath.
        if (placed.isEmpty()) return false
        val a = e.actionMasked
        // Only a first or an extra finger going down submits, so moves and lifts never do. Once
        // pads exist, every event is consumed.
        if (a == MotionEvent.ACTION_DOWN || a == MotionEvent.ACTION_POINTER_DOWN) {
            // actionIndex picks the finger that just went down, not always the first.
            val i = e.actionIndex
            // Event times share the monotonic clock of System.nanoTime (and of vsync stamps).
            val atMs = e.eventTime.toDouble()
            // The first pad in placed that contains the point wins; a touch outside every pad
            // submits nothing.
            placed.firstOrNull { it.second.contains(e.getX(i), e.getY(i)) }?.let { collector.submit(it.first.value, atMs) }
        }
        return true
    }
}
