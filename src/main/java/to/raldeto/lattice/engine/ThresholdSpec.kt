package to.raldeto.lattice.engine

/** Static descriptor for a PF threshold mode. */
class ThresholdSpec(
    val mode: ModeId,
    /** Default psychometric config. */
    val cfg: PsychometricConfig,
    /** Hidden threshold locator for this session. */
    val level: (ambient: Double, personal: Double, variability: Double) -> Double?,
    /** How histogram records are binned. */
    val hist: HistSpec,
    /**
     * Threshold point this trial contributes to PF — null to skip.
     */
    val point: (TrialRecord) -> ThresholdPoint?,
    /**
     * Non-threshold derived extras.
     */
    val extras: ((DerivedFit, List<TrialRecord>) -> Map<String, Double?>)? = null,
)
