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
    val digits = Blink.targets.map { it.toString() }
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
        roundIdPrefix = "b",
        replaceInvalid = true,
        roundIndex = state.rounds.count { !it.isPractice },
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
            responseEnabledPerfMs = Blink.postBlankMs + endMs,
            responsePerfMs = endMs + 1500.0,
            itemOnsetsPerfMs = (0 until blink.streamLength).map { it * blink.itemFrames * frameMs + startMs },
        )
        // A dropped-frame trial still gets the 1200 ms response time. Only missed trials have
        // none.
        SimAnswer(response, if (missed) null else 1200.0, reason == null, reason, timing)
    }
}

/**
 * Rapid Serial Visual Presentation (RSVP) attentional blink. Two digit
 * targets (T1 ∈ 2..9, T2 ≠ T1) sit inside a stream of consonant
 * distractors shown at [Blink.itemTargetMs].
 * *Short* lags (2–3) are the blink zone; the *long* lag (8) is the control.
 *
 * Responses come from [Blink.keypad]: the eight target digits and "?" for
 * an unknown answer.
 */
object Blink {
    const val targets: String = "23456789"
    const val distractors: String = "BCDFGHJKLMNPRSTVWXYZ"
    val shortLags: List<Int> = listOf(2, 3)
    const val longLag: Int = 8

    const val itemTargetMs: Double = 100.0
    const val streamLength: Int = 18
    const val t1PosMin: Int = 5
    const val t1PosMax: Int = 8

    // Stream timeline: a [preBlankMs] blank leads the stream, the first
    // response window opens [postBlankMs] after the stream ends, and the
    // blank is planned [preFixationMs] after the fixation frame.
    const val preBlankMs: Double = 200.0
    const val postBlankMs: Double = 300.0
    const val preFixationMs: Double = 500.0

    // How long each response window stays open.
    const val responseTimeoutMs: Double = 5000.0
    val keypad: List<String> = listOf("2", "3", "4", "5", "6", "7", "8", "9", "?")

    // Glyph sizing: the cap height is this fraction of the viewport height
    // (capHeightPx = svhPx × 8); [fallbackCapRatio] is a fallback
    // cap-to-font ratio.
    const val fontHeightFrac: Double = 0.08
    const val fallbackCapRatio: Double = 0.72

    const val background: String = "#808080"
    const val foreground: String = "#ffffff"

    const val itiMs: Double = 400.0
    const val practiceRevealMs: Double = 800.0
    const val practiceTrials: Int = 2

    val trialsPerRound: Int get() = shortTrials + longTrials
    const val shortTrials: Int = 5
    const val longTrials: Int = 3

    const val maxReplacementTrials: Int = 2
    const val maxInvalidTrials: Int = 1

    const val minT1Rate: Double = 0.5

    // Void reasons that [outcome] can report.
    val timingReasons: List<String> = listOf("dropped-frame", "timeout")

    // Void reasons for which a trial may be replaced: the timing-invalid
    // reasons plus a timeout.
    val replaceableReasons: Set<String> = timingInvalidReasons + "timeout"

    const val roundsToSettle: Int = 10

    const val burnInRounds: Int = 3

    val prior = Prior(0.5, 0.5)

    data class Prior(val a: Double, val b: Double)

    @Throws(BlinkStreamError::class)
    fun generateStream(
        seed: String,
        lag: Int,
        lagClass: String,
        spec: BlinkSpec = BlinkSpec.standard,
    ): BlinkStream {
        val rng = rngFromSeed(seed)
        val t1Pos = randInt(rng, spec.t1PosMin, spec.t1PosMax)
        val t2Pos = t1Pos + lag
        // T2 must leave at least one item after it; with an 18-item stream T2 may sit at index 16
        // at the latest, so T1 at 8 with lag 8 just fits.
        if (t2Pos > spec.streamLength - 2) {
            throw BlinkStreamError(seed, lag)
        }
        val targetChars: List<String> = spec.targets.map { it.toString() }
        val distrChars: List<String> = spec.distractors.map { it.toString() }
        val t1 = targetChars[randInt(rng, 0, targetChars.size - 1)]
        var t2 = targetChars[randInt(rng, 0, targetChars.size - 1)]
        // Redraws until T2 differs from T1, so the targets need at least two distinct digits or
        // this never ends.
        while (t2 == t1) t2 = targetChars[randInt(rng, 0, targetChars.size - 1)]

        val items: MutableList<String> = mutableListOf()
        var prev = ""
        for (i in 0 until spec.streamLength) {
            val cur: String = when (i) {
                t1Pos -> t1
                t2Pos -> t2
                else -> {
                    var c: String
                    // No distractor repeats the item just before it, which needs at least two
                    // distractors; targets are digits, so they never clash with a letter here.
                    do {
                        c = distrChars[randInt(rng, 0, distrChars.size - 1)]
                    } while (c == prev)
                    c
                }
            }
            items.add(cur)
            prev = cur
        }
        return BlinkStream(items, t1Pos, t2Pos, lag, lagClass, t1, t2)
    }

