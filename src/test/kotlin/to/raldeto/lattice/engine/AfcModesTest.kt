/*
 * Checks the beat, pace and order modes end to end through the shared simulation helpers. Each
 * round is planned, answered by the mode's own threshold observer, finalized and then pooled. A
 * table of cases lets one test loop over all three modes with an able and a poor threshold. For
 * these modes a lower pooled median is the better result. Further tests cover practice rounds,
 * which use fixed levels, and rounds voided by timeouts or by wrong check answers.
 */
package to.raldeto.lattice.engine

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Beat, pace and order: adaptive two/three-choice rounds on AfcRoundController. */
class AfcModesTest {
    /**
     * A fixed clock for pool and scoped, so their results don't depend on when the test runs.
     */
    private val now = Instant.parse("2026-03-01T12:00:00Z")

    /** Each mode's own observer at a given threshold, with an able and a poor threshold. */
    private class Case(val id: ModeId, val spec: ThresholdSpec,
                       val observer: (Double) -> (TrialParams, Rng) -> TrialResponse, val able: Double, val poor: Double)

    /**
     * In each case able is below poor, matching the assertion that the able pooled median is the
     * lower one.
     */
    private val cases = listOf(
        Case(ModeId.BEAT, Beat.thresholdSpec, { Beat.observer(theta = it) }, 4.0, 20.0),
        Case(ModeId.PACE, Pace.thresholdSpec, { Pace.observer(theta = it) }, 4.0, 20.0),
        Case(ModeId.ORDER, Order.thresholdSpec, { Order.observer(theta = it) }, 10.0, 60.0),
    )

    @Test
    fun roundsArePlannedScoredAndPooledByAbility() {
        for (c in cases) {
            val mode = engineMode(c.id)!!
            val plan = mode.planRound(PlanContext("plan", DeviceInfo.simulated(), null, false))
            assertEquals(mode.trialsPerRound, plan.totalTrials)
            // The first trial's params carry the mode's raw id as kind, the same value the round
            // summary carries.
            assertEquals(c.id.rawValue, plan.nextTrial(0).params.kind)

            val able = SimState()
            val rounds = simRounds(mode, 4, answering(c.observer(c.able)), able)
            rounds.forEach { assertScoredRound(it) }
            val summary = rounds.last().finalized.round.summary as ThresholdRoundSummary
            assertEquals(c.id.rawValue, summary.kind)
            assertEquals(mode.trialsPerRound, summary.trials)
            // Right answers make the staircase harder: the level falls from the start.
            val stair = rounds[0].trials.mapNotNull { c.spec.point(it) }.filter { !it.catchTrial }.map { it.x }
            assertTrue("${c.id}: $stair", stair.last() < stair.first())
            // The first two valid rounds are burn-in.
            assertEquals(listOf(true, true, false, false), able.rounds.map { it.burnIn })

            val poor = SimState()
            simRounds(mode, 4, answering(c.observer(c.poor)), poor)
            // Both states hold four rounds. validRounds is still 4 for the able state, although
            // two of its rounds are burn-in.
            val a = mode.pool(able.rounds, able.trials, ProfileSettings.default, now)!!
            val p = mode.pool(poor.rounds, poor.trials, ProfileSettings.default, now)!!
            assertEquals(4, a.validRounds)
            assertTrue("${c.id}: ${a.median} vs ${p.median}", a.median < p.median)
            assertTrue(a.ci80[0] <= a.median && a.median <= a.ci80[1])
            // The scoped posterior's marginal must sum to about one.
            assertTrue(mode.scoped(able.rounds, able.trials, now)!!.marginal.marginal.sum() > 0.99)
        }
    }

    @Test
    fun practiceRoundsUseFixedLevelsAndNeverPool() {
        val state = SimState()
        // One practice round: its beat deltas follow Beat.practicePct in order, nothing is pooled,
        // and no profile flags are set.
        val r = simRounds(beatMode, 1, answering(Beat.observer()), state, practice = true).single()
        assertScoredRound(r)
        assertTrue(r.finalized.round.isPractice)
        assertFalse(r.finalized.round.burnIn)
        assertEquals(Beat.practicePct, r.trials.map { it.params.beat!!.deltaPct })
        assertNull(state.pooled)
        assertNull(r.finalized.profileFlags)
    }

    @Test
    fun timeoutsAndMissedChecksInvalidateTheRound() {
        val state = SimState()
        // Timeouts are replaceable: two replacement trials are appended, then the round fails.
        val timedOut = simulateRound(orderMode, state, SimOptions("t", 1L, replaceInvalid = true),
            timingOut(ModeId.ORDER))
        assertEquals(orderMode.trialsPerRound + 2, timedOut.trials.size)
        assertEquals(listOf("no-answer"), timedOut.finalized.round.invalidReasons)

        // Always naming a wrong interval misses both checks of the round.
        val wrong = simulateRound(beatMode, state, SimOptions("w", 2L), answering { p, _ ->
            BeatResponse(if (p.beat!!.deviant == 2) 3 else 2)
        })
        assertEquals(listOf("check-acute"), wrong.finalized.round.invalidReasons)
        assertFalse(wrong.finalized.round.valid)
        // Both rounds on this state are invalid, so state.pooled stays null and pool over them
        // also returns null.
        assertNull(state.pooled)
        assertNull(beatMode.pool(state.rounds, state.trials, ProfileSettings.default, now))
    }
}
