package to.raldeto.lattice.engine

// The Inspection Task (IT) protocol constants.
object Inspect {
    const val staircaseTrials = 11
    const val burnInRounds = 2
    const val trialsPerRound = 13
    const val maxInvalidTrials = 2
    const val legRatio = 1.25
    const val longLegFrac = 0.18
    const val legSeparationFrac = 0.12
    const val exposureMaxMs = 200.0
    const val maskMs = 300.0
    const val maskBarWidthFrac = 0.05
    const val maskMarginFrac = 0.03
    const val fixationMs = 500.0
    const val responseEnableAfterTendMs = 100.0
    const val responseTimeoutMs = 2500.0
    const val foreground = "#ffffff"
    const val background = "#202020"
    const val lineWidthFrac = 0.006
    const val minLineWidthPx = 3.0
    const val catchTrials = 2
    const val catchExposureMs = 500.0

    const val practiceRevealMs = 900.0
    const val itiMs = 400.0
    /**
     * One exposure per entry, used in list order, so four in all.
     */
    val practiceExposuresMs = listOf(300.0, 300.0, 150.0, 150.0)

    // The mask tile sequence may be regenerated at most once per this many host
    // frames. 1 = fully dynamic; larger = progressively more static.
    const val maskRerandomEveryFrames = 2

    val timingReasons = listOf("dropped-frame", "timeout")

    object Posterior {
        val slopes = listOf(4.0, 7.0, 12.0, 20.0, 32.0)
        val uppers = listOf(0.9, 0.95, 0.99)
        const val lower = 0.5
        const val reportAt = 0.8
        const val thetaMin = 5.0
        const val thetaMax = 300.0
        // The theta grid runs from 5 to 300 in steps of 1, giving 296 points.
        const val thetaStep = 1.0
    }

    object Staircase {
        const val firstRoundStartMs = 133.0
        const val upRule = 1
        const val downRule = 3
        const val coarseStepMs = 33.3
        const val fineStepMs = 16.67
        const val reversalsToFine = 1
    }

    // One frame of the exposure.
    sealed interface FrameOp {
        data object Figure : FrameOp
        data object Keep : FrameOp
        data class Mask(val index: Int) : FrameOp
    }
}
