package to.raldeto.lattice.engine

/**
 * Randomized per-round two-event plan: STAIR cells + injected catch cells,
 * each carrying a `seed` for deterministic replay.
 */
fun planTwoEventRound(roundSeed: String, cfg: TwoEventConfig): List<TwoEventTrialPlan> {
    val rng = rngFromSeed("$roundSeed:plan")
    val L = cfg.counts.stair + cfg.counts.single + cfg.counts.wide
    val conds = shuffled(
        rng,
        List(cfg.counts.single) { TwoEventCondition.SINGLE } +
            List(cfg.counts.wide) { TwoEventCondition.WIDE },
    )
    val catchIdx = mutableListOf<Int>()
    var guard = 0
    // Catch positions must be distinct and never adjacent. After 1000 draws the loop stops, so
    // fewer catches than conditions may be placed; unplaced conditions are dropped and those slots
    // stay STAIR, keeping the round at L trials.
    while (catchIdx.size < conds.size && ++guard <= 1000) {
        val c = randInt(rng, 2, L - 1)
        if (c !in catchIdx && c - 1 !in catchIdx && c + 1 !in catchIdx) catchIdx.add(c)
    }
    // Sorted so catchPtr hands out the already-shuffled conditions in position order.
    catchIdx.sort()
    var catchPtr = 0
    return (0 until L).map { pos ->
        if (pos in catchIdx) {
            val condition = conds[catchPtr++]
            TwoEventTrialPlan(
                pos,
                condition,
                when (condition) {
                    // With no configured wide value, the last grid entry is used.
                    TwoEventCondition.WIDE -> cfg.wideValueMs ?: cfg.grid[cfg.grid.size - 1].toDouble()
                    TwoEventCondition.SINGLE -> null
                    TwoEventCondition.STAIR -> null
                },
                "$roundSeed:$pos",
            )
        } else {
            TwoEventTrialPlan(pos, TwoEventCondition.STAIR, null, "$roundSeed:$pos")
        }
    }
}

/** Build the STAIR-arm [GridStaircase] for a two-event round. */
fun makeTwoEventStaircase(cfg: TwoEventConfig, startMs: Double?): GridStaircase {
    // A carried-over start value overrides the configured start; either one snaps to the nearest
    // grid index.
    val idx = indexNearest(cfg.grid, startMs ?: cfg.staircase.startMs)
    return GridStaircase(
        StaircaseConfig(
            grid = cfg.grid,
            startIndex = idx,
            yesStep = if (cfg.direction == Direction.DECREASING) 1 else -1,
            yesCount = 1,
            noCount = 1,
            initialStepSize = cfg.staircase.initialStep,
            finalStepSize = cfg.staircase.finalStep,
            reversalsToShrink = cfg.staircase.reversalsToShrink,
        ),
    )
}

/**
 * Score a two-event task's STAIR trials: 1-D posterior + optional derived
 * level target. SINGLE/WIDE catches never touch the posterior — only their
 * rolling rates feed the gate ([gateTwoEvent]).
 */
fun scoreTwoEvent(
    trials: List<TwoEventTrialForScore>,
    cfg: TwoEventConfig,
    decay: Double,
): TwoEventScore {
    // Only valid STAIR trials with both a report and a value count, each weighted by how many
    // rounds ago it ran.
    val obs = trials
        .filter { it.valid && it.condition == TwoEventCondition.STAIR && it.reportedTwo != null && it.valueMs != null }
        .map { Observation(it.valueMs!!, it.reportedTwo!!, recencyWeight(it.roundsAgo, decay)) }
    val p = computePosterior(obs, cfg.posterior)
    var level: TwoEventScore.Level? = null
    // level stays null without a reportLevel, with no observations, or when derivedQuantity
    // returns null.
    if (cfg.reportLevel != null && obs.isNotEmpty()) {
        val posterior2d = computeJointPosterior(obs, cfg.posterior)
        val d = derivedQuantity(posterior2d, cfg.posterior) { theta, s, u ->
            levelAtProbabilityFor(
                theta = theta,
                slope = s,
                upper = u,
                lower = cfg.posterior.lower,
                direction = cfg.posterior.direction,
                p = cfg.reportLevel,
            )
        }
        if (d != null) level = TwoEventScore.Level(d.median, d.ci80)
    }
    return TwoEventScore(
        thetaMedian = p.median,
        ci80 = listOf(p.ci80.first, p.ci80.second),
        ci95 = listOf(p.ci95.first, p.ci95.second),
        slopeMAP = p.slopeMAP,
        upperMAP = p.upperMAP,
        level = level,
        effectiveN = p.effectiveN,
        nObs = p.nObs,
    )
}

/**
 * Two-event validity gate. Too many SINGLE "two" reports or WIDE "one"
 * reports in this round add acute `catch:*` marks. Rolling rates use the
 * last `window` SINGLE/WIDE catches from history rounds that passed the
 * acute gate, plus this round's valid catches only when the round has no
 * acute marks; rolling marks are added only when there is no acute fail.
 */
fun gateTwoEvent(
    roundTrials: List<TwoEventTrialForScore>,
    history: List<TwoEventTrialForScore>,
    cfg: TwoEventConfig,
): TwoEventGate {
    val marks = mutableListOf<String>()

    val freshSingle = roundTrials.filter { it.condition == TwoEventCondition.SINGLE && it.valid && it.reportedTwo != null }
    val freshWide = roundTrials.filter { it.condition == TwoEventCondition.WIDE && it.valid && it.reportedTwo != null }
    val singleYes = freshSingle.count { it.reportedTwo == true }
    val wideNo = freshWide.count { it.reportedTwo == false }
    if (singleYes > cfg.gating.acuteSingleMax) marks.add("catch:bias")
    if (wideNo > cfg.gating.acuteWideMax) marks.add("catch:sensitivity")
    // On an acute fail this round's catches are kept out of the rolling pools, and no rolling
    // marks are added.
    val acuteFail = marks.isNotEmpty()

    val pool = history.filter { it.roundPassedAcuteGate && it.valid && it.reportedTwo != null && it.condition != TwoEventCondition.STAIR }
    val singles = pool.filter { it.condition == TwoEventCondition.SINGLE }
        .takeLast(cfg.gating.window) + (if (acuteFail) emptyList() else freshSingle)
    val wides = pool.filter { it.condition == TwoEventCondition.WIDE }
        .takeLast(cfg.gating.window) + (if (acuteFail) emptyList() else freshWide)

    // Below 6 catches the rate is null and cannot mark. For example, 2 of 8 gives 0.25.
    val singleRate = if (singles.size >= 6) singles.count { it.reportedTwo == true }.toDouble() / singles.size else null
    val wideRate = if (wides.size >= 6) wides.count { it.reportedTwo == true }.toDouble() / wides.size else null

    if (!acuteFail && singleRate != null && singleRate > cfg.gating.maxBiasRate) marks.add("rolling:bias")
    if (!acuteFail && wideRate != null && wideRate < cfg.gating.minSensitivityRate) marks.add("rolling:sensitivity")

    return TwoEventGate(Validity(marks), singleRate, wideRate)
}
