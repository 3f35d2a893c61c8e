package to.raldeto.lattice.engine

object Psychometric {
    /**
     * Both configs are DECREASING. Only lower is fixed; threshold, slope and upper each come from
     * a grid.
     */
    val sifi: PsychometricConfig = PsychometricConfig(
        thresholdGrid = gridRange(20.0, 250.0, 1.0),
        slopeGrid = listOf(5.0, 8.0, 12.0, 16.0, 22.0, 30.0, 40.0),
        upperGrid = listOf(0.7, 0.85, 0.97),
        lower = 0.03,
        direction = Direction.DECREASING,
    )

    /**
     * Enumeration thresholds step by 0.05, much finer than the 1.0 steps for sifi.
     */
    val enumeration: PsychometricConfig = PsychometricConfig(
        thresholdGrid = gridRange(3.0, 11.0, 0.05),
        slopeGrid = listOf(0.5, 0.8, 1.2, 1.8, 2.5),
        upperGrid = listOf(0.9, 0.97),
        lower = 0.15,
        direction = Direction.DECREASING,
    )
}
