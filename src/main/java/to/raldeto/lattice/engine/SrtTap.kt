package to.raldeto.lattice.engine

/**
 * A tap's performance timestamp and the input method that produced it.
 */
data class SrtTap(
	val perfMs: Double,
	val inputMethod: InputMethod,
)
