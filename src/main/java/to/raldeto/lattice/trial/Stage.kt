/*
 * Replays prerecorded Android Pictures as the trial display. When a positive layout size arrives,
 * onSizeChanged turns the pixel size and density into a dp Geometry. It then records the
 * fixation-only and empty scenes, shows the fixation one, and fires onReady on the first such size
 * only. Callers then record their own scenes through makeScene, whose SceneCanvas draws in dp on a
 * density-scaled recording canvas. show and setCountdown only swap state and invalidate, and
 * onDraw replays the current Picture with countdown dots drawn on top in pixels.
 */
package to.raldeto.lattice.trial

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Picture
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View
import java.io.File
import java.io.FileOutputStream

/**
 * The trial surface. A custom View that replays prerecorded Pictures: scenes
 * are recorded once a layout size is known, and onDraw only replays the
 * current one.
 */
class Stage(
    context: Context,
    /** Background colour as a hex string. */
    val backgroundHex: String,
    /** Ink on the background: fixation cross. */
    val foregroundHex: String = "#ffffff",
) : View(context) {

    val background: Int = Color.parseColor(backgroundHex)
    val foreground: Int = Color.parseColor(foregroundHex)

    /**
     * All lengths are dp derived in onSizeChanged; for example 1080x2400 px at density 3 gives
     * width 360, height 800, cx 180, fixY 336, svh 8, minEdge 360, fieldTop 48, fieldBottom 576
     * and fixArm 9.
     */
    data class Geometry(
        val width: Double,    // dp
        val height: Double,
        val cx: Double,
        val fixY: Double,
        /** 1% of the view height (dp). */
        val svh: Double,
        /** min(width, height). */
        val minEdge: Double,
        val fieldTop: Double,
        val fieldBottom: Double,
        val density: Float,
    ) {
        /** Fixation-cross half-arm (dp). */
        val fixArm: Double get() = minEdge * 0.025
    }

    /**
     * Holds zeros until the first positive layout size, so scenes should be recorded only after
     * onReady.
     */
    var g: Geometry = Geometry(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1f)
        private set

    /** A recorded scene. */
    class Scene internal constructor(internal val picture: Picture)

    /** Drawing context handed to scene builders. All coordinates are dp. */
    class SceneCanvas internal constructor(val canvas: Canvas, val g: Geometry) {

        fun cross(color: Int) {
            // Width 2 is in dp because the recording canvas is scaled by density; each arm reaches
            // fixArm either side of (cx, fixY).
            val paint = strokePaint(color, 2.0)
            canvas.drawLine((g.cx - g.fixArm).toFloat(), g.fixY.toFloat(),
                (g.cx + g.fixArm).toFloat(), g.fixY.toFloat(), paint)
            canvas.drawLine(g.cx.toFloat(), (g.fixY - g.fixArm).toFloat(),
                g.cx.toFloat(), (g.fixY + g.fixArm).toFloat(), paint)
        }

        fun disk(x: Double, y: Double, r: Double, color: Int) =
            canvas.drawCircle(x.toFloat(), y.toFloat(), r.toFloat(), fillPaint(color))

        fun circle(x: Double, y: Double, r: Double, color: Int, lineWidth: Double) =
            canvas.drawCircle(x.toFloat(), y.toFloat(), r.toFloat(), strokePaint(color, lineWidth))

        fun rect(x: Double, y: Double, w: Double, h: Double, color: Int) =
            canvas.drawRect(x.toFloat(), y.toFloat(), (x + w).toFloat(), (y + h).toFloat(), fillPaint(color))

        /** A path in dp coordinates, filled. */
        fun fill(path: Path, color: Int) = canvas.drawPath(path, fillPaint(color))

        /** A path in dp coordinates, stroked. */
        fun stroke(path: Path, color: Int, width: Double, cap: Paint.Cap = Paint.Cap.BUTT) {
            val paint = strokePaint(color, width)
            paint.strokeCap = cap
            canvas.drawPath(path, paint)
        }

        /**
         * A bitmap's pixels mapped to a dp rect, nearest-neighbor (no
         * interpolation). [on] maps set bits, [off] the rest.
         */
        fun bitmap(
            cols: Int,
            rows: Int,
            x: Double,
            y: Double,
            w: Double,
            h: Double,
            on: Int = Color.WHITE,
            off: Int = Color.BLACK,
            bit: (Int) -> Boolean,
        ) {
            // Index it runs row-major (row * cols + col), the layout Bitmap.createBitmap reads
            // with a stride of cols, so bit(it) picks each pixel's colour.
            val pixels = IntArray(cols * rows) { if (bit(it)) on else off }
            val bmp = Bitmap.createBitmap(pixels, cols, rows, Bitmap.Config.ARGB_8888)
            // A null source rect takes the whole bitmap, and the NEAREST paint keeps each source
            // pixel a hard-edged block inside the dp rect.
            canvas.drawBitmap(
                bmp, null,
                RectF(x.toFloat(), y.toFloat(), (x + w).toFloat(), (y + h).toFloat()),
                NEAREST,
            )
        }
    }

    /** base: cross fixation only. blank: empty background. */
    lateinit var base: Scene
        private set
    lateinit var blank: Scene
        private set

    /**
     * Called from the first onSizeChanged with a positive size only; later resizes rerecord base
     * and blank without calling it again.
     */
    var onReady: (() -> Unit)? = null
    var built = false
        private set

    private var current: Scene? = null
    private val countdownPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#5a5a5a") }
    private var countdown = 0

    init {
        setBackgroundColor(background)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // A zero size cannot define dp geometry, so the previous geometry and scenes stay in
        // place.
        if (w <= 0 || h <= 0) return
        val d = resources.displayMetrics.density
        val gw = (w / d).toDouble()
        val gh = (h / d).toDouble()
        g = Geometry(
            width = gw,
            height = gh,
            cx = gw / 2.0,
            fixY = gh * 0.42,
            svh = gh / 100.0,
            minEdge = minOf(gw, gh),
            fieldTop = gh * 0.06,
            fieldBottom = gh * 0.72,
            density = d,
        )
        // Rerecorded on every size change to match the new geometry; scenes recorded earlier by
        // callers keep the geometry they were recorded with, and current is reset to base.
        base = makeScene(fixation = true) { }
        blank = makeScene(fixation = false) { }
        current = base
        if (!built) {
            built = true
            onReady?.invoke()
        }
    }

    /** Record a scene. [build] draws in dp coordinates. */
    fun makeScene(fixation: Boolean = false, build: SceneCanvas.(Geometry) -> Unit): Scene {
        val pic = Picture()
        // Recording bounds are the view's pixel size; scaling by density lets the cross and
        // builders work in dp.
        val rec = pic.beginRecording(width, height)
        rec.scale(g.density, g.density)
        val sc = SceneCanvas(rec, g)
        // The cross is drawn first, so anything build draws lands over it.
        if (fixation) sc.cross(foreground)
        build(sc, g)
        pic.endRecording()
        if (dumpScenes) dump(pic)
        return Scene(pic)
    }

    /** Show a scene. */
    fun show(scene: Scene) {
        // Reference comparison skips a redraw when the same Scene is shown again.
        if (current === scene) return
        current = scene
        invalidate()
    }

    fun setCountdown(remaining: Int) {
        if (countdown == remaining) return
        countdown = remaining
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // The background comes from init, so the Picture holds only scene ink; this canvas is in
        // pixels, so the countdown below multiplies dp values by density.
        current?.let { canvas.drawPicture(it.picture) }
        if (countdown > 0) {
            val density = g.density
            val span = 34f * density
            // Dot i sits at cx - 17 + 14i + 3 dp, 28 dp below fixY, radius 3 dp; a countdown of 3
            // puts dots at cx - 14, cx and cx + 14.
            for (i in 0 until countdown) {
                canvas.drawCircle(
                    g.cx.toFloat() * density - span / 2f + (i * 14 + 3) * density,
                    (g.fixY.toFloat() + 28f) * density,
                    3f * density,
                    countdownPaint,
                )
            }
        }
    }

    private fun dump(p: Picture) {
        // Recordings carry no background, so the dump paints it first to match what the view
        // shows.
        val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.drawColor(background)
        c.drawPicture(p)
        val dir = File(context.cacheDir, "scenes").apply { mkdirs() }
        // The counter lives in the companion, so numbering continues across Stage instances:
        // 0001.png, 0002.png and so on under cacheDir/scenes.
        val name = "%04d.png".format(++dumpCount)
        FileOutputStream(File(dir, name)).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        bmp.recycle()
    }

    companion object {
        var dumpScenes = false
        private var dumpCount = 0

        private val NEAREST = Paint().apply {
            isFilterBitmap = false
            isAntiAlias = false
            isDither = false
        }

        fun fillPaint(color: Int) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            style = Paint.Style.FILL
        }

        fun strokePaint(color: Int, width: Double) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            style = Paint.Style.STROKE
            strokeWidth = width.toFloat()
        }

        /**
         * Bold default typeface with hinting off; inkAscentRatio, advance and glyphPath all
         * measure through this paint.
         */
        private fun textPaint(sizePx: Double) = Paint(
            Paint.ANTI_ALIAS_FLAG or Paint.LINEAR_TEXT_FLAG or Paint.SUBPIXEL_TEXT_FLAG
        ).apply {
            typeface = bold
            textSize = sizePx.toFloat()
            hinting = Paint.HINTING_OFF
        }

        /**
         * Ascent of [ch]'s ink as a fraction of the text size, measured from
         * the glyph outline rather than FontMetrics. Null when the glyph has
         * no ink.
         */
        fun inkAscentRatio(ch: String): Double? {
            val p = Path()
            // At size 100 with the baseline at y = 0, ink above the baseline has negative y, so a
            // top of -72 gives a ratio of 0.72.
            textPaint(100.0).getTextPath(ch, 0, ch.length, 0f, 0f, p)
            if (p.isEmpty) return null
            val r = RectF()
            p.computeBounds(r, true)
            return -r.top / 100.0
        }

        /** The advance ignores ink: spaces are real width. */
        fun advance(s: String, sizePx: Double): Double = textPaint(sizePx).measureText(s).toDouble()

        /** [s] as a path, horizontally centred on [centerX] with its baseline at [baselineY]. */
        fun glyphPath(s: String, sizePx: Double, centerX: Double, baselineY: Double): Path {
            val paint = textPaint(sizePx)
            val width = paint.measureText(s)
            val path = Path()
            // Centring uses the advance, not the ink bounds, so side bearings or spaces can shift
            // the visible ink off centerX.
            paint.getTextPath(s, 0, s.length, (centerX - width / 2f).toFloat(), baselineY.toFloat(), path)
            return path
        }

        val bold: Typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }
}
