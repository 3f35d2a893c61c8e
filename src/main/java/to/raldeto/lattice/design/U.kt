/*
 * A singleton of read-only values: Color constants built from packed ARGB literals, Dp radii, and
 * two TextStyle builders whose default colors come from that same palette. Nothing here is
 * mutable, so every caller sees identical values.
 */
package to.raldeto.lattice.design

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Design tokens: palette, corner radii and text-style helpers.
 *
 * Text sizes are plain `Int`s given at the call site.
 */
object U {
    // ---- Palette ----
    val bg: Color = Color(0xFF0A0B0D)
    val bg2: Color = Color(0xFF111318)
    val bg3: Color = Color(0xFF15181E)
    val bg4: Color = Color(0xFF191D25)
    /**
     * The ink shades are what the builders fall back to: sans uses ink and mono uses ink3 when no
     * color is passed.
     */
    val ink: Color = Color(0xFFEEF1F5)
    val ink2: Color = Color(0xFFAAB1BC)
    val ink3: Color = Color(0xFF858C99)
    val ink4: Color = Color(0xFF4A515C)
    val line: Color = Color(0xFF22262E)
    val line2: Color = Color(0xFF2D323C)
    val line3: Color = Color(0xFF3A4150)

    val accent: Color = Color(0xFFFF5A1F)
    val accent2: Color = Color(0xFFFF7543)
    val accent3: Color = Color(0xFF2A1108)
    val cyan: Color = Color(0xFF2DDBFF)
    val cyan2: Color = Color(0xFF5CE5FF)
    val ok: Color = Color(0xFF4ADE80)
    val warn: Color = Color(0xFFFBBF24)
    val err: Color = Color(0xFFF87171)

    // ---- Radii ----
    val radiusSm: Dp = 3.dp
    /**
     * Radii are Dp values, so they scale with screen density rather than with raw pixels.
     */
    val radiusMd: Dp = 4.dp
    val radiusLg: Dp = 6.dp

    // ---- Type helpers (sans and mono faces) ----
    fun sans(
        size: Int,
        weight: FontWeight = FontWeight.Normal,
        color: Color = ink,
        tracking: TextUnit = 0.sp,
    ): TextStyle = TextStyle(
        fontFamily = FontFamily.Default,
        fontSize = size.sp,
        fontWeight = weight,
        color = color,
        letterSpacing = tracking,
    )

    /**
     * Differs from sans only in the monospace face and the ink3 default; for example mono(11)
     * gives 11.sp, normal weight and zero tracking.
     */
    fun mono(
        size: Int,
        weight: FontWeight = FontWeight.Normal,
        color: Color = ink3,
        tracking: TextUnit = 0.sp,
    ): TextStyle = TextStyle(
        fontFamily = FontFamily.Monospace,
        fontSize = size.sp,
        fontWeight = weight,
        color = color,
        letterSpacing = tracking,
    )
}
