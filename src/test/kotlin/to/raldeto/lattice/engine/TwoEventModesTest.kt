/*
 * Tests the gap and flicker modes, which share the two-event round logic. One shared routine plans
 * a round, checks the mix of staircase and catch trials, simulates four rounds at an able and a
 * poor threshold and compares the pooled medians. Other cases drive TwoEventRoundController step
 * by step, and check catch placement, the acute and rolling catch gates, the timing-fault limit,
 * frame snapping and the comparison keys. The condition constants come from TwoEventCondition.
 */
package to.raldeto.lattice.engine

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import to.raldeto.lattice.engine.TwoEventCondition.SINGLE
import to.raldeto.lattice.engine.TwoEventCondition.STAIR
import to.raldeto.lattice.engine.TwoEventCondition.WIDE

/** Gap and flicker: two-event rounds (staircase plus SINGLE/WIDE catches) on TwoEventRoundController. */
class TwoEventModesTest {
    private val now = Instant.parse("2026-03-01T12:00:00Z")

    /** Plans, runs four rounds at an able and a poor threshold, and compares the pooled estimates. */
    private fun plansScoresAndPools(id: ModeId, able: Double, poor: Double, slope: Double) {
        // The cast exposes spec, which maps each trial's params back to its condition.
        val mode = engineMode(id) as TwoEventEngineMode
        val plan = mode.planRound(PlanContext("plan", DeviceInfo.simulated(), null, false))
        assertEquals(14, plan.totalTrials)
        val conds = (0 until 14).map { mode.spec.conditionOf(plan.nextTrial(it).params) }
        // Ten staircase trials, two SINGLE catches and two WIDE catches.
        assertEquals(listOf(10, 2, 2), listOf(STAIR, SINGLE, WIDE).map { c -> conds.count { it == c } })

        // Each theta gets a fresh state with four rounds on seeds 100 to 103, so the able and poor
        // runs share no history.
        fun run(theta: Double) = SimState().also { st ->
            repeat(4) { i ->
                val r = simulateTwoEventRound(mode, st, fusionObserver(theta, slope), "r$i", 100L + i)
                assertScoredRound(r)
                val s = r.finalized.round.summary as TwoEventRoundSummary
                assertEquals(id.rawValue, s.kind)
                assertEquals(10, s.stairTrials)
                assertEquals(2, s.catchWide.n)
            }
        }
        val a = run(able)
        val p = run(poor)
        val pa = mode.pool(a.rounds, a.trials, ProfileSettings.default, now)!!
        val pp = mode.pool(p.rounds, p.trials, ProfileSettings.default, now)!!
        assertEquals(4, pa.validRounds)
        // The lower threshold must pool to the lower median.
        assertTrue("$id: ${pa.median} vs ${pp.median}", pa.median < pp.median)
        assertTrue(pa.ci80[0] <= pa.median && pa.median <= pa.ci80[1])
        assertTrue(mode.scoped(a.rounds, a.trials, now)!!.marginal.marginal.sum() > 0.99)
    }

    @Test
    fun gapRoundsArePlannedScoredAndPooledByAbility() = plansScoresAndPools(ModeId.GAP, 3.0, 12.0, 1.0)

    @Test
    fun flickerRoundsArePlannedScoredAndPooledByAbility() = plansScoresAndPools(ModeId.FLICKER, 25.0, 65.0, 5.0)

    @Test
    fun stairStepsDownOnTwoAndShrinksItsStepAfterTwoReversals() {
        // The cast exposes slots, startMs and the staircase, so single trials can be fed back by
        // hand.
        val ctl = gapMode.planRound(PlanContext("s", DeviceInfo.simulated(), null, false)) as TwoEventRoundController
        val i = ctl.slots.indexOfFirst { it.condition == STAIR }
        assertEquals(6.0, ctl.startMs, 0.0)
        // Responses 2, 1, 2 move the staircase 6 → 4 → 6 → 5. Each answer reverses direction, and
        // one grid index is 1 ms at these values.
        val stepped = listOf(2, 1, 2).map { reported ->
            ctl.afterTrial(i, TrialOutcome(ctl.nextTrial(i).params, OneTwoResponse(reported), 700.0,
                simTiming(0.0, 0.0, 0.0, 0.0), true, null, null))
            ctl.staircase.current
        }
        // Two steps of 2 grid indices, then one index once two reversals are in.
        assertEquals(listOf(4.0, 6.0, 5.0), stepped)
    }

    @Test
    fun catchesAreNeverFirstOrAdjacentAndWideUsesTheConfiguredValue() {
        // Twenty seeds check the placement rules across many shuffles.
        repeat(20) { n ->
            val plan = planTwoEventRound("seed$n", Gap.config)
            assertEquals(14, plan.size)
            val catches = plan.filter { it.condition != STAIR }
            assertEquals(4, catches.size)
            // Neither of the first two trials is ever a catch.
            assertTrue(catches.all { it.index >= 2 })
            // Consecutive catches are always at least two indices apart.
            assertTrue(catches.zipWithNext().all { (a, b) -> b.index - a.index > 1 })
            assertTrue(plan.filter { it.condition == WIDE }.all { it.valueMs == 30.0 })
        }
    }

