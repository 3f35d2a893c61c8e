package to.raldeto.lattice.engine

import java.time.Instant
import kotlin.math.cos
import kotlin.math.sin
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * The Order mode: a low and a high tone separated by a variable onset gap (SOA); the listener
 * reports which tone came first. Staircase trials adapt the gap, check trials use a fixed one.
 */
object Order {
    data class Counts(val stair: Int, val check: Int)

    @OptIn(ExperimentalSerializationApi::class)
    @Serializable
    data class TrialSlot(
        val index: Int,
        val isCheck: Boolean,
        // Always written, even when null.
        @EncodeDefault
        val soaMs: Double? = null,
        val lowFirst: Boolean,
        val seed: String,
    )

    // ── The decision: a two-alternative forced choice with a per-trial gap ──────────────────────

    val grid = listOf(2.0, 3.0, 5.0, 8.0, 12.0, 17.0, 25.0, 35.0, 50.0, 70.0, 100.0, 150.0)
    /**
     * Twelve slots per round, two of them checks.
     */
    val counts = Counts(10, 2)

    val posterior = PsychometricConfig(
        gridRange(1.0, 200.0, 1.0),
        listOf(2.0, 4.0, 7.0, 12.0, 20.0, 30.0),
        listOf(0.9, 0.95, 0.99),
        0.5,
        Direction.INCREASING,
    )

    val family = ThresholdFamilyConfig(posterior, reportAt, 6, 0.6)

    /**
     * Practice trials all use the fixed check gap.
     */
    val practiceMs = listOf(checkSoaMs, checkSoaMs, checkSoaMs)
    val timingReasons = listOf("audio-not-scheduled", "timeout")
    /**
     * Only "low" reads as low-first. Any other non-null value reads as high-first.
     */
    val padValues = listOf("low", "high")

    /**
     * Lays out one round: check slots at the fixed check gap, staircase slots without a gap, and a
     * balanced low-first/high-first assignment across all slots.
     */
    fun planRound(roundSeed: String): List<TrialSlot> {
        /**
         * The ":plan" suffix keeps the plan stream apart from the per-trial seeds "$roundSeed:$i".
         */
        val rng = rngFromSeed(roundSeed + ":plan")
        val total = counts.stair + counts.check
        val checkSlots = audioPickSlots(rng, total, counts.check)
        val slots = ArrayList<TrialSlot>()
        for (i in 0 until total) {
            val isCheck = i in checkSlots
            // Every slot draws once from rng here. Those draws advance the generator before the
            // balanced assignment, so dropping them changes every planned order for a given seed.
            slots.add(TrialSlot(i, isCheck, if (isCheck) checkSoaMs else null, rng() < 0.5, "$roundSeed:$i"))
        }
        val lowFirst = audioBalancedBools(slots.size, rng)
        /**
         * Balancing happens over all slots together, checks included, so staircase trials alone
         * need not be balanced.
         */
        return slots.mapIndexed { i, slot -> slot.copy(lowFirst = lowFirst[i]) }
    }

    val roundSpec = AfcRoundSpec(
        { grid },
        startMs,
        false,
        downRule,
        AfcCounts(counts.stair, counts.check),
        checkSoaMs,
        practiceMs,
        ItiRange(itiMinMs, itiMaxMs),
        { seed ->
            planRound(seed).map { slot ->
                AfcPlanSlot(
                    if (slot.isCheck) AfcSlotKind.CHECK else AfcSlotKind.STAIRCASE,
                    mapOf("lowFirst" to JSONValue.Bool(slot.lowFirst)),
                )
            }
        },
        { soaMs, kind, seed, levelIndex, _, meta ->
            // A planned order wins; otherwise the order is drawn from the trial seed.
            val lowFirst = meta?.get("lowFirst")?.bool ?: (rngFromSeed(seed, "first")() < 0.5)
            OrderParams(
                soaMs = soaMs,
                lowFirst = lowFirst,
                isCheck = kind == AfcSlotKind.CHECK,
                isStaircase = kind == AfcSlotKind.STAIRCASE,
                staircaseIndex = levelIndex,
                seed = seed,
            )
        },
        { p, r ->
            val order = p.order
            val response = r.order
            // Null when either side carries no Order data or nothing was reported, so the trial is
            // not scored.
            if (order != null && response != null) correct(order, response) else null
        },
    )

