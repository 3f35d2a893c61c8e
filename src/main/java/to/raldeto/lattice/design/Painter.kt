/*
 * Renders a small icon for a named mode into a Compose DrawScope, using a fixed 120-by-120 unit
 * grid. Every helper converts grid coordinates through P and multiplies sizes by k, so each icon
 * is written only in grid units and scales with the scope. draw chooses the background and shapes
 * by matching mode against fixed strings, and the on flag adds or swaps the highlighted parts.
 */
package to.raldeto.lattice.design

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kotlin.math.cos
import kotlin.math.sin

// Draws a mode's icon on a 120x120 design grid, centred in the scope and scaled by k.
internal class Painter(
    val d: DrawScope,
    val k: Float,
    val mode: String,
    val measurer: TextMeasurer,
) {
    val dark = Color(0xFF202020); val grey = Color(0xFF808080)
    val accent = U.accent; val dim = Color(0xFF94A0B8)
    val white = Color(0xFFFFFFFF)
    /**
     * These offsets centre the 120k-pixel square in the scope. With a 300-pixel width and k = 2,
     * the grid starts at (300 - 240) / 2 = 30. A smaller scope gives a negative offset, so the
     * icon overflows evenly on both sides.
     */
    private val ox = (d.size.width - 120f * k) / 2f; private val oy = (d.size.height - 120f * k) / 2f
    val wave = listOf(0.0 to 0.0, 20.0 to 0.0, 23.0 to -6.0, 26.0 to 6.0, 29.0 to 0.0)
    /**
     * Maps a grid point to pixels. With ox = 30 and k = 2, grid x = 60 lands at 30 + 120 = 150,
     * the middle of a 300-pixel scope.
     */
    fun P(x: Double, y: Double) = Offset(ox + (x * k).toFloat(), oy + (y * k).toFloat())
    /**
     * Width and dash are scaled by k. A dash value gives equal on and off lengths of dash times k
     * pixels.
     */
    fun seg(x1: Double, y1: Double, x2: Double, y2: Double, c: Color, w: Double, round: Boolean = false, dash: Float? = null) {
        val a = P(x1, y1); val b = P(x2, y2)
        d.drawLine(c, a, b, (w * k).toFloat(), if (round) StrokeCap.Round else StrokeCap.Butt,
            dash?.let { PathEffect.dashPathEffect(floatArrayOf(it * k, it * k)) })
    }
    /**
     * Builds an open polyline through the points in order. The first point is read
     * unconditionally, so an empty list throws.
     */
    fun poly(pts: List<Pair<Double, Double>>) = Path().apply { val p = P(pts[0].first, pts[0].second); moveTo(p.x, p.y); pts.drop(1).forEach { val q = P(it.first, it.second); lineTo(q.x, q.y) } }
    /**
     * The path is already in pixel coordinates, so only the width is scaled here.
     */
    fun stroke(p: Path, c: Color, w: Double, cap: StrokeCap = StrokeCap.Butt) = d.drawPath(p, c, style = Stroke((w * k).toFloat(), cap = cap))
    fun fill(p: Path, c: Color) = d.drawPath(p, c); fun disk(x: Double, y: Double, r: Double, c: Color) = d.drawCircle(c, (r * k).toFloat(), P(x, y))
    fun ring(x: Double, y: Double, r: Double, c: Color, w: Double, dash: Float? = null) = d.drawCircle(c, (r * k).toFloat(), P(x, y), style = Stroke((w * k).toFloat(), pathEffect = dash?.let { PathEffect.dashPathEffect(floatArrayOf(it * k, it * k)) }))
    /**
     * The grid point is the top-left corner, not the centre. An r of 0 gives square corners.
     */
    fun rect(x: Double, y: Double, w: Double, h: Double, c: Color, r: Double = 0.0) = d.drawRoundRect(c, P(x, y), Size((w * k).toFloat(), (h * k).toFloat()), CornerRadius((r * k).toFloat()))
    /**
     * Placed like rect, but only the outline is drawn, lw grid units wide.
     */
    fun rectLine(x: Double, y: Double, w: Double, h: Double, c: Color, r: Double, lw: Double) = d.drawRoundRect(c, P(x, y), Size((w * k).toFloat(), (h * k).toFloat()), CornerRadius((r * k).toFloat()), style = Stroke((lw * k).toFloat()))
    /**
     * Draws a plus sign centred on grid x = 60 at height cy. Each arm reaches arm units from the
     * centre, so the defaults span 54 to 66 both ways.
     */
    fun cross(cy: Double = 50.0, arm: Double = 6.0, w: Double = 2.0) { seg(60 - arm, cy, 60 + arm, cy, white, w); seg(60.0, cy - arm, 60.0, cy + arm, white, w) }
    fun text(s: String, x: Double, y: Double, size: Double, mono: Boolean = false) {
        // Turns the wanted pixel height, size times k, into sp by undoing density and font scale.
        // For example, size 40, k 2, density 2 and font scale 1 give 40.sp, which renders at 80
        // pixels.
        val st = TextStyle(white, (size * k / d.density / d.fontScale).sp, FontWeight.Bold, fontFamily = if (mono) FontFamily.Monospace else FontFamily.Default)
        // Centres the measured layout on the grid point by shifting it back half its width and
        // height.
        val l = measurer.measure(s, st); val p = P(x, y); d.drawText(l, topLeft = Offset(p.x - l.size.width / 2f, p.y - l.size.height / 2f))
    }
    fun draw(on: Boolean) {
        // Fills the whole scope first, grey for bind, hold and blink and dark otherwise, so later
        // shapes draw over it.
        d.drawRect(if (mode == "bind" || mode == "hold" || mode == "blink") grey else dark)
        // Unmatched modes fall back to a centred cross. In osm, eight points sit every 45 degrees
        // on a radius-34 circle, and the four small dots surround pts[0] at (94, 60). In merge,
        // the 5-by-5 dot grid skips row 2, column 3; that spot, (72, 60), is the centre of the
        // outlined square at (67, 55). In trace, the eight digits fill two rows of four.
        when (mode) {
            "gap" -> { cross(50.0, 6.0, 2.0); stroke(poly(listOf(14.0 to 90.0, 44.0 to 90.0, 46.0 to 82.0, 48.0 to 98.0, 50.0 to 90.0, 54.0 to 90.0, 56.0 to 82.0, 58.0 to 98.0, 60.0 to 90.0, 106.0 to 90.0)), accent, 1.5) }
            "haptic-right", "haptic-left" -> { rectLine(44.0, 24.0, 32.0, 64.0, white, 7.0, 2.0); seg(56.0, 50.0, 64.0, 50.0, white, 1.5); seg(60.0, 46.0, 60.0, 54.0, white, 1.5); val left = mode == "haptic-left"; val x = if (left) 36.0 else 84.0; val mx = if (left) 28.0 else 92.0; if (on) { seg(x, 44.0, x, 68.0, accent, 2.5, true); seg(mx, 50.0, mx, 62.0, accent, 2.5, true) }; stroke(poly(listOf(14.0 to 104.0, 44.0 to 104.0, 47.0 to 98.0, 50.0 to 110.0, 53.0 to 104.0, 60.0 to 104.0, 63.0 to 98.0, 66.0 to 110.0, 69.0 to 104.0, 106.0 to 104.0)), dim, 1.5) }
            "blink" -> text(if (on) "7" else "K", 60.0, 60.0, 40.0)
            "beat" -> { cross(44.0, 6.0, 1.75); listOf(20.0, 38.0, 56.0, 100.0).forEach { seg(it, 90.0, it, 74.0, white, 2.0, true) }; if (on) seg(82.0, 90.0, 82.0, 70.0, accent, 2.5, true) }
            "pace" -> { cross(44.0, 6.0, 1.75); seg(22.0, 76.0, 50.0, 76.0, dim, 2.0); seg(22.0, 70.0, 22.0, 82.0, dim, 2.0); seg(50.0, 70.0, 50.0, 82.0, dim, 2.0); if (on) { seg(62.0, 92.0, 100.0, 92.0, accent, 2.0); seg(62.0, 86.0, 62.0, 98.0, accent, 2.0); seg(100.0, 86.0, 100.0, 98.0, accent, 2.0) } }
            "order" -> { cross(44.0, 6.0, 1.75); rect(24.0, 84.0, 28.0, 8.0, dim, 4.0); if (on) rect(64.0, 68.0, 28.0, 8.0, accent, 4.0) }
            "flicker" -> { cross(50.0, 6.0, 2.0); if (on) disk(60.0, 78.0, 5.0, white) }
            "sifi" -> { cross(50.0, 6.0, 2.0); if (on) disk(60.0, 78.0, 5.0, white); stroke(poly(listOf(14.0 to 104.0, 34.0 to 104.0, 37.0 to 98.0, 40.0 to 110.0, 43.0 to 104.0, 53.0 to 104.0, 56.0 to 98.0, 59.0 to 110.0, 62.0 to 104.0, 106.0 to 104.0)), accent, 1.5) }
            "srt" -> { ring(60.0, 60.0, 28.0, Color(0xFF364056), 1.0, 3f); if (on) disk(60.0, 60.0, 18.0, white) }
            "osm" -> { seg(56.0, 60.0, 64.0, 60.0, white, 1.5); seg(60.0, 56.0, 60.0, 64.0, white, 1.5); val pts = List(8) { i -> val a = Math.PI * i / 4; 60 + 34 * cos(a) to (60 + 34 * sin(a)) }; val dir = listOf(0.0, Math.PI / 2, Math.PI, -Math.PI / 2); if (on) pts.forEachIndexed { i, p -> val a = dir[i % 4]; val r = k * 7.0; val c = P(p.first, p.second); stroke(Path().apply { addArc(Rect((c.x - r).toFloat(), (c.y - r).toFloat(), (c.x + r).toFloat(), (c.y + r).toFloat()), Math.toDegrees(a + 0.45).toFloat(), Math.toDegrees(5.383185307179586).toFloat()) }, white, 2.0) }; listOf(-1 to -1, 1 to -1, -1 to 1, 1 to 1).forEach { (dx, dy) -> disk(pts[0].first + dx * 11, pts[0].second + dy * 11, 1.6, white) } }
            "enum" -> { cross(50.0, 6.0, 2.0); if (on) listOf(36 to 34, 84 to 40, 44 to 76, 78 to 82, 62 to 96).forEach { disk(it.first.toDouble(), it.second.toDouble(), 3.5, white) } }
            "bind" -> { cross(56.0, 6.0, 2.0); if (on) { disk(34.0, 34.0, 7.0, Color(0xFFFF2020)); fill(poly(listOf(84.0 to 26.0, 92.0 to 40.0, 76.0 to 40.0)), Color(0xFF2040FF)); rect(28.0, 76.0, 13.0, 13.0, Color(0xFFFFFF00)); fill(poly(listOf(84.0 to 74.0, 91.0 to 81.0, 84.0 to 88.0, 77.0 to 81.0)), Color(0xFF00AA40)) } }
            "hold" -> { cross(56.0, 6.0, 2.0); if (on) { rect(28.0, 28.0, 12.0, 12.0, Color(0xFFFF2020)); rect(78.0, 34.0, 12.0, 12.0, Color(0xFF2040FF)); rect(34.0, 78.0, 12.0, 12.0, Color(0xFFFFFF00)); rect(80.0, 80.0, 12.0, 12.0, Color.Black) } }
            "sync" -> { cross(50.0, 6.0, 2.0); listOf(24.0, 44.0, 64.0).forEach { seg(it, 92.0, it, 78.0, accent, 2.0, true) }; if (on) listOf(84.0, 104.0).forEach { seg(it, 92.0, it, 78.0, white, 2.0, true, 2f) } }
            "merge" -> { if (on) for (r in 0..4) for (c in 0..4) if (!(r == 2 && c == 3)) disk(36.0 + 12 * c, 36.0 + 12 * r, 2.2, white); rectLine(67.0, 55.0, 10.0, 10.0, accent, 2.0, 1.5) }
            "trace" -> { if (on) listOf("4","7","2","9","6","3","8","5").forEachIndexed { i, n -> text(n, listOf(33.0, 51.0, 69.0, 87.0)[i % 4], if (i < 4) 47.0 else 71.0, 14.0, true) }; seg(63.0, 82.0, 75.0, 82.0, accent, 2.5, true) }
            "inspect" -> { seg(56.0, 60.0, 64.0, 60.0, white, 1.5); seg(60.0, 56.0, 60.0, 64.0, white, 1.5); if (on) stroke(poly(listOf(46.0 to 82.0, 46.0 to 38.0, 74.0 to 38.0, 74.0 to 73.0)), white, 3.0, StrokeCap.Square) }
            else -> cross(60.0, 6.0, 2.0)
        }
    }
}
