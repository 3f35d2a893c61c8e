/*
 * Covers the sync tapping mode: the two-block plan, block scoring and the posterior over
 * asynchrony SD used for pooling. Each test simulates rounds through simulateSyncRound with a
 * Sync.Tapper of a given spread. Blocks listed as unscheduled are replaced up to a limit before
 * the round is judged on timing. A hand-built tap list traced through Sync.scoreBlock pins down
 * the lead-in, miss, double-tap and continuation rules.
 */
package to.raldeto.lattice.engine

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Sync tapping: paced blocks plus continuation, pooled as a posterior over the asynchrony SD. */
class SyncModeTest {
    private val now = Instant.parse("2026-03-01T12:00:00Z")

    /**
     * Blocks whose indices are in unscheduled are simulated as unscheduled, and round i gets seed
     * 300 + i.
     */
    private fun run(tapper: Sync.Tapper, rounds: Int, state: SimState = SimState(), unscheduled: Set<Int> = emptySet()) =
        List(rounds) { simulateSyncRound(state, tapper, "r$it", 300L + it, unscheduled = unscheduled) }

    @Test
    fun roundsArePlannedScoredAndPooledByTappingSpread() {
        val mode = engineMode(ModeId.SYNC)!!
        val plan = mode.planRound(PlanContext("plan", DeviceInfo.simulated(), null, false))
        assertEquals(2, plan.totalTrials)
        // The block seed joins the round seed and the block index.
        assertEquals(SyncParams(block = 1, ioiMs = 500.0, pacedClicks = 14, continuationTaps = 12, seed = "plan:1"),
            plan.nextTrial(1).params)
        // Practice plays a single block.
        assertEquals(1, mode.planRound(PlanContext("p", DeviceInfo.simulated(), null, true)).totalTrials)

        val steady = SimState()
        val rounds = run(Sync.Tapper(sd = 10.0), 3, steady)
        rounds.forEach { assertScoredRound(it) }
        val s = rounds.last().finalized.round.summary as SyncRoundSummary
        assertEquals(listOf(2, 2, 0, 0), listOf(s.blocks, s.blocksValid, s.missedBeats, s.doubleTaps))
        // Twenty-four continuation taps: twelve per block across two blocks.
        assertEquals(24, s.continuationTaps)
        // The mean asynchrony is about −30 ms, within a 10 ms tolerance.
        assertEquals(-30.0, s.meanAsyncMs!!, 10.0)
        assertEquals(InputMethod.KEY, s.inputMethod)

        val loose = SimState()
        run(Sync.Tapper(sd = 45.0), 3, loose)
        val a = mode.pool(steady.rounds, steady.trials, ProfileSettings.default, now)!!
        val b = mode.pool(loose.rounds, loose.trials, ProfileSettings.default, now)!!
        assertEquals(3, a.validRounds)
        // A tighter tapper (SD 10) pools to a lower median than a looser one (SD 45).
        assertTrue("${a.median} vs ${b.median}", a.median < b.median)
        assertEquals(-30.0, a.extras["meanAsync"]!!, 10.0)
        assertTrue(mode.scoped(loose.rounds, loose.trials, now)!!.marginal.marginal.sum() > 0.99)
    }

    @Test
    fun unscheduledBlocksAreReplacedAndARoundWithNoAudioFailsOnTiming() {
        val replaced = run(Sync.Tapper(), 1, unscheduled = setOf(0)).single()
        // Unscheduled block 0 is invalid and replaced, so both planned blocks still end valid in
        // three trials.
        assertEquals(listOf(false, true, true), replaced.trials.map { it.valid })
        assertTrue(replaced.finalized.round.valid)

        val silent = run(Sync.Tapper(), 1, unscheduled = setOf(0, 1, 2, 3)).single()
        // Two planned blocks plus two replacements cap the round at four trials.
        assertEquals(4, silent.trials.size)
        assertEquals(listOf("timing"), silent.finalized.round.invalidReasons)
    }

    @Test
    fun blockScoringSkipsTheLeadInAndCountsMissesDoublesAndContinuation() {
        // Fourteen clicks, 500 ms apart, from 0 to 6500 ms.
        val clicks = List(14) { it * 500.0 }
        // The first two clicks are dropped as lead-in and the click at 3000 is skipped (one miss).
        // The rest get taps 20 ms early, for eleven taps. A tap at 4040 doubles the 4000 click,
        // and a tap at −10 falls in the lead-in.
        val paced = clicks.drop(2).filter { it != 3000.0 }.map { it - 20.0 } + listOf(4000.0 + 40.0, -10.0)
        // Eight continuation taps, 510 ms apart, give seven intervals.
        val continuation = List(8) { 7000.0 + it * 510.0 }
        val b = Sync.scoreBlock(clicks, paced + continuation)
        assertEquals(listOf(1, 1, 11), listOf(b.missed, b.doubles, b.asynchronies.size))
        assertEquals(-20.0, b.meanMs!!, 0.0)
        assertEquals(List(7) { 510.0 }, b.continuation.intervals)
        // The 10 ms matches each 510 ms interval running 10 ms past the 500 ms click spacing.
        assertEquals(10.0, b.continuation.driftMsPerInterval!!, 1e-9)
        assertNotNull(b.wk.clockVar)
        assertTrue(b.valid)

        // Keeping only paced taps after 5000 leaves three taps, too few to cover the beats.
        val sparse = Sync.scoreBlock(clicks, paced.filter { it > 5000.0 })
        assertEquals(listOf("missed-beats", "too-few-taps"), sparse.reasons)
        // Three samples are too few for a posterior, so the result is null.
        assertNull(Sync.sigmaPosterior(List(3) { Sync.Sample(it.toDouble(), 1.0) }))
    }
}