    val thresholdSpec = ThresholdSpec(
        ModeId.ORDER,
        posterior,
        logisticLevel(family),
        HistSpec(0.0, 300.0, 0.5),
        point@{ t ->
            val order = t.params.order ?: return@point null
            // Invalid trials add no point even when an answer was recorded.
            if (!t.valid) return@point null
            val response = t.response.order ?: return@point null
            // A timeout gives a null here and therefore no point.
            correct(order, response)?.let { ThresholdPoint(order.soaMs, it, order.isCheck) }
        },
    )

    fun pooled(
        rounds: List<RoundRecord>,
        trials: List<TrialRecord>,
        settings: ProfileSettings,
        now: Instant = Instant.now(),
    ): PooledEstimate? = pooledThreshold(thresholdSpec, rounds, trials, settings, now)

    fun scoped(
        rounds: List<RoundRecord>,
        trials: List<TrialRecord>,
        now: Instant = Instant.now(),
    ): ScopedEstimate? = scopedThreshold(thresholdSpec, rounds, trials, now)

    fun summarize(roundTrials: List<TrialRecord>): ThresholdRoundSummary =
        summarizeThresholdRound(thresholdSpec, roundTrials)

    fun validate(input: ValidateInput): Validity =
        validateThreshold(thresholdSpec, input, timingReasons, maxInvalidTrials, ThresholdGateKind.CHECKS)

    // ── Timing: audio offsets from the timebase origin t0 ──────────────────────────────────────

    /** The origin `t0`: the sync time plus the fixation period rounded to whole frames. */
    fun t0(syncMs: Double, frameMs: Double): Double =
        syncMs + jsRound(fixationMs / frameMs) * frameMs

    /** The presented order: the first tone at offset 0, the second at soaMs. */
    fun toneSchedule(p: OrderParams): List<Tone> {
        val low = Tone(0.0, lowHz)
        val high = Tone(p.soaMs, highHz)
        return if (p.lowFirst) listOf(low, high) else listOf(high, low)
    }

    // ── The response window ──────────────────────────────────────────────────────────────────────

    /**
     * Responses open 250 ms after t0 or 100 ms after the second tone ends, whichever is later, and
     * time out 2500 ms after opening.
     */
    fun responseWindow(p: OrderParams, t0: Double): ResponseWindow {
        // For a 150 ms gap the second tone ends at t0 + 180, so input opens at t0 + 280 and times
        // out at t0 + 2780. For a 12 ms gap the 250 ms floor wins.
        val enableAt = maxOf(
            t0 + responseEnableMs,
            t0 + p.soaMs + toneMs + responseAfterEndMs,
        )
        return ResponseWindow(enableAt, enableAt + responseTimeoutMs)
    }

    /** The surface sends the side; null is a timeout. */
    fun response(padValue: String?): OrderResponse = OrderResponse(
        reportedLowFirst = padValue?.let { it == "low" },
    )

    /** Whether the reported first tone matches the presented one; null when nothing was reported. */
    fun correct(p: OrderParams, r: OrderResponse): Boolean? = r.reportedLowFirst?.let { it == p.lowFirst }

    /** The Order trial outcome; the trial is invalid when audio was not scheduled or no answer came. */
    fun outcome(
        plan: TrialPlan,
        t0: Double,
        scheduled: AudioScheduled?,
        answer: PadAnswer?,
        enabledAtMs: Double?,
        earlyPresses: Int,
        note: String?,
    ): TrialOutcome {
        val timing = TimingInfo(
            plannedOnsetPerfMs = t0,
            actualOnsetPerfMs = scheduled?.perfMs?.get(0),
            actualOffsetPerfMs = scheduled?.perfMs?.get(1)?.plus(toneMs),
            framesPlanned = 0,
            framesObserved = null,
            droppedFrame = false,
            audioScheduledCtxTimes = scheduled?.ctxTimes ?: emptyList(),
            audioScheduledPerfMs = scheduled?.perfMs ?: emptyList(),
            avOffsetEstMs = null,
            responseEnabledPerfMs = enabledAtMs,
            responsePerfMs = answer?.perfMs,
        )
        // A missing schedule is reported before a missing answer. Both strings must match
        // timingReasons for validation to count them as timing failures.
        val invalidReason = when {
            scheduled == null -> "audio-not-scheduled"
            answer == null -> "timeout"
            else -> null
        }
        return TrialOutcome(
            params = plan.params,
            response = response(answer?.value),
            rtMs = if (answer != null && scheduled != null) {
                // Latency runs from the first scheduled tone onset, so it includes the gap.
                answer.perfMs - scheduled.perfMs[0]
            } else {
                null
            },
            timing = timing,
            valid = invalidReason == null,
            invalidReason = invalidReason,
            inputMethod = answer?.inputMethod,
            earlyPresses = earlyPresses,
            note = if (plan.isPractice) note else null,
            noteMs = revealMs,
        )
    }

