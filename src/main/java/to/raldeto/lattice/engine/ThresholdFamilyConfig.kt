package to.raldeto.lattice.engine

/**
 * Settings for the threshold family: the [PsychometricConfig] used for the
 * posterior, the probability level to report, and the check-accuracy gate.
 */
class ThresholdFamilyConfig(
    val posterior: PsychometricConfig,

    /** Probability level at which the derived quantity is reported. */
    val reportAt: Double,

    /** How many of the most recent history checks [thresholdGate] considers. */
    val checkWindow: Int,
    val minCheckAccuracy: Double,
)
