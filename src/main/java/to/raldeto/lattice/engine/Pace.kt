/*
 * Defines Pace mode: each trial plays four clicks forming two intervals, one baseMs long and one
 * lengthened by deltaPct, separated by a pause, and the answer says whether the first was longer.
 * planRound picks check slots and balances orders, and roundSpec hands the grid, plan, param
 * building and correctness to the shared AFC round machinery. thresholdSpec turns trials into
 * points for the posterior and adds order-bias extras, which pooled, scoped, summarize and
 * validate reuse. t0, clickSchedule, responseWindow and outcome time one trial and record its
 * result, and observer simulates answers.
 */
package to.raldeto.lattice.engine

import java.time.Instant
import kotlin.math.max
import kotlin.math.min
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

val paceMode: EngineMode = PaceEngineMode()

object Pace {
    const val fixationMs = 500.0
    const val baseMs = 300.0
    const val clickMs = 10.0
    const val pauseMs = 700.0
    const val minLeadMs = 5.0
    const val itiMinMs = 300.0
    const val itiMaxMs = 600.0
    const val responseAfterLastClickMs = 250.0
    const val responseTimeoutMs = 2500.0
    const val revealMs = 900.0
    const val foreground = "#ffffff"
    const val background = "#202020"

    // Staircase levels, in percent by which one interval is lengthened; startPct 15 sits on this
    // grid.
    val grid = listOf(2.0, 3.0, 4.0, 5.0, 7.0, 9.0, 12.0, 15.0, 20.0, 25.0, 30.0, 40.0)
    const val startPct = 15.0
    const val downRule = 3
    const val reportAt = 0.75
    const val targetRounds = 6
    const val burnInRounds = 2
    data class Counts(val stair: Int, val check: Int)
    // Seven staircase and two check trials, so nine per round; PaceEngineMode.trialsPerRound uses
    // the same sum.
    val counts = Counts(stair = 7, check = 2)
    const val checkPct = 40.0
    const val maxInvalidTrials = 2

    // Posterior grid over threshold, slope and upper values; lower 0.5 is the chance rate for a
    // two-way answer.
    val posterior = PsychometricConfig(
        thresholdGrid = gridRange(0.5, 60.0, 0.25),
        slopeGrid = listOf(1.0, 2.0, 4.0, 7.0, 12.0),
        upperGrid = listOf(0.9, 0.95, 0.99),
        lower = 0.5, direction = Direction.INCREASING,
    )

    val family = ThresholdFamilyConfig(posterior, reportAt, targetRounds, minCheckAccuracy = 0.6)

    val practicePct = listOf(40.0, 40.0, 40.0)

    // Exactly the two invalid reasons that outcome can set.
    val timingReasons = listOf("audio-not-scheduled", "timeout")

    // Pad values; response maps "first" to true and any other non-null value to false.
    val padValues = listOf("first", "second")

    // Check positions and orders all come from one rng seeded with roundSeed plus ":plan". The
    // per-slot rng() draws for longerFirst are overwritten by audioBalancedBools, but they still
    // advance rng before it is passed on, so removing them would change what that call receives.
    fun planRound(roundSeed: String): List<TrialSlot> {
        val rng = rngFromSeed("$roundSeed:plan")
        val paceTotal = counts.stair + counts.check
        val checkSlots = audioPickSlots(rng, paceTotal, counts.check)
        val trials = (0 until paceTotal).map { i ->
            val isCheck = i in checkSlots
            TrialSlot(
                index = i, isCheck = isCheck,
                deltaPct = if (isCheck) checkPct else null,
                longerFirst = rng() < 0.5, seed = "$roundSeed:$i",
            )
        }
        val balanced = audioBalancedBools(trials.size, rng)
        return trials.mapIndexed { i, t -> t.copy(longerFirst = balanced[i]) }
    }

    // Example: deltaPct 15 with longerFirst true gives intervals of 345 and 300 ms and clicks at
    // 0, 345, 1045 and 1345.
    fun clickTimes(deltaPct: Double, longerFirst: Boolean): List<Double> {
        val shorter = baseMs
        val longer = baseMs * (1 + deltaPct / 100)
        val ioi1 = if (longerFirst) longer else shorter
        val ioi2 = if (longerFirst) shorter else longer
        val click1 = 0.0
        val click2 = click1 + ioi1
        val click3 = click2 + pauseMs
        val click4 = click3 + ioi2
        return listOf(click1, click2, click3, click4)
    }