    // ── Audio samples ──────────────────────────────────────────────────────────────────────────

    /** A sine tone with raised-cosine onset and offset ramps. */
    fun toneSamples(
        hz: Double,
        sampleRate: Double,
        durationMs: Double = toneMs,
        rampMs: Double = Order.rampMs,
        amplitude: Double = toneAmplitude,
    ): FloatArray {
        // At least one sample, so a zero or tiny duration still yields a tone. At 48000 Hz the 30
        // ms default gives 1440 samples.
        val n = maxOf(1, jsRound(durationMs / 1000 * sampleRate).toInt())
        // Kept at one or more so the cosine below never divides by zero. At 48000 Hz the 2 ms ramp
        // spans 96 samples.
        val r = maxOf(1, jsRound(rampMs / 1000 * sampleRate).toInt())
        val out = FloatArray(n)
        for (i in 0 until n) {
            // Distance to the nearer end, so the onset and offset ramps mirror each other. Tones
            // shorter than two ramps never reach full amplitude.
            val edge = minOf(i, n - 1 - i)
            val env = if (edge < r) 0.5 - 0.5 * cos(Math.PI * edge / r) else 1.0
            out[i] = (amplitude * env * sin(2 * Math.PI * hz * i / sampleRate)).toFloat()
        }
        return out
    }

    /** One tone of the schedule: its onset offset from t0 and its frequency. */
    data class Tone(val offsetMs: Double, val hz: Double)

    /** A simulated listener whose chance of reporting the true order follows the psychometric curve. */
    fun observer(theta: Double = 30.0, slope: Double = 8.0, upper: Double = 0.97): (TrialParams, Rng) -> TrialResponse =
        { trial, rng ->
            val p = trial.order ?: throw IllegalArgumentException(
                "the Order observer was given ${trial.kind} params")
            val correct = if (rng() < pYes(p.soaMs, theta, slope, 0.5, upper, Direction.INCREASING)) p.lowFirst else !p.lowFirst
            OrderResponse(reportedLowFirst = correct)
        }

    /** The gap at which the logistic curve reaches [p]. */
    fun level75(theta: Double, slope: Double, upper: Double, lower: Double = 0.5, p: Double = 0.75): Double {
        // p must lie strictly between lower and upper, or the log gets zero, a negative or an
        // infinite argument. With theta 30, slope 8 and upper 0.97, this gives about 31.0 ms.
        val denom = (p - lower) / (upper - lower)
        return theta - slope * log(1.0 / denom - 1.0)
    }

    // ── Constants ──────────────────────────────────────────────────────────────────────────────

    const val background = "#202020"
    const val burnInRounds = 2
    const val checkSoaMs = 150.0
    const val downRule = 3
    const val fixationMs = 500.0
    const val foreground = "#ffffff"
    const val highHz = 2000.0
    const val itiMaxMs = 600.0
    const val itiMinMs = 300.0
    const val lowHz = 400.0
    const val maxInvalidTrials = 2
    const val minLeadMs = 5.0
    const val rampMs = 2.0
    const val reportAt = 0.75
    const val responseAfterEndMs = 100.0
    const val responseEnableMs = 250.0
    const val responseTimeoutMs = 2500.0
    const val revealMs = 900.0
    const val startMs = 35.0
    const val targetRounds = 5
    const val toneAmplitude = 0.6
    const val toneMs = 30.0
}

/** Timing-order mode. */
val orderMode: EngineMode = OrderEngineMode()
