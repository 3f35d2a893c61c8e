package to.raldeto.lattice.engine

/** Blink scoring surface. */
class BlinkScore(
    val pT1: RateEstimate,
    val pShort: RateEstimate,
    val pLong: RateEstimate,
    val depth: DifferenceEstimate,
    val nShortGivenT1: Double,
    val nLongGivenT1: Double,
    val settled: Boolean,
)