    /**
     * Draw one round's trial plans: [shortTrials] trials cycle through the
     * spec's short lags starting at [parity], [longTrials] trials use the
     * long lag, and the lot is shuffled with a generator seeded from
     * [roundSeed]. Each plan gets the seed "[roundSeed]:n". Deterministic in
     * ([roundSeed], [parity]).
     */
    fun planRound(
        roundSeed: String,
        parity: Int,
        shortTrials: Int = Blink.shortTrials,
        longTrials: Int = Blink.longTrials,
        spec: BlinkSpec = BlinkSpec.standard,
    ): List<BlinkTrialPlan> {
        val slots: MutableList<Pair<Int, String>> = mutableListOf()
        for (i in 0 until shortTrials) {
            // Short lags alternate from the parity offset: with lags (2, 3) and five trials,
            // parity 0 gives 2,3,2,3,2 and parity 1 gives 3,2,3,2,3.
            slots.add(spec.shortLags[(i + parity) % spec.shortLags.size] to "short")
        }
        for (i in 0 until longTrials) slots.add(spec.longLag to "long")
        // The shuffle seed ends in ":plan", so it never equals a trial seed such as
        // "[roundSeed]:0".
        return shuffled(rngFromSeed("$roundSeed:plan"), slots)
            .mapIndexed { n, (lag, lagClass) ->
                BlinkTrialPlan(n, lag, lagClass, "$roundSeed:$n")
            }
    }

    /**
     * Whole frames in the [preBlankMs] leading blank.
     */
    fun blankFrames(frameMs: Double): Int = framesFor(preBlankMs, frameMs)

    /**
     * The planned time of the leading blank ([syncTs] is the frame that
     * painted the fixation): [preFixationMs] later, rounded to whole frames
     * of [frameMs].
     */
    fun blankTarget(syncTs: Double, frameMs: Double): Double =
        syncTs + jsRound(preFixationMs / frameMs) * frameMs

    /**
     * One stream frame's role: [Blank] the first frame of the leading blank,
     * [Item] the first frame of the n-th item, [Hold] a frame that keeps
     * what the previous frame showed.
     */
    sealed interface FrameOp {
        data object Blank : FrameOp
        data class Item(val index: Int) : FrameOp
        data object Hold : FrameOp
    }

    /**
     * The stream-frame schedule for [items] items of [itemFrames] frames
     * each: `blankFrames` frames of leading blank, then `items × itemFrames`
     * frames in stream order, where each item's first frame is an [FrameOp.Item]
     * and the rest hold.
     */
    fun frameSchedule(itemFrames: Int, blankFrames: Int, items: Int = streamLength): List<FrameOp> =
        (0 until blankFrames).map { if (it == 0) FrameOp.Blank else FrameOp.Hold } +
            (0 until items * itemFrames).map {
                // Item n starts at frame n × itemFrames after the blank; with 6 frames per item,
                // frame 13 is a hold inside item 2.
                if (it % itemFrames == 0) FrameOp.Item(it / itemFrames) else FrameOp.Hold
            }

    /**
     * Planned and observed timing of one stream.
     */
    data class StreamTiming(
        val plannedOnsetPerfMs: Double,
        val streamOnsetPerfMs: Double,
        val itemOnsetsPerfMs: List<Double>,
        val framesPlanned: Int,
        val framesObserved: Int,
        val dropped: Boolean,
    )

    /**
     * [frameStamps] are the paint times of the stream's frames, blank frames
     * first; [offsetTs] is when the stream ended; [droppedAt] holds the
     * frame indices where frames were missed. The stream counts as dropped
     * if a frame was missed after the leading blank or the observed item
     * frames differ from the planned ones.
     */
    fun streamTiming(
        target: Double,
        frameMs: Double,
        blankFrames: Int,
        itemFrames: Int,
        items: Int = streamLength,
        frameStamps: List<Double>,
        offsetTs: Double,
        droppedAt: List<Int>,
    ): StreamTiming {
        /**
         * The stream onset is the first item's paint, so frameStamps needs at least blankFrames +
         * (items − 1) × itemFrames + 1 entries.
         */
        val streamOnset = frameStamps[blankFrames]
        val framesPlanned = items * itemFrames
        /**
         * Rounds elapsed time to whole frames: 1805 ms at 16.7 ms per frame gives 108.08, counted
         * as 108.
         */
        val framesObserved = jsRound((offsetTs - streamOnset) / frameMs).toInt()
        /**
         * The planned onset comes from the target and the frame period, not from any observed
         * stamp.
         */
        val plannedOnset = target + blankFrames * frameMs
        val itemOnsets = (0 until items).map { frameStamps[blankFrames + it * itemFrames] }
        /**
         * Misses at indices up to and including blankFrames do not count as drops, but the
         * frame-count check still applies.
         */
        val dropped = droppedAt.any { it > blankFrames } || framesObserved != framesPlanned
        return StreamTiming(plannedOnset, streamOnset, itemOnsets, framesPlanned, framesObserved, dropped)
    }

