/*
 * Drives the OSM engine mode from planning through simulated play to pooling, and checks how
 * rounds are voided, how the check gate scores accuracy, how trails snap to frames and how trial
 * outcomes are built. A test threads one SimState through successive simulateMaskRound calls, and
 * that state collects rounds, trials and the pooled estimate. Later rounds therefore see
 * everything earlier rounds left, so the order of play within a state matters. Planning is
 * inspected separately by reading the controller's trials by index without answering them.
 */
package to.raldeto.lattice.engine

import java.time.Instant
import kotlinx.serialization.builtins.ListSerializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Osm (object substitution masking, the Mask files): a staircase over the trailing-mask duration. */
class OsmModeTest {
    /**
     * A fixed instant is passed to pool and scoped so the estimates never depend on the wall
     * clock.
     */
    private val now = Instant.parse("2026-03-01T12:00:00Z")

    /**
     * Rounds run one after another against the shared state, and round i gets id "osm$i" and seed
     * 10 + i, so every run repeats exactly.
     */
    private fun play(observer: (OsmParams, Rng) -> GapDirection?, rounds: Int, state: SimState = SimState()) =
        List(rounds) { simulateMaskRound(state, observer, "osm$it", 10L + it) }

    @Test
    fun roundsArePlannedScoredAndPooledByTrail() {
        val mode = engineMode(ModeId.OSM)!!
        val plan = mode.planRound(PlanContext("plan", DeviceInfo.simulated(), null, false))
        // No answers are fed back here, so these are the parameters before any staircase
        // adaptation.
        val planned = List(plan.totalTrials) { plan.nextTrial(it).params as OsmParams }
        assertEquals(10, planned.size)
        assertTrue(planned[0].isStaircase)
        // Two of the ten planned trials are checks, and both carry a zero trail.
        assertEquals(listOf(0.0, 0.0), planned.filter { it.isCheck }.map { it.trailMs })
        val practice = mode.planRound(PlanContext("p", DeviceInfo.simulated(), null, true))
        // The practice plan, selected by the true flag, opens with two zero-trail trials and then
        // a 100 ms trail.
        assertEquals(listOf(0.0, 0.0, 100.0), List(3) { (practice.nextTrial(it).params as OsmParams).trailMs })

        val able = SimState()
        val played = play(substitutionObserver(theta = 300.0), 4, able)
        played.forEach { assertScoredRound(it) }
        val summary = able.rounds.last().summary as ThresholdRoundSummary
        // Both of the last round's two catch trials are counted, as the Tally(2, 2) shows.
        assertEquals(Tally(2, 2), summary.catchTrials)

        val poor = SimState()
        play(substitutionObserver(theta = 120.0), 4, poor)
        // pool returns null when it cannot form an estimate, so the !! asserts that four rounds
        // are enough for both observers.
        val a = mode.pool(able.rounds, able.trials, ProfileSettings.default, now)!!
        val p = mode.pool(poor.rounds, poor.trials, ProfileSettings.default, now)!!
        // An observer who withstands longer trails has the higher 75% threshold.
        assertTrue("${a.median} vs ${p.median}", a.median > p.median)
        assertTrue(a.ci80[0] <= a.median && a.median <= a.ci80[1])
        // The scoped marginal is a distribution, so its mass must sum to about one.
        assertTrue(mode.scoped(able.rounds, able.trials, now)!!.marginal.marginal.sum() > 0.99)
        // Its rounds and trials survive the store's JSON.
        val rounds = ListSerializer(RoundRecord.serializer())
        val trials = ListSerializer(TrialRecord.serializer())
        assertEquals(able.rounds, latticeJson.decodeFromString(rounds, latticeJson.encodeToString(rounds, able.rounds)))
        assertEquals(able.trials, latticeJson.decodeFromString(trials, latticeJson.encodeToString(trials, able.trials)))
    }

    @Test
    fun missedChecksAndTimeoutsVoidTheRound() {
        val state = SimState()
        // Right on every staircase trial, wrong on both no-trail checks.
        val wrongChecks = play({ p, _ ->
            val target = p.gaps[p.targetIndex]
            // Any direction other than the target counts as a miss on a check.
            if (p.isCheck) Mask.directions.first { it != target } else target
        }, 1, state).single()
        assertEquals(listOf("check-acute"), wrongChecks.finalized.round.invalidReasons)

        // Timeouts are replaced twice, then the round fails for want of answers.
        val silent = play({ _, _ -> null }, 1, state).single()
        // Twelve trials: the ten planned plus the two replacements for timed-out trials.
        assertEquals(12, silent.trials.size)
        assertEquals(listOf("no-answer"), silent.finalized.round.invalidReasons)
        // With no valid round in the state, nothing has been pooled.
        assertNull(state.pooled)

        // Check accuracy over the last six passed checks plus this round's.
        assertEquals(listOf("check"), maskGate(listOf(true, null), List(5) { false }).reasons)
        assertEquals(emptyList<String>(), maskGate(listOf(true, false), List(5) { true }).reasons)
    }

    @Test
    fun trailsSnapToFramesAndOutcomeRanksDroppedFrames() {
        // At 30 Hz the 50, 67 and 83 ms targets all land on two frames.
        assertEquals(listOf(0.0, 33.333, 66.667, 100.0), buildTrailGrid(1000.0 / 30).take(4))
        assertEquals(ResponseWindow(1300.0, 4300.0), Mask.responseWindow(1000.0, 1200.0))

        val plan = MaskRoundController(PlanContext("o", DeviceInfo.simulated(), null, true)).nextTrial(0)
        val answer = MaskAnswer(GapDirection.UP, 1500.0, InputMethod.TOUCH)
        // Every timing argument is fixed, so the results differ only by the dropped flag and the
        // response.
        fun out(dropped: Boolean, response: MaskAnswer?) =
            Mask.outcome(plan, 990.0, 1000.0, 1200.0, 1050.0, 12, dropped, 1300.0, response, 0, "note")
        // The answer's 1500 ms timestamp minus the 1000 ms argument gives the 500 ms reaction
        // time.
        assertEquals(500.0, out(false, answer).rtMs!!, 0.0)
        assertEquals("note", out(false, answer).note)
        assertEquals("timeout", out(false, null).invalidReason)
        // When there is no response and a frame was dropped, the reason is dropped-frame rather
        // than timeout.
        assertEquals("dropped-frame", out(true, null).invalidReason)
    }
}
