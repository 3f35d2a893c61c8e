/*
 * Tests the SRT control mode: the plan of six foreperiods, per-round median, lapse and false-start
 * scoring, and the abort after a third false start. It also shows that SRT never pools and instead
 * writes its result into the session through sessionPatch. The tapping helper builds each answer
 * by calling Srt.outcome directly with onset times derived from the trial index. The scoring under
 * test is therefore the engine's own.
 */
package to.raldeto.lattice.engine

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Simple reaction time: the control mode, scored per round and patched into the session. */
class SrtModeTest {
    private val now = Instant.parse("2026-03-01T12:00:00Z")

    /** Answers through Srt.outcome: a tap [rtMs] after the onset (negative: a false start). */
    private fun tapping(rtMs: (Int) -> Double): (TrialPlan, Rng, Int) -> SimAnswer = { plan, _, i ->
        val onset = 10_000.0 * (i + 1) + plan.params.srt!!.foreperiodMs
        val o = Srt.outcome(plan.params.srt!!, onset, onset, onset + 100.0, onset,
            SrtTap(onset + rtMs(i), InputMethod.TOUCH), 0)
        SimAnswer(o.response, o.rtMs, o.valid, o.invalidReason, o.timing, o.inputMethod)
    }

    @Test
    fun roundsArePlannedScoredAndPatchIntoTheSessionWithoutPooling() {
        val mode = engineMode(ModeId.SRT)!!
        assertFalse(mode.hasPractice)
        val plan = mode.planRound(PlanContext("plan", DeviceInfo.simulated(), null, false))
        assertEquals(6, plan.totalTrials)
        // Every foreperiod lies between 1 and 3 seconds.
        assertTrue((0 until 6).all { plan.nextTrial(it).params.srt!!.foreperiodMs in 1000.0..3000.0 })

        val fast = SimState()
        val r = simRounds(mode, 1, tapping { 250.0 + it * 10 }, fast).single()
        assertScoredRound(r)
        // The times 250, 260, …, 300 have a median of (270 + 280) / 2 = 275.
        assertEquals(SrtRoundSummary(medianRtMs = 275.0, lapses = 0, falseStarts = 0, inputMethod = InputMethod.TOUCH),
            r.finalized.round.summary)
        val slow = simRounds(mode, 1, tapping { if (it < 2) 650.0 else 400.0 }).single()
        // The two 650 ms taps count as lapses, and the 400 ms taps do not.
        assertEquals(2, (slow.finalized.round.summary as SrtRoundSummary).lapses)
        // SRT produces no pooled estimate, even from a valid round.
        assertNull(mode.pool(fast.rounds, fast.trials, ProfileSettings.default, now))

        val session = SessionRecord(id = "s0", profileId = "p0", date = "2026-03-01", startedAt = simStartedAt(0),
            notes = SessionNotes(), pooledAtEnd = emptyMap(), roundIds = emptyList())
        val patched = mode.sessionPatch(r.finalized.round, session)!!
        assertEquals(275.0, patched.control!!.medianRtMs!!, 0.0)
        // The first valid control round of a session stays its control.
        assertNull(mode.sessionPatch(slow.finalized.round, patched))
    }

    @Test
    fun theThirdFalseStartAbortsTheRound() {
        val r = simRounds(srtMode, 1, tapping { if (it % 2 == 0) -80.0 else 300.0 }).single()
        // Trials 0, 2 and 4 start early; the third false start ends the round after five trials.
        assertEquals(listOf(false, true, false, true, false), r.trials.map { it.valid })
        assertEquals("false-start", r.trials[0].invalidReason)
        assertEquals(listOf("aborted:false-starts"), r.finalized.round.invalidReasons)
        assertEquals(3, (r.finalized.round.summary as SrtRoundSummary).falseStarts)
        // The first four trials, two of them false starts, leave too few valid trials to score.
        assertEquals(Validity(listOf("too-few")), validateSrt(r.trials.take(4), null))
    }
}