    /**
     * The first response window opens [postBlankMs] after the stream's end
     * ([offsetTs]) and stays open for [responseTimeoutMs].
     */
    fun firstWindow(offsetTs: Double): ResponseWindow {
        // With the stream ending at 2000 ms, the window runs from 2300 to 7300 ms.
        val opened = offsetTs + postBlankMs
        return ResponseWindow(opened, opened + responseTimeoutMs)
    }

    /** A second-response window opening at [now]. */
    fun secondWindow(now: Double): ResponseWindow = ResponseWindow(now, now + responseTimeoutMs)

    /**
     * Font size, box and baseline of one glyph, in pixels.
     */
    data class GlyphBox(val fontPx: Double, val w: Double, val h: Double, val baselineY: Double)

    /**
     * The glyph box for a cap height: the font is the cap divided by
     * [capRatio], width is 0.9× font, height is 1.1× font, and the baseline
     * sits half a cap below the box's middle, so the cap is centered.
     */
    fun glyphBox(capPx: Double, capRatio: Double): GlyphBox {
        val fontPx = capPx / capRatio
        val w = fontPx * 0.9
        val h = fontPx * 1.1
        // The cap spans from baselineY − capPx up to baselineY, so its middle sits at h / 2. Cap
        // 80 with ratio 0.72 gives font 111.1, width 100, height 122.2 and baseline 101.1.
        return GlyphBox(fontPx, w, h, h / 2 + capPx / 2)
    }

    data class KeyAnswer(val key: String, val perfMs: Double, val inputMethod: InputMethod)

    /**
     * Builds the trial outcome from the keypad answers; a second answer only
     * counts after a first one.
     */
    fun outcome(
        p: BlinkParams,
        stream: StreamTiming,
        offsetTs: Double,
        firstEnabledAt: Double?,
        first: KeyAnswer?,
        second: KeyAnswer?,
        earlyPresses: Int,
        note: String?,
    ): TrialOutcome {
        fun value(k: String): Answer<String> = if (k == "?") Answer.Unknown else Answer.Value(k)
        /**
         * A second answer without a first one is dropped.
         */
        val secondSeen = if (first != null) second else null
        val t1: Answer<String> = if (first != null) value(first.key) else Answer.Timeout
        val t2: Answer<String> = if (secondSeen != null) value(secondSeen.key) else Answer.Timeout
        /**
         * A "?" answer still counts as given, so only a missing key leads to a timeout void.
         */
        val missing = first == null || secondSeen == null
        val voidReason: String? = when {
            // A dropped frame takes precedence over a timeout as the void reason.
            stream.dropped -> "dropped-frame"
            missing -> "timeout"
            else -> null
        }
        /**
         * When a second answer counts, its time and input method are the ones reported, even in
         * responsePerfMs.
         */
        val lastResponse = secondSeen ?: first
        /**
         * rtMs is measured from the stream's end, not from when the first window opens.
         */
        return TrialOutcome(
            params = p,
            response = BlinkResponse(t1, t2),
            rtMs = first?.let { it.perfMs - offsetTs },
            timing = TimingInfo(
                plannedOnsetPerfMs = stream.plannedOnsetPerfMs,
                actualOnsetPerfMs = stream.streamOnsetPerfMs,
                actualOffsetPerfMs = offsetTs,
                framesPlanned = stream.framesPlanned,
                framesObserved = stream.framesObserved,
                droppedFrame = stream.dropped,
                responseEnabledPerfMs = firstEnabledAt,
                responsePerfMs = lastResponse?.perfMs,
                itemOnsetsPerfMs = stream.itemOnsetsPerfMs,
            ),
            valid = voidReason == null,
            invalidReason = voidReason,
            inputMethod = lastResponse?.inputMethod,
            earlyPresses = earlyPresses,
            note = note,
            noteMs = Blink.practiceRevealMs,
        )
    }

    /**
     * Cap height in pixels: eight [svhPx] units.
     */
    fun capHeightPx(svhPx: Double): Double = svhPx * 8.0
}
