package to.raldeto.lattice.design

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * A frame's registration corners: four L-shaped brackets, each stroked as its
 * own path. They are drawn over the content and sit [inset] outside the
 * frame's edges, with arms [size] long.
 */
fun Modifier.registrationCorners(
    color: Color = U.cyan,
    size: Dp = 14.dp,
    inset: Dp = 4.dp,
    thickness: Dp = 1.5.dp,
): Modifier = this.drawWithContent {
    // Drawn after the content so the brackets sit on top of it.
    drawContent()
    val len = size.toPx()
    val off = inset.toPx()
    val stroke = Stroke(width = thickness.toPx())
    // Corners sit inset outside each edge: a 100 px wide frame with a 4 px inset has them at x =
    // -4 and 104.
    val w = this.size.width + off
    val h = this.size.height + off
    // The dx and dy signs point both arms inward from each corner.
    tick(color, stroke, len, -off, -off, +1f, +1f)
    tick(color, stroke, len, w, -off, -1f, +1f)
    tick(color, stroke, len, -off, h, +1f, -1f)
    tick(color, stroke, len, w, h, -1f, -1f)
}

private fun ContentDrawScope.tick(
    color: Color,
    stroke: Stroke,
    len: Float,
    x: Float,
    y: Float,
    dx: Float,
    dy: Float,
) {
    val p = Path().apply {
        moveTo(x, y + dy * len)
        lineTo(x, y)
        lineTo(x + dx * len, y)
    }
    drawPath(p, color, style = stroke)
}
