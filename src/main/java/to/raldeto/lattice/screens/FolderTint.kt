package to.raldeto.lattice.screens

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import to.raldeto.lattice.design.U

// Per-folder identity tint: every shade here is the folder's base color at a
// fixed alpha, scaled by strength. base = folder ink.
class FolderTint(val base: Color, val strength: Float = 1f) {
    /**
     * Replaces base's own alpha rather than scaling it; strength 0.55 makes edge 0.275.
     */
    private fun tint(a: Float) = base.copy(alpha = a * strength)
    val edge: Color get() = tint(0.50f)
    val highlight: Color get() = tint(0.40f)
    val tray: Color get() = tint(0.28f)
    val glow: Color get() = tint(0.45f)
    val tabFill: Color get() = tint(0.20f)
    /**
     * The base color is returned unchanged, ignoring strength; solid still scales alpha.
     */
    val ink: Color get() = base
    val solid: Color get() = tint(1f)
    /** Folder page fill: a gentle diagonal wash. */
    val wash: Brush get() = Brush.linearGradient(
        0f to tint(0.26f),
        0.55f to tint(0.08f),
        1f to tint(0.02f),
    )
    /**
     * Fades to fully transparent at the bottom.
     */
    val headerWash: Brush get() = Brush.verticalGradient(
        0f to tint(0.30f),
        0.55f to tint(0.10f),
        1f to tint(0f),
    )

    companion object {
        /** Neutral ink2 at low strength. */
        fun auto(): FolderTint = FolderTint(U.ink2, 0.55f)
    }
}