    // Null when no answer was given; otherwise true if the reported order matches longerFirst.
    fun correct(p: PaceParams, r: PaceResponse): Boolean? =
        r.reportedFirstLonger?.let { it == p.longerFirst }

    data class Bias(val saidSecond: Double?, val accLongerFirst: Double?, val accLongerSecond: Double?)

    // Uses only valid, non-practice staircase trials with pace params and a non-null answer.
    // saidSecond is the share answering second, and each accuracy is null when no trial had that
    // order.
    fun bias(trials: List<TrialRecord>): Bias {
        val scored = trials.mapNotNull { t ->
            val p = t.params.pace ?: return@mapNotNull null
            if (!t.valid || t.isPractice || !p.isStaircase) return@mapNotNull null
            val r = t.response.pace ?: return@mapNotNull null
            if (r.reportedFirstLonger == null) return@mapNotNull null
            p to r
        }
        fun accOf(longer: Boolean): Double? {
            val g = scored.filter { it.first.longerFirst == longer }
            return if (g.isEmpty()) null else g.count { correct(it.first, it.second) == true }.toDouble() / g.size
        }
        return Bias(
            saidSecond = if (scored.isEmpty()) null else scored.count { it.second.reportedFirstLonger == false }.toDouble() / scored.size,
            accLongerFirst = accOf(true), accLongerSecond = accOf(false),
        )
    }

    // Valid trials with pace params and a non-null answer become points at deltaPct, with checks
    // flagged as catch trials. msEquivalent turns the fitted median percent into ms, so a median
    // of 10 on baseMs 300 gives 30 ms.
    val thresholdSpec = ThresholdSpec(
        mode = ModeId.PACE,
        cfg = posterior,
        level = logisticLevel(family),
        hist = HistSpec(0.0, 100.0, 0.25),
        point = { t ->
            val p = t.params.pace
            val r = t.response.pace
            val ok = if (p != null && t.valid && r != null) correct(p, r) else null
            if (p != null && ok != null) ThresholdPoint(x = p.deltaPct, correct = ok, catchTrial = p.isCheck) else null
        },
        extras = { fit, trials ->
            val b = bias(trials)
            linkedMapOf(
                "msEquivalent" to (fit.derived?.let { it.median * baseMs / 100 }),
                "saidSecond" to b.saidSecond,
                "accLongerFirst" to b.accLongerFirst,
                "accLongerSecond" to b.accLongerSecond,
            )
        },
    )

    // Params take longerFirst from the planned slot's attrs; when that attr is absent they fall
    // back to a draw from the seed's "order" stream. practiceIndex is stored as staircaseIndex.
    val roundSpec = AfcRoundSpec(
        grid = { _ -> grid },
        startLevel = startPct, harderIsUp = false, downRule = downRule,
        counts = AfcCounts(stair = counts.stair, checks = counts.check),
        checkLevel = checkPct,
        practiceLevels = practicePct,
        itiMs = ItiRange(min = itiMinMs, max = itiMaxMs),
        plan = { roundSeed ->
            planRound(roundSeed).map { s ->
                AfcPlanSlot(
                    kind = if (s.isCheck) AfcSlotKind.CHECK else AfcSlotKind.STAIRCASE,
                    attrs = mapOf("longerFirst" to JSONValue.Bool(s.longerFirst)),
                )
            }
        },
        params = { value, kind, seed, practiceIndex, _, extra ->
            val rawOrder = extra?.get("longerFirst")?.bool
            val longerFirst = rawOrder ?: (rngFromSeed(seed, "order")() < 0.5)
            PaceParams(
                deltaPct = value, longerFirst = longerFirst,
                isCheck = kind == AfcSlotKind.CHECK, isStaircase = kind == AfcSlotKind.STAIRCASE,
                staircaseIndex = practiceIndex, seed = seed,
            )
        },
        correct = { p, r -> val pp = p.pace; val rr = r.pace; if (pp == null || rr == null) null else correct(pp, rr) },
    )

    fun pooled(rounds: List<RoundRecord>, trials: List<TrialRecord>, settings: ProfileSettings, now: Instant = Instant.now()): PooledEstimate? =
        pooledThreshold(thresholdSpec, rounds, trials, settings, now)

    fun scoped(rounds: List<RoundRecord>, trials: List<TrialRecord>, now: Instant = Instant.now()): ScopedEstimate? =
        scopedThreshold(thresholdSpec, rounds, trials, now)

