package to.raldeto.lattice.engine

/** Scheduled audio times, as performance-clock milliseconds and as audio-context times. */
public data class AudioScheduled(val perfMs: List<Double>, val ctxTimes: List<Double>)
