/*
 * Runs hold, inspect, bind, trace and merge through one table-driven test, then checks the parts
 * each mode has of its own. Each Case pairs a mode with its simulator and an able and a poor
 * ability. Five rounds of each go onto separate SimStates, and the pooled medians must be ordered
 * the way higherIsBetter says. Later tests drive the controllers directly with hand-made
 * TrialOutcome values to check staircase steps, catch and practice levels, and validity gates.
 * They also check that each outcome helper ranks a dropped frame above a timeout.
 */
package to.raldeto.lattice.engine

import java.time.Instant
import kotlinx.serialization.builtins.ListSerializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Hold, inspect, bind, trace and merge: planned, answered by their own observers, scored, pooled. */
class MemoryModesTest {
    private val now = Instant.parse("2026-03-01T12:00:00Z")

    /** One mode with its own simulator: `run(state, ability, round)`, an able and a poor ability. */
    private class Case(
        val id: ModeId,
        val able: Double,
        val poor: Double,
        /** true when a larger pooled median means a better observer. */
        val higherIsBetter: Boolean,
        val run: (SimState, Double, Int) -> SimRound,
    )

    /**
     * Each simulator gets the ability under its own parameter name: k for hold, theta for inspect
     * and merge, hitSwap for bind, tau for trace. Each mode uses its own seed prefix and rng
     * offset.
     */
    private val cases = listOf(
        Case(ModeId.HOLD, 6.0, 2.0, true) { s, k, i ->
            simulateHoldRound(s, slotObserver(k = k), "h$i", 10L + i)
        },
        Case(ModeId.INSPECT, 25.0, 90.0, false) { s, theta, i ->
            simulateInspectRound(s, logisticInspector(theta = theta), "i$i", 20L + i)
        },
        Case(ModeId.BIND, 0.85, 0.35, false) { s, hitSwap, i ->
            simulateBindRound(s, Bind.observer(hitSwap = hitSwap), "b$i", 30L + i)
        },
        Case(ModeId.TRACE, 600.0, 80.0, true) { s, tau, i ->
            simulateTraceRound(state = s, observer = Trace.decayObserver(tau = tau), seed = "t$i", rngSeed = 40L + i)
        },
        Case(ModeId.MERGE, 160.0, 40.0, true) { s, theta, i ->
            simulateRound(mergeMode, s, SimOptions("m$i", 50L + i), answering(Merge.observer(theta = theta)))
        },
    )

    @Test
    fun roundsArePlannedScoredAndPooledByAbility() {
        for (c in cases) {
            val mode = engineMode(c.id)!!
            val plan = mode.planRound(PlanContext("plan", DeviceInfo.simulated(), null, false))
            assertEquals(mode.trialsPerRound, plan.totalTrials)
            assertEquals(c.id.rawValue, plan.nextTrial(0).params.kind)

            val able = SimState()
            val poor = SimState()
            // Able and poor rounds alternate but go onto separate states; only the able rounds
            // have to score as valid.
            repeat(5) { i ->
                assertScoredRound(c.run(able, c.able, i))
                c.run(poor, c.poor, i)
            }
            assertEquals(c.id.rawValue, able.rounds.last().summary!!.kind)
            val a = mode.pool(able.rounds, able.trials, ProfileSettings.default, now)!!
            val p = mode.pool(poor.rounds, poor.trials, ProfileSettings.default, now)!!
            assertEquals(5, a.validRounds)
            // The expected order flips with higherIsBetter: for inspect and bind, the able median
            // must be the lower one.
            assertTrue("${c.id}: ${a.median} vs ${p.median}", (a.median > p.median) == c.higherIsBetter)
            assertTrue(a.ci80[0] <= a.median && a.median <= a.ci80[1])
            assertTrue(mode.scoped(able.rounds, able.trials, now)!!.marginal.marginal.sum() > 0.99)
            // The mode's params, responses and summaries survive the store's JSON.
            val trials = ListSerializer(TrialRecord.serializer())
            assertEquals(able.trials, latticeJson.decodeFromString(trials, latticeJson.encodeToString(trials, able.trials)))
            val rounds = ListSerializer(RoundRecord.serializer())
            assertEquals(able.rounds, latticeJson.decodeFromString(rounds, latticeJson.encodeToString(rounds, able.rounds)))
        }
    }

    /**
     * No pooled result is passed, so plans start at their default levels; tests copy this context
     * with practice = true to get practice plans.
     */
    private val ctx = PlanContext("s", DeviceInfo.simulated(), null, false)
    /**
     * All-zero timing, because these tests look only at levels and responses.
     */
    private val timing = simTiming(0.0, 0.0, 0.0, 0.0)