    fun summarize(roundTrials: List<TrialRecord>): ThresholdRoundSummary = summarizeThresholdRound(thresholdSpec, roundTrials)

    fun validate(input: ValidateInput): Validity = validateThreshold(thresholdSpec, input, timingReasons, maxInvalidTrials, ThresholdGateKind.CHECKS)

    // Fixation is rounded to whole frames before being added to syncMs: frameMs 16 gives 500/16 =
    // 31.25, rounded to 31 frames, so the first click lands 496 ms after sync.
    fun t0(syncMs: Double, frameMs: Double): Double {
        val firstClick = jsRound(fixationMs / frameMs) * frameMs
        return syncMs + firstClick
    }

    fun clickSchedule(p: PaceParams): List<Double> = clickTimes(p.deltaPct, p.longerFirst)

    // Opens 250 ms after the last click and lasts 2500 ms; with t0 1000 and the 1345 ms schedule
    // above, it runs from 2595 to 5095.
    fun responseWindow(p: PaceParams, t0: Double): ResponseWindow {
        val start = t0 + clickSchedule(p).last() + responseAfterLastClickMs
        return ResponseWindow(start, start + responseTimeoutMs)
    }

    fun response(padValue: String?): PaceResponse =
        PaceResponse(reportedFirstLonger = padValue?.let { it == "first" })

    // Expects scheduled.perfMs to hold four click times; onset is the first, and offset is the
    // fourth plus clickMs.
    fun outcome(plan: TrialPlan, t0: Double, scheduled: AudioScheduled?, answer: PadAnswer?, enabledAtMs: Double?, earlyPresses: Int, note: String?): TrialOutcome {
        val onset1 = scheduled?.perfMs?.get(0)
        val offsetLast = scheduled?.let { it.perfMs[3] + clickMs }
        val timing = TimingInfo(
            plannedOnsetPerfMs = t0,
            actualOnsetPerfMs = onset1,
            actualOffsetPerfMs = offsetLast,
            0,
            null,
            false,
            audioScheduledCtxTimes = scheduled?.ctxTimes ?: emptyList(),
            audioScheduledPerfMs = scheduled?.perfMs ?: emptyList(),
            null,
            responseEnabledPerfMs = enabledAtMs,
            responsePerfMs = answer?.perfMs,
        )
        // Missing audio is checked before a missing answer, so an unscheduled trial is never
        // counted as a timeout.
        val invalidReason = when {
            scheduled == null -> "audio-not-scheduled"
            answer == null -> "timeout"
            else -> null
        }
        // Reaction time runs from the fourth click's onset, not from the start of the response
        // window.
        val rt = if (answer != null && scheduled != null) answer.perfMs - scheduled.perfMs[3] else null
        return TrialOutcome(
            params = plan.params, response = response(answer?.value),
            rtMs = rt, timing = timing,
            valid = invalidReason == null, invalidReason = invalidReason,
            inputMethod = answer?.inputMethod,
            earlyPresses = earlyPresses,
            note = if (plan.isPractice) note else null,
            noteMs = revealMs,
        )
    }

    // Throws on non-pace params. The draw succeeds with probability pYes at deltaPct, shifted by
    // orderBias and clamped to 0.001..0.999, and a success makes the answer match longerFirst.
    fun observer(
        theta: Double = 7.0,
        slope: Double = 2.0,
        upper: Double = 0.97,
        orderBias: Double = 0.0,
    ): (TrialParams, Rng) -> TrialResponse = { tp, rng ->
        val p = tp.pace ?: throw IllegalArgumentException("the Pace observer was given ${tp.kind} params")
        var pSecond = pYes(p.deltaPct, theta, slope, 0.5, upper, Direction.INCREASING)
        pSecond = min(0.999, max(0.001, pSecond + if (p.longerFirst) -orderBias else orderBias))
        val saidSecond = rng() < pSecond
        val reportedFirstLonger = if (saidSecond) p.longerFirst else p.longerFirst.not()
        PaceResponse(reportedFirstLonger = reportedFirstLonger)
    }

    // EncodeDefault keeps deltaPct in serialized output even when it holds the default null.
    @OptIn(ExperimentalSerializationApi::class)
    @Serializable
    data class TrialSlot(
        val index: Int,
        val isCheck: Boolean,
        @EncodeDefault val deltaPct: Double? = null,
        val longerFirst: Boolean,
        val seed: String,
    )
}
