/*
 * Draws small line-art icons for each ModeId and wraps them in two composable containers: a square
 * tile and a selectable chip. drawModeGlyph holds the geometry, a DrawScope extension that picks
 * shapes per mode from a 16-unit grid and scales them to the canvas width. ModeGlyph hosts that
 * drawing in a Canvas, and UModeTile and UModeChip size and tint it. The private seg helper packs
 * coordinate lists into the arrays that the local lines function consumes.
 */
package to.raldeto.lattice.design

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.DrawStyle
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import to.raldeto.lattice.engine.ModeId

@Composable
fun ModeGlyph(mode: ModeId, color: Color, modifier: Modifier = Modifier) {
  Canvas(modifier) { drawModeGlyph(mode, color) }
}

// Glyphs are laid out on a 16x16 grid scaled to the canvas width.
fun DrawScope.drawModeGlyph(mode: ModeId, color: Color) {
  // One grid unit in pixels. A 24px-wide canvas gives s = 1.5 and a stroke width of 2.25px. Height
  // is never read, so a canvas that is not square gets glyphs laid out by width alone.
  val s = size.width / 16f
  val w = s * 1.5f
  val stroke = Stroke(w, cap = StrokeCap.Round, join = StrokeJoin.Round)
  fun p(x: Float, y: Float) = Offset(x * s, y * s)
  // Radii are in grid units too. Passing Fill instead of the default stroke turns an outline into
  // a solid disc, which is how dot is built.
  fun circle(x: Float, y: Float, r: Float, style: DrawStyle = stroke) {
    drawCircle(color, r * s, p(x, y), style = style)
  }
  fun dot(x: Float, y: Float, r: Float) = circle(x, y, r, Fill)
  // The width parameter is w2 so it does not shadow the stroke width w used by the default style.
  fun rect(x: Float, y: Float, w2: Float, h: Float, r: Float, style: DrawStyle = stroke) {
    drawRoundRect(color, p(x, y), Size(w2 * s, h * s), CornerRadius(r * s), style = style)
  }
  // Every FloatArray becomes one open polyline. All of them share a single Path and a single
  // drawPath call, so they get the same style. Paths are never closed, so a closed outline must
  // repeat its first point.
  fun lines(vararg segs: FloatArray, style: Stroke = stroke) {
    val path = Path()
    for (seg in segs) {
      path.moveTo(seg[0] * s, seg[1] * s)
      var i = 2
      // Reads x,y pairs after the starting point. An odd trailing value is ignored, and an array
      // holding a single point only moves the pen, so nothing is drawn for it.
      while (i + 1 < seg.size) { path.lineTo(seg[i] * s, seg[i + 1] * s); i += 2 }
    }
    drawPath(path, color, style = style)
  }

  when (mode) {
    ModeId.SIFI -> {
      circle(8f, 5.5f, 2.2f)
      lines(seg(2.5f, 12f, 5.5f, 12f, 6.5f, 9.5f, 8f, 14.5f, 9f, 12f, 13.5f, 12f))
    }
    ModeId.ENUM -> { dot(5f, 5f, 1.4f); dot(11f, 5.5f, 1.4f); dot(6f, 11f, 1.4f); dot(10.5f, 10.5f, 1.4f) }
    ModeId.BLINK -> { rect(2.5f, 3f, 11f, 10f, 2f); lines(seg(6f, 6f, 10f, 6f, 7.5f, 10.5f)) }
    // The bottom-right square is filled and then stroked with the same geometry, so its edge
    // matches the outlined squares.
    ModeId.HOLD -> { rect(3f, 3f, 4f, 4f, 0.8f); rect(9f, 3f, 4f, 4f, 0.8f); rect(3f, 9f, 4f, 4f, 0.8f); rect(9f, 9f, 4f, 4f, 0.8f, Fill); rect(9f, 9f, 4f, 4f, 0.8f) }
    ModeId.INSPECT -> { lines(seg(4.5f, 3.5f, 11.5f, 3.5f), seg(5.5f, 3.5f, 5.5f, 12.5f), seg(10.5f, 3.5f, 10.5f, 9.5f)) }
    // The radius is converted to pixels up front because drawArc takes a top-left corner and size,
    // not a centre. The sweep starts at 0 degrees (the right side), has useCenter false, and its
    // constant is given in radians and converted.
    ModeId.OSM -> { val r = 3.5f * s; drawArc(color, 0f, Math.toDegrees(4.571428571428571).toFloat(), false, Offset(8f * s - r, 8f * s - r), Size(2 * r, 2 * r), style = Stroke(w, cap = StrokeCap.Round)); dot(3f, 3f, 0.8f); dot(13f, 3f, 0.8f); dot(3f, 13f, 0.8f); dot(13f, 13f, 0.8f) }
    ModeId.ORDER -> { lines(seg(3f, 10.5f, 7f, 10.5f), seg(9f, 5.5f, 13f, 5.5f), seg(5f, 8f, 5f, 13f), seg(11f, 3f, 11f, 8f)) }
    ModeId.PACE -> { lines(seg(2.5f, 6f, 7.5f, 6f), seg(2.5f, 4.5f, 2.5f, 7.5f), seg(7.5f, 4.5f, 7.5f, 7.5f), seg(6.5f, 11f, 13.5f, 11f), seg(6.5f, 9.5f, 6.5f, 12.5f), seg(13.5f, 9.5f, 13.5f, 12.5f)) }
    ModeId.BEAT -> { lines(seg(2.5f, 11f, 2.5f, 5f), seg(5.5f, 11f, 5.5f, 5f), seg(8.5f, 11f, 8.5f, 5f), seg(12.5f, 11f, 12.5f, 5f), seg(14.5f, 11f, 14.5f, 5f)) }
    ModeId.MERGE -> { dot(4.5f, 4.5f, 1f); dot(8f, 4.5f, 1f); dot(11.5f, 4.5f, 1f); dot(4.5f, 8f, 1f); dot(11.5f, 8f, 1f); dot(4.5f, 11.5f, 1f); dot(8f, 11.5f, 1f); dot(11.5f, 11.5f, 1f); rect(6.8f, 6.8f, 2.4f, 2.4f, 0.5f) }
    // This bar uses a stroke of 2 grid units instead of the usual 1.5 and has no round join.
    ModeId.TRACE -> { dot(4f, 6f, 1f); dot(8f, 6f, 1f); dot(12f, 6f, 1f); lines(seg(6.5f, 11.5f, 9.5f, 11.5f), style = Stroke(2f * s, cap = StrokeCap.Round)) }
    // The triangle repeats its start point to close, because lines leaves paths open.
    ModeId.BIND -> { circle(5f, 5f, 2.2f); lines(seg(11f, 3f, 13.5f, 7.2f, 8.5f, 7.2f, 11f, 3f)); rect(3f, 9.5f, 4f, 4f, 0.6f); lines(seg(9.5f, 11.5f, 13f, 11.5f), seg(11.25f, 9.75f, 11.25f, 13.25f)) }
    ModeId.SYNC -> { lines(seg(3f, 11f, 3f, 7f), seg(7f, 11f, 7f, 5f), seg(11f, 11f, 11f, 7f), seg(13.5f, 9f, 14.5f, 9f)); dot(7f, 3f, 1f) }
    ModeId.GAP -> { lines(seg(2f, 8f, 6f, 8f), seg(10f, 8f, 14f, 8f), seg(6f, 5f, 6f, 11f), seg(10f, 5f, 10f, 11f)) }
    ModeId.FLICKER -> { circle(5.5f, 8f, 2f); circle(10.5f, 8f, 2f) }
    ModeId.SRT -> { circle(8f, 8f, 5f); dot(8f, 8f, 1.5f) }
    ModeId.HAPTIC_LEFT, ModeId.HAPTIC_RIGHT -> {
      rect(5.5f, 2.5f, 5f, 11f, 1.2f)
      // The left and right variants are mirror images about x = 8: 1.6 + 14.4 and 3.5 + 12.5 both
      // equal 16.
      val x = if (mode == ModeId.HAPTIC_LEFT) 1.6f else 14.4f
      val bar = if (mode == ModeId.HAPTIC_LEFT) 3.5f else 12.5f
      lines(seg(bar, 6f, bar, 10f), seg(x, 7f, x, 9f))
    }
  }
}

