package to.raldeto.lattice.engine

import kotlin.math.floor

/**
 * Each access builds a new BlinkMode.
 */
val blinkMode: EngineMode
    get() = BlinkMode()

/**
 * Builds a Blink observer that reports T1 correctly with probability [pT1],
 * and T2 with [pShort] on short-lag trials or [pLong] otherwise. A miss
 * reports a different digit picked at random.
 */
fun rateObserver(
    pT1: Double = 0.92,
    pShort: Double = 0.55,
    pLong: Double = 0.9,
): (BlinkParams, Rng) -> Pair<Answer<String>, Answer<String>> {
    val digits = "23456789".map { it.toString() }
    // Redraws until the digit differs. If d is not one of the eight digits, the first draw is
    // returned.
    val otherThan: (String, Rng) -> String = { d, rng ->
        var s = d
        while (s == d) s = digits[floor(rng() * digits.size).toInt()]
        s
    }
    return { p, rng ->
        val t1 = if (rng() < pT1) p.t1 else otherThan(p.t1, rng)
        // Any lag class other than "short" uses pLong.
        val t2 = if (rng() < (if (p.lagClass == "short") pShort else pLong)) p.t2 else otherThan(p.t2, rng)
        Pair(Answer.Value(t1), Answer.Value(t2))
    }
}

/**
 * Plays and scores one Blink round with [observer] answering every trial.
 * Trials whose index is in [dropFrames] are marked as having dropped a frame.
 */
fun simulateBlinkRound(
    state: SimState,
    observer: (BlinkParams, Rng) -> Pair<Answer<String>, Answer<String>>,
    seed: String,
    rngSeed: Long,
    settings: ProfileSettings = ProfileSettings.default,
    refreshHz: Double = 60.0,
    practice: Boolean = false,
    startedAt: String? = null,
    dropFrames: List<Int> = emptyList(),
): SimRound {
    val device = DeviceInfo.simulated(refreshHz)
    val options = SimOptions(
        seed, rngSeed, settings, device, practice, startedAt,
        idPrefix = "b",
        replaceInvalid = true,
        roundNumber = state.rounds.count { !it.isPractice },
    )
    val frameMs = options.device.frameMs
    return simulateRound(BlinkMode(), state, options) { plan, rng, index ->
        val blink = requireNotNull(plan.params.blink) {
            "the Blink simulator was given ${plan.params.kind} params"
        }
        val (t1Answer, t2Answer) = observer(blink, rng)
        val dropped = index in dropFrames
        // T2 only counts when T1 was answered.
        val response = BlinkResponse(t1Answer, if (!t1Answer.answered) Answer.Timeout else t2Answer)
        // A T1 non-answer already forces T2 to Timeout, so either gap marks the trial as missed.
        val missed = !(response.t1Reported.answered && response.t2Reported.answered)
        // A dropped frame outranks a timeout as the reason, and only a trial with no reason is
        // valid.
        val reason = if (dropped) "dropped-frame" else if (missed) "timeout" else null
        // Trials start 3500 ms apart; the stream runs for its frames at the device rate.
        val startMs = index * 3500.0 + 1000.0
        // With a 20-item stream, 2 frames per item and 10 ms frames, trial 2 starts at 8000 ms and
        // ends at 8400 ms. Its prompt then comes at 8700 ms and its answer at 9900 ms.
        val endMs = blink.streamLength * blink.itemFrames * frameMs + startMs
        val frames = blink.streamLength * blink.itemFrames
        val timing = TimingInfo(
            startMs, startMs, endMs, frames, frames, dropped,
            promptMs = 300.0 + endMs,
            answerMs = endMs + 1500.0,
            itemOnsetsMs = (0 until blink.streamLength).map { it * blink.itemFrames * frameMs + startMs },
        )
        // A dropped-frame trial still gets the 1200 ms response time. Only missed trials have
        // none.
        SimAnswer(response, if (missed) null else 1200.0, reason == null, reason, timing)
    }
}