    @Test
    fun holdSpanClimbsAfterTwoCorrectAndDropsAfterAMiss() {
        val c = holdMode.planRound(ctx) as HoldRoundController
        // Says "different" exactly when the display changed if a right answer is wanted, and the
        // opposite otherwise; it returns the n that was shown.
        fun answer(i: Int, correct: Boolean): Int {
            val p = c.nextTrial(i).params.hold!!
            val said = if (p.change == correct) "different" else "same"
            c.afterTrial(i, TrialOutcome(p, HoldResponse(said), 600.0, timing, true, null, null))
            return p.n
        }
        val stairs = c.slots.indices.filter { c.slots[it].kind == HoldSlotKind.STAIRCASE }
        // The levels shown are 3 and 3, then 4 after two right answers, then 3 after the miss.
        assertEquals(listOf(3, 3, 4, 3), stairs.take(4).zip(listOf(true, true, false, true)) { i, ok -> answer(i, ok) })
        // Catch trials show one square and never move the staircase.
        val catches = c.slots.indices.filter { c.slots[it].kind == HoldSlotKind.CATCH }
        assertEquals(listOf(1, 1), catches.map { answer(it, true) })
        // After the catch trials the staircase is still at 3.
        assertEquals(3.0, c.staircase.current, 0.0)

        // Materializing places n squares inside the region, normalized to it.
        val m = materializeHoldParams(c.nextTrial(stairs[4]).params.hold!!, holdSimGeometry)
        assertEquals(3, m.params.positions.size)
        assertTrue(m.params.positions.flatten().all { it in 0.0..1.0 })
        assertEquals(holdSimGeometry.region, m.params.regionPx)
        assertEquals(holdSimGeometry.side, m.params.sidePx, 0.0)
        // The next round starts at twice the pooled span, clamped to 3..10.
        assertEquals(listOf(3, 5, 10), listOf(null, 2.6, 40.0).map { nextHoldStartN(it) })
    }

    @Test
    fun inspectExposureStepsCoarseThenFineAndCatchesStayLong() {
        val c = InspectRoundController(ctx)
        fun answer(i: Int, correct: Boolean): Int {
            val p = c.nextTrial(i).params.inspect!!
            // A wrong answer names the side that is not the longer one.
            val side = if (correct) p.longer else if (p.longer == Side.LEFT) Side.RIGHT else Side.LEFT
            c.afterTrial(i, TrialOutcome(p, InspectResponse(side), 600.0, timing, true, null, null))
            return p.exposureFrames
        }
        val stairs = c.slots.indices.filter { c.slots[it].kind == InspectSlotKind.STAIRCASE }
        val answers = listOf(true, true, true, false, true, true, true)
        // 133 ms starts at 8 frames; three correct step 2 frames shorter, and after the first
        // reversal the step is 1 frame.
        assertEquals(listOf(8, 8, 8, 6, 7, 7, 7), stairs.zip(answers) { i, ok -> answer(i, ok) })
        // The last three right answers at 7 step down by one frame, to 6.
        assertEquals(6.0, c.staircase.current, 0.0)
        val catch = c.nextTrial(c.slots.indexOfFirst { it.kind == InspectSlotKind.CATCH }).params.inspect!!
        assertEquals(30, catch.exposureFrames)
        assertTrue(catch.catchTrial && !catch.isStaircase)
        val practice = InspectRoundController(ctx.copy(practice = true))
        // Practice rounds use fixed exposures of 18, 18, 9 and 9 frames.
        assertEquals(listOf(18, 18, 9, 9), (0 until 4).map { practice.nextTrial(it).params.inspect!!.exposureFrames })
    }

    @Test
    fun bindGatesVoidMissedChecksAndFalseAlarmBias() {
        val state = SimState()
        val r = simulateBindRound(state, Bind.observer(), "b", 1L)
        val summary = r.finalized.round.summary as BindRoundSummary
        // The round has three feature trials, three swap trials and three same trials, and its
        // check was answered correctly.
        assertEquals(listOf(3, 3, 3), listOf(summary.feature.n, summary.swap.n, summary.same.n))
        assertEquals(true, summary.checkCorrect)

        // An observer who misses every check voids each round at once.
        val missed = simulateBindRound(SimState(), Bind.observer(check = 0.0), "b", 1L)
        // A missed check voids the round by itself, with check-acute as its only reason.
        assertEquals(listOf("check-acute"), missed.finalized.round.invalidReasons)
        assertEquals(false, (missed.finalized.round.summary as BindRoundSummary).checkCorrect)

        // "Changed" on every same trial: the third round fills the 9-trial window and is voided.
        val biased = SimState()
        repeat(3) { simulateBindRound(biased, Bind.observer(falseAlarm = 1.0), "f$it", 2L + it) }
        assertEquals(listOf(emptyList(), emptyList(), listOf("catch-bias")), biased.rounds.map { it.invalidReasons })
    }