/**
 * The glyph is half the tile size, so the default 32dp tile draws a 16dp glyph where one grid unit
 * is 1dp. A null mode leaves just the bordered empty box.
 */
@Composable
fun UModeTile(mode: ModeId?, modifier: Modifier = Modifier, size: Dp = 32.dp, muted: Boolean = false) {
  val shape = RoundedCornerShape(U.radiusMd)
  Box(
    modifier.size(size).clip(shape).background(U.bg2).border(1.dp, U.line2, shape),
    contentAlignment = Alignment.Center,
  ) { if (mode != null) ModeGlyph(mode, if (muted) U.ink3 else U.ink, Modifier.size(size * 0.5f)) }
}

/**
 * Whatever fromRawValue returns for the string goes straight to the ModeId overload, which handles
 * a null by drawing an empty tile.
 */
@Composable
fun UModeTile(testId: String, modifier: Modifier = Modifier, size: Dp = 32.dp, muted: Boolean = false) =
  UModeTile(ModeId.fromRawValue(testId), modifier, size, muted)

@Composable
fun UModeChip(text: String, selected: Boolean, glyph: ModeId, onClick: () -> Unit) {
  val shape = RoundedCornerShape(U.radiusMd)
  // One tone tints both the glyph and the label, so the two always change colour together on
  // selection.
  val tone = if (selected) U.accent else U.ink2
  Row(
    Modifier.heightIn(min = 36.dp).clip(shape)
      .background(if (selected) U.accent3 else U.bg3)
      .border(1.dp, if (selected) U.accent else U.line2, shape)
      .selectable(selected = selected, role = Role.Tab, onClick = onClick)
      .padding(horizontal = 12.dp),
    horizontalArrangement = Arrangement.spacedBy(6.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    ModeGlyph(glyph, tone, Modifier.size(12.dp))
    Text(text.uppercase(), style = U.mono(11, FontWeight.Bold, tone, 0.8.sp))
  }
}

/**
 * Returns the vararg array as it is, so call sites can write coordinates inline for lines.
 */
private fun seg(vararg xy: Float) = xy
