/*
 * Draws eight small icons on a Compose Canvas. GlyphIcon passes each Glyph to drawGlyph, which
 * lays out every shape on a 16×16 grid and multiplies by one scale factor so icons keep their
 * proportions. Outline glyphs share one rounded 1.5-unit stroke, and the rest are filled.
 */
package to.raldeto.lattice.screens

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.cos
import kotlin.math.sin

internal enum class Glyph {
    StarFill,
    Star,
    StarSlash,
    Clock,
    Sparkle,
    Play,
    FolderPlus,
    FolderMinus,
}

/** Draws a [Glyph] on a 16-unit grid scaled to the modifier's size. */
@Composable
internal fun GlyphIcon(glyph: Glyph, color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier) { drawGlyph(glyph, color) }
}

private fun DrawScope.drawGlyph(glyph: Glyph, color: Color) {
    // Scale from the shorter side, so the grid stays square and sits at the top-left: a 24×32
    // canvas gives s = 1.5, a 24 px grid and a 2.25 px stroke.
    val s = size.minDimension / 16f
    val stroke = Stroke(1.5f * s, cap = StrokeCap.Round, join = StrokeJoin.Round)
    fun p(x: Float, y: Float) = Offset(x * s, y * s)
    fun star(): Path = Path().apply {
        for (i in 0 until 10) {
            // The 10 points alternate outer radius 7 and inner radius 3, 36° apart; starting at
            // −90° puts the first tip straight up at (8, 1.5), and the lower tips reach y ≈ 14.2.
            val r = if (i % 2 == 0) 7f else 3f
            val a = Math.PI * i / 5 - Math.PI / 2
            val pt = p(8f + r * cos(a).toFloat(), 8.5f + r * sin(a).toFloat())
            if (i == 0) moveTo(pt.x, pt.y) else lineTo(pt.x, pt.y)
        }
        close()
    }
    // Folder outline whose top edge steps down from y 3 to y 4.5 between x 6 and x 7.5, forming a
    // tab.
    fun folder(): Path = Path().apply {
        moveTo(1.5f * s, 3f * s); lineTo(6f * s, 3f * s); lineTo(7.5f * s, 4.5f * s)
        lineTo(14.5f * s, 4.5f * s); lineTo(14.5f * s, 13f * s); lineTo(1.5f * s, 13f * s); close()
    }
    when (glyph) {
        Glyph.StarFill -> drawPath(star(), color)
        Glyph.Star -> drawPath(star(), color, style = stroke)
        Glyph.StarSlash -> {
            drawPath(star(), color, style = stroke)
            drawLine(color, p(2f, 2f), p(14f, 14f), stroke.width, StrokeCap.Round)
        }
        Glyph.Clock -> {
            // Circle of radius 6.5 around the centre; one hand rises to (8, 4.5), the other runs
            // to (10.5, 9.5).
            drawCircle(color, 6.5f * s, p(8f, 8f), style = stroke)
            drawLine(color, p(8f, 8f), p(8f, 4.5f), stroke.width, StrokeCap.Round)
            drawLine(color, p(8f, 8f), p(10.5f, 9.5f), stroke.width, StrokeCap.Round)
        }
        Glyph.Sparkle -> drawPath(
            Path().apply {
                // Four-point star with tips at 1 and 15 on each axis and inner corners at 6.5 and
                // 9.5.
                moveTo(8f * s, 1f * s); lineTo(9.5f * s, 6.5f * s); lineTo(15f * s, 8f * s); lineTo(9.5f * s, 9.5f * s)
                lineTo(8f * s, 15f * s); lineTo(6.5f * s, 9.5f * s); lineTo(1f * s, 8f * s); lineTo(6.5f * s, 6.5f * s); close()
            },
            color,
        )
        Glyph.Play -> drawPath(
            Path().apply { moveTo(4f * s, 2.5f * s); lineTo(13.5f * s, 8f * s); lineTo(4f * s, 13.5f * s); close() },
            color,
        )
        Glyph.FolderPlus, Glyph.FolderMinus -> {
            // Both glyphs share the outline and the horizontal bar at y 9; only FolderPlus adds
            // the vertical bar, crossing it at (8, 9).
            drawPath(folder(), color, style = stroke)
            drawLine(color, p(5.5f, 9f), p(10.5f, 9f), stroke.width, StrokeCap.Round)
            if (glyph == Glyph.FolderPlus) drawLine(color, p(8f, 6.5f), p(8f, 11.5f), stroke.width, StrokeCap.Round)
        }
    }
}
