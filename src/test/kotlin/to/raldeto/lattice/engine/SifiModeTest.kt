/*
 * Exercises the SIFI engine mode: planning the condition mix, simulated staircase rounds, pooling
 * by illusion window, and the catch gates on bias and sensitivity. Rounds run through
 * simulateSifiRound against a shared SimState, with an observer that reports a flash count. A
 * round that fails the acute gate is dropped from the catch history that later rounds are judged
 * against. The weak-illusion flag needs several poolable rounds, so it is read from the last round
 * of a run.
 */
package to.raldeto.lattice.engine

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import to.raldeto.lattice.engine.SifiCondition.ONE_FLASH_ONE_BEEP
import to.raldeto.lattice.engine.SifiCondition.ONE_FLASH_TWO_BEEPS
import to.raldeto.lattice.engine.SifiCondition.TWO_FLASH_TWO_BEEPS

/** Sound-induced flash illusion: the 1F2B staircase, its catch gates and the weak-illusion flag. */
class SifiModeTest {
    private val now = Instant.parse("2026-03-01T12:00:00Z")

    /**
     * Round i gets id "r$i" and seed 200 + i and plays into the same state. The observer returns
     * the reported flash count, or null for no answer.
     */
    private fun run(observer: (SifiParams, Rng) -> Int?, rounds: Int, state: SimState = SimState()) =
        List(rounds) { simulateSifiRound(state, observer, "r$it", 200L + it) }

    @Test
    fun roundsArePlannedScoredAndPooledByIllusionWindow() {
        val mode = engineMode(ModeId.SIFI)!!
        val plan = mode.planRound(PlanContext("plan", DeviceInfo.simulated(), null, false))
        assertEquals(14, plan.totalTrials)
        val conds = (0 until 14).map { plan.nextTrial(it).params.sifi!!.condition }
        // Of the fourteen trials, nine are 1F2B illusion trials, three are 2F2B catches and two
        // are 1F1B catches.
        assertEquals(listOf(9, 3, 2), listOf(ONE_FLASH_TWO_BEEPS, TWO_FLASH_TWO_BEEPS, ONE_FLASH_ONE_BEEP)
            .map { c -> conds.count { it == c } })
        // The staircase starts at 150 ms snapped to the 60 Hz grid; 2F2B never runs below 66.5 ms.
        assertEquals(150.0, plan.nextTrial(0).params.sifi!!.deltaMs, 0.01)

        val narrow = SimState()
        val rounds = run(logisticObserver(theta = 70.0), 4, narrow)
        rounds.forEach { assertScoredRound(it) }
        val s = rounds.last().finalized.round.summary as SifiRoundSummary
        assertEquals(9, s.illusionTrials)
        assertEquals(3, s.catch2F2B.n)
        // The 66.5 ms floor for 2F2B holds across every trial of all four rounds.
        assertTrue(rounds.flatMap { it.trials }.map { it.params.sifi!! }
            .filter { it.condition == TWO_FLASH_TWO_BEEPS }.all { it.deltaMs >= 66.5 })

        val wide = SimState()
        run(logisticObserver(theta = 160.0), 4, wide)
        val a = mode.pool(narrow.rounds, narrow.trials, ProfileSettings.default, now)!!
        val b = mode.pool(wide.rounds, wide.trials, ProfileSettings.default, now)!!
        // All four rounds pass and count toward the pool.
        assertEquals(4, a.validRounds)
        // A narrower illusion window (theta 70) gives a lower median than a wider one (theta 160).
        assertTrue("${a.median} vs ${b.median}", a.median < b.median)
        assertTrue(mode.scoped(wide.rounds, wide.trials, now)!!.marginal.marginal.sum() > 0.99)
    }

    @Test
    fun answeringTwoToEveryCatchFailsTheAcuteBiasGateAndIsLeftOutOfLaterHistory() {
        val state = SimState()
        val bad = run(alwaysTwoObserver, 1, state).single().finalized
        assertEquals(listOf("catch-bias"), bad.round.invalidReasons)
        assertNull(state.pooled)
        // The failed round's catches no longer count toward the rolling indices.
        assertEquals(0, catchIndices(catchHistory(state.rounds, state.trials, emptyList())).totalCatch)
        val good = run(logisticObserver(theta = 70.0), 1, state).single().finalized
        // A good round played afterwards in the same state stays valid, so the failed round's
        // catches do not weigh on it.
        assertTrue(good.round.valid)
    }

    @Test
    fun twoMissedTwoFlashCatchesFailSensitivityButOneIsTolerated() {
        val round = run(logisticObserver(theta = 70.0), 1).single().trials
        val twoTwo = round.filter { it.params.sifi!!.condition == TWO_FLASH_TWO_BEEPS }.map { it.id }
        // The first n 2F2B catches are answered 1 (missed) and the rest 2. Every 1F1B catch is
        // answered 1, so only the sensitivity gate can trip.
        fun missing(n: Int) = round.map { t ->
            when {
                t.id in twoTwo -> t.copy(response = SifiResponse(if (t.id in twoTwo.take(n)) 1 else 2))
                t.params.sifi!!.condition == ONE_FLASH_ONE_BEEP -> t.copy(response = SifiResponse(1))
                else -> t
            }
        }
        // One miss out of three 2F2B catches is tolerated, and two fail the round.
        assertEquals(emptyList<String>(), acuteCatchReasons(missing(1)))
        assertEquals(listOf("catch-sensitivity"), acuteCatchReasons(missing(2)))
    }

    @Test
    fun weakIllusionIsFlaggedAfterThreePoolableRoundsWithLittleFastIllusion() {
        val weak = run(logisticObserver(theta = 10.0), 3)
        // The flag stays off until the third round, because it needs three poolable rounds.
        assertEquals(listOf(false, false, true), weak.map { it.finalized.weakIllusion })
        // The staircase sank to its floor and held there.
        assertEquals("floor", (weak.last().finalized.round.summary as SifiRoundSummary).staircaseEdge)
        // A wide illusion window never raises the flag.
        assertFalse(run(logisticObserver(theta = 160.0), 3).last().finalized.weakIllusion)
    }
}