    @Test
    fun traceAndMergeStartAtTheirStartLevelWithChecksAtZero() {
        val trace = traceMode.planRound(ctx)
        val traced = (0 until trace.totalTrials).map { trace.nextTrial(it).params.trace!! }
        // Every staircase trace trial starts at 150 ms, and the two checks use no delay.
        assertEquals(listOf(150.0), traced.filter { it.isStaircase }.map { it.delayMs }.distinct())
        assertEquals(listOf(0.0, 0.0), traced.filter { it.isCheck }.map { it.delayMs })
        assertEquals(9, traced.first { it.isStaircase }.delayFrames)
        val merge = mergeMode.planRound(ctx)
        val merged = (0 until merge.totalTrials).map { merge.nextTrial(it).params.merge!! }
        assertEquals(listOf(5), merged.filter { it.isStaircase }.map { it.isiFrames }.distinct())
        assertEquals(listOf(0.0, 0.0), merged.filter { it.isCheck }.map { it.isiMs })
        val practice = ctx.copy(practice = true)
        // Practice plans follow the fixed lists Trace.practiceDelayMs and Merge.practiceIsiMs in
        // order.
        assertEquals(Trace.practiceDelayMs, (0 until 3).map { traceMode.planRound(practice).nextTrial(it).params.trace!!.delayMs })
        assertEquals(Merge.practiceIsiMs, (0 until 3).map { mergeMode.planRound(practice).nextTrial(it).params.merge!!.isiMs })
        // A timeout gives no answer to score, "?" counts as wrong.
        assertNull(Trace.correct(traced[0], TraceResponse(Answer.Timeout)))
        assertEquals(false, Trace.correct(traced[0], TraceResponse(Answer.Unknown)))
        // A merge response with no number gives no score.
        assertNull(Merge.correct(merged[0], MergeResponse(null)))
    }

    @Test
    fun outcomesRankDroppedFramesAboveTimeouts() {
        val tap = PadAnswer("different", 2500.0, InputMethod.TOUCH)
        val hp = holdMode.planRound(ctx).nextTrial(0)
        fun hold(dropped: Boolean, a: PadAnswer?) =
            Hold.outcome(hp, hp.params.hold!!, 0.0, 1.0, 151.0, 1050.0, 63, dropped, 1060.0, a, 1, "note")
        val held = hold(false, tap)
        assertTrue(held.valid)
        assertEquals(HoldResponse("different"), held.response)
        // rt is measured from the test onset: 2500 − 1050 = 1450.
        assertEquals(1450.0, held.rtMs!!, 1e-9)
        assertEquals(listOf(1050.0, 1060.0, 2500.0), with(held.timing) { listOf(testOnsetPerfMs, responseEnabledPerfMs, responsePerfMs) })
        assertNull(held.note)
        // A dropped frame outranks a missing answer, and a plain timeout leaves reported null.
        assertEquals(listOf("dropped-frame", "timeout"), listOf(hold(true, null), hold(false, null)).map { it.invalidReason })
        assertNull((hold(false, null).response as HoldResponse).reported)

        val ip = InspectRoundController(ctx).nextTrial(0)
        fun inspect(dropped: Boolean, a: PadAnswer?) =
            Inspect.outcome(ip, 0.0, 1.0, 400.0, 120.0, 24, dropped, 500.0, a, 0, null)
        val looked = inspect(false, tap.copy(value = "right"))
        assertEquals(InspectResponse(Side.RIGHT), looked.response)
        // rt here is the tap at 2500 less the 1.0 start passed in, so 2499.
        assertEquals(2499.0, looked.rtMs!!, 1e-9)
        assertEquals(listOf(400.0, 120.0), listOf(looked.timing.actualOffsetPerfMs, looked.timing.maskOnsetPerfMs))
        assertEquals(listOf("dropped-frame", "timeout"), listOf(inspect(true, null), inspect(false, null)).map { it.invalidReason })

        val mp = mergeMode.planRound(ctx.copy(practice = true)).nextTrial(0)
        val shown = Shown(1000.0, 1100.0, listOf(1000.0, 1016.7), 2, false)
        // The 1400 passed in becomes the rt, and the "ring" note is kept on the outcome.
        val merged = Merge.outcome(mp, 990.0, shown, tap.copy(value = "7"), 1400.0, 0, "ring")
        assertEquals(MergeResponse(7), merged.response)
        assertEquals(1400.0, merged.rtMs!!, 1e-9)
        assertEquals("ring", merged.note)
        assertEquals(listOf(1000.0), merged.timing.itemOnsetsPerfMs)
        // A dropped flag on Shown makes the outcome invalid, even with no answer given.
        assertFalse(Merge.outcome(mp, 990.0, shown.copy(dropped = true), null, null, 0, null).valid)
    }
}
