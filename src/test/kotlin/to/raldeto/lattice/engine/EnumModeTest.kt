/*
 * Tests the dot-count mode. It covers planning, the staircase steps, how one key press becomes an
 * outcome, the sanity gate across rounds, and beginner rounds. Rounds come from simulateEnumRound
 * on a shared SimState. A counter with a higher theta must pool to a larger span. That pooled
 * span, passed back in PlanContext, decides where the next round's staircase starts.
 */
package to.raldeto.lattice.engine

import java.time.Instant
import kotlinx.serialization.builtins.ListSerializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Enum (dot count): staircase rounds over N, scored as the span at 70% correct. */
class EnumModeTest {
    private val now = Instant.parse("2026-03-01T12:00:00Z")

    /**
     * Round i gets seed "enum<i>" and rng seed 10 + i.
     */
    private fun play(observer: (Int, Rng) -> Answer<Int>, rounds: Int, state: SimState = SimState()) =
        List(rounds) { simulateEnumRound(state, observer, "enum$it", 10L + it) }

    @Test
    fun roundsArePlannedScoredAndPooledBySpan() {
        val mode = engineMode(ModeId.ENUM)!!
        val plan = mode.planRound(PlanContext("plan", DeviceInfo.simulated(), null, false))
        assertEquals(9, plan.totalTrials)
        val planned = List(9) { plan.nextTrial(it).params as EnumParams }
        // One sanity trial of four dots; the staircase starts a first round at N = 4.
        assertEquals(listOf(4), planned.filter { it.sanityTrial }.map { it.n })
        assertEquals(4, planned[0].n)

        val able = SimState()
        // theta 9 here against 5 for the poor counter below; the able one must pool to the larger
        // span.
        val played = play(logisticCounter(theta = 9.0), 4, able)
        played.forEach { assertScoredRound(it.round) }
        val summary = able.rounds.last().summary as EnumRoundSummary
        // summary.trials counts only the round's valid trials.
        assertEquals(summary.trials, played.last().round.trials.count { it.valid })
        // The dots were placed: normalised positions, one per dot.
        val placed = played.last().round.trials.map { it.params as EnumParams }
        assertTrue(placed.all { it.positions.size == it.n && it.diameterPx > 0 })

        val poor = SimState()
        play(logisticCounter(theta = 5.0), 4, poor)
        val a = mode.pool(able.rounds, able.trials, ProfileSettings.default, now)!!
        val p = mode.pool(poor.rounds, poor.trials, ProfileSettings.default, now)!!
        assertTrue("${a.median} vs ${p.median}", a.median > p.median)
        assertTrue(a.ci80[0] <= a.median && a.median <= a.ci80[1])
        assertEquals(4, a.validRounds)
        assertTrue(mode.scoped(able.rounds, able.trials, now)!!.marginal.marginal.sum() > 0.99)
        // The pooled span sets where the next round's staircase starts.
        assertEquals(nextRoundStartN(a.median),
            EnumRoundController(PlanContext("next", DeviceInfo.simulated(), a, false)).startN)
        // Its rounds and trials survive the store's JSON.
        val rounds = ListSerializer(RoundRecord.serializer())
        val trials = ListSerializer(TrialRecord.serializer())
        assertEquals(able.rounds, latticeJson.decodeFromString(rounds, latticeJson.encodeToString(rounds, able.rounds)))
        assertEquals(able.trials, latticeJson.decodeFromString(trials, latticeJson.encodeToString(trials, able.trials)))
    }

    @Test
    fun staircaseRisesAfterTwoCorrectAndFallsAfterAMiss() {
        val c = EnumRoundController(PlanContext("st", DeviceInfo.simulated(), null, false))
        // Answers slot i with a given key. All timing arguments are fixed, so only the key and the
        // dropped flag vary.
        fun answer(i: Int, key: String?, dropped: Boolean = false) {
            val p = c.nextTrial(i).params as EnumParams
            c.afterTrial(i, Count.outcome(p, 0.0, 0.0, 50.0, 3, 3, dropped, 50.0, 150.0, key, 900.0,
                InputMethod.TOUCH, 0, null))
        }
        // Only staircase slots move N, so the sanity trial is skipped.
        val stair = c.slots.indices.filter { c.slots[it].kind == Count.SlotKind.STAIRCASE }
        answer(stair[0], "4")
        answer(stair[1], "4")
        // Two right counts at 4 raise N to 5.
        assertEquals(5, (c.nextTrial(stair[2]).params as EnumParams).n)
        // A dropped frame does not move the staircase, even with the right count; a miss does.
        answer(stair[2], "5", dropped = true)
        answer(stair[3], "3")
        // The dropped trial leaves N at 5, and the miss then brings it back to 4.
        assertEquals(4, (c.nextTrial(stair[4]).params as EnumParams).n)

        // Worked starts: no pooled span gives 5, 9.6 gives 8 and 2.0 gives 4.
        assertEquals(5, nextRoundStartN(null))
        assertEquals(8, nextRoundStartN(9.6))
        assertEquals(4, nextRoundStartN(2.0))
    }

    @Test
    fun outcomeMarksUnknownTimeoutAndDroppedFrames() {
        val p = EnumRoundController(PlanContext("o", DeviceInfo.simulated(), null, false)).nextTrial(0).params as EnumParams
        fun out(key: String?, dropped: Boolean) =
            Count.outcome(p, 0.0, 100.0, 150.0, 3, 3, dropped, 150.0, 250.0, key, 1100.0, InputMethod.TOUCH, 0, null)
        val unsure = out("?", false)
        assertEquals(Answer.Unknown, (unsure.response as EnumResponse).reported)
        assertTrue(unsure.valid)
        // With the key at 1100, rt comes out as 1000 ms; "?" is reported as Unknown and the trial
        // is still valid.
        assertEquals(1000.0, unsure.rtMs!!, 0.0)
        assertEquals("timeout", out(null, false).invalidReason)
        assertNull(out(null, false).rtMs)
        // A dropped frame voids the trial even though an answer was given.
        assertEquals("dropped-frame", out("6", true).invalidReason)
    }

    @Test
    fun missedSanityTrialsVoidTheThirdRound() {
        // Counts every display right except the four-dot sanity trial.
        val state = SimState()
        val rounds = play({ n, _ -> Answer.Value(if (n == 4) 7 else n) }, 3, state)
        // The failed sanity trials add up across rounds: the first two rounds stay valid and the
        // third is voided.
        assertEquals(listOf(true, true, false), rounds.map { it.round.finalized.round.valid })
        assertEquals(listOf("sanity"), state.rounds.last().invalidReasons)
        // Direct sanityGate cases: false with [true] and null with three false entries are not
        // invalid, but false with [true, true, false] is.
        assertFalse(sanityGate(false, listOf(true)).invalid)
        assertFalse(sanityGate(null, listOf(false, false, false)).invalid)
        assertTrue(sanityGate(false, listOf(true, true, false)).invalid)
    }

    @Test
    fun beginnerRoundsStartAtThreeAndClearTheRoundSpan() {
        val state = SimState()
        // A beginner round starts at N = 3, counts as practice, has eight trials, gives no span
        // estimate and pools nothing.
        val r = simulateEnumRound(state, logisticCounter(), "b", 1L, variant = "beginner")
        assertEquals(3, r.controller.startN)
        assertTrue(r.round.finalized.round.isPractice)
        val summary = r.round.finalized.round.summary as EnumRoundSummary
        assertEquals(8, summary.trials)
        assertNull(summary.roundSpanMedian)
        assertNull(summary.roundSpanCi80)
        assertNull(state.pooled)
    }
}
