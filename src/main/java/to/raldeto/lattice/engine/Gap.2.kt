package to.raldeto.lattice.engine

/**
 * Gap trials need timing jitter, and each block holds exactly one trial.
 */
val gapMode: TwoEventEngineMode = TwoEventEngineMode(
    id = ModeId.GAP,
    spec = Gap.spec,
    needsTimingJitter = true,
    trialsPerBlock = 1,
    audioPathClassOf = { ep -> Gap.audioPathClass(ep.device.audioPath) },
)
