package to.raldeto.lattice.engine

/**
 * The record of one shown scene: the requested [onsetMs]..[offsetMs] and the frame stamps
 * observed for it.
 */
data class Shown(
  val onsetMs: Double,
  val offsetMs: Double,
  /** Captured frame stamps for this scene. */
  val frameStamps: List<Double>,
  /** How many display frames were observed for this scene. */
  val framesObserved: Int,
  /** True when the scene was dropped. */
  val dropped: Boolean,
)