    /**
     * two means the catch was answered "two", and passed means the catch's round passed the acute
     * gate. The remaining fields are fixed.
     */
    private fun catch(c: TwoEventCondition, two: Boolean, passed: Boolean = true) =
        TwoEventTrialForScore(c, null, two, 0, true, passed)

    @Test
    fun gateMarksAcuteFailsAndRollingRatesOnlyFromSixCatches() {
        val cfg = Gap.config
        val biased = List(8) { catch(SINGLE, true) }
        // An acute fail adds only acute marks, even over a biased history.
        assertEquals(listOf("catch:bias", "catch:sensitivity"),
            gateTwoEvent(List(2) { catch(SINGLE, true) } + List(2) { catch(WIDE, false) }, biased, cfg).validity.reasons)
        // 2 of 6 singles say "two": under the 0.35 limit.
        val ok = gateTwoEvent(listOf(catch(SINGLE, true), catch(SINGLE, false)), List(4) { catch(SINGLE, it == 0) }, cfg)
        assertEquals(2.0 / 6, ok.biasRate!!, 1e-9)
        assertTrue(ok.validity.valid)
        // Five of six singles answered "two" exceed the limit and give a rolling bias mark.
        assertEquals(listOf("rolling:bias"),
            gateTwoEvent(listOf(catch(SINGLE, true), catch(SINGLE, false)), List(4) { catch(SINGLE, true) }, cfg).validity.reasons)
        // Catches of rounds that failed the acute gate stay out, leaving too few for a rate.
        val few = gateTwoEvent(listOf(catch(SINGLE, false)), List(8) { catch(SINGLE, true, passed = false) }, cfg)
        assertNull(few.biasRate)
        assertTrue(few.validity.valid)
    }

    @Test
    fun timingFaultsAboveTheLimitInvalidateAndPracticeSkipsTheGate() {
        val trials = simulateTwoEventRound(gapMode, SimState(), fusionObserver(3.0, 1.0), "r", 1L).trials
        // The first three trials are marked as dropped frames.
        val faulty = trials.mapIndexed { i, t ->
            if (i < 3) t.copy(valid = false, invalidReason = "dropped-frame") else t
        }
        // Three faulty trials fail on timing; dropping one of them leaves two, which pass.
        assertEquals(listOf("timing"), gapMode.validate(ValidateInput(faulty, emptyList(), emptyList(), null, false)).reasons)
        assertTrue(gapMode.validate(ValidateInput(faulty.drop(1), emptyList(), emptyList(), null, false)).valid)
        // Answering "two" everywhere fails the bias gate through the SINGLE catches, and the
        // practice flag skips the gate.
        val yesToAll = trials.map { it.copy(response = OneTwoResponse(2)) }
        assertEquals(listOf("catch:bias"), gapMode.validate(ValidateInput(yesToAll, emptyList(), emptyList(), null, false)).reasons)
        assertTrue(gapMode.validate(ValidateInput(yesToAll, emptyList(), emptyList(), null, true)).valid)
    }

    @Test
    fun flickerSnapsGapsToFramesAndRoundsAreComparedByRefreshOrAudioClass() {
        val frameMs = 1000.0 / 60
        val wide = Flicker.spec.params(WIDE, 40.0, frameMs, null) as FlickerParams
        // At 60 Hz, 40 ms is 2.4 frames, which snaps to 2 frames, or 33.333 ms.
        assertEquals(2, wide.gapFrames)
        assertEquals(33.333, wide.gapMs!!, 0.0)
        assertEquals(4, Flicker.framePlan(wide).size)
        // A SINGLE trial has no gap, so gapMs is null.
        assertNull((Flicker.spec.params(SINGLE, 40.0, frameMs, null) as FlickerParams).gapMs)
        assertEquals(14, Flicker.grid(1000.0 / 144).size)
        // The second tone starts at 16 ms: the first tone's 10 ms plus the 6 ms gap.
        assertEquals(listOf(Gap.Sound(0.0, 10.0), Gap.Sound(16.0, 10.0)),
            Gap.schedule(GapParams(condition = WIDE, gapMs = 6.0, isStaircase = false)))

        val round = simulateTwoEventRound(gapMode, SimState(), fusionObserver(3.0, 1.0), "r", 1L,
            refreshHz = 100.0, audioPath = AudioPath.BLUETOOTH).finalized.round
        // The round ran at 100 Hz over Bluetooth. Gap keys it by audio class and flicker keys it
        // by refresh class.
        assertEquals("headphones", gapMode.comparisonKey(round))
        assertEquals("90", flickerMode.comparisonKey(round))
    }
}
