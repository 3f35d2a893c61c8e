/*
 * Covers the session-level rules built on pooled estimates. These are sessionScopedEstimate
 * limited to one session, retagAll tagging sessions against a baseline, progressSummary's day
 * counts, per-mode trends and best round, and the isNewBest and outsidePreviousRange rules. The
 * est, session and round helpers build minimal records, so each case sets only the fields that
 * matter to it. The simulated scoped-estimate case instead generates real rounds through
 * simRounds.
 */
package to.raldeto.lattice.engine

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Sessions (scoped estimates, tagging), progress trends and the new-best / range rules. */
class SessionsProgressTest {
    private val now = Instant.parse("2026-03-01T12:00:00Z")

    /**
     * Mean equals median, ci95 is one unit wider than ci80 on each side, and the other fields are
     * fixed placeholders.
     */
    private fun est(median: Double, lo: Double, hi: Double, validRounds: Int = 3) = PooledEstimate(
        median = median, mean = median, ci80 = listOf(lo, hi), ci95 = listOf(lo - 1, hi + 1), lock = 0,
        validRounds = validRounds, effectiveN = 10.0, decay = 0.9, extras = emptyMap(), computedAt = "x",
    )

    /**
     * A control summary is attached only when srtMs is given, and startedAt is built from the
     * date.
     */
    private fun session(
        id: String, date: String, label: TLabel? = null, srtMs: Double? = null,
        scoped: Map<String, PooledEstimate>? = null, atEnd: Map<String, PooledEstimate> = emptyMap(),
        stateTag: String? = null, detail: StateTagDetail? = null,
    ) = SessionRecord(
        id = id, profileId = "p0", date = date, startedAt = "${date}T09:00:00.000Z", tLabel = label,
        notes = SessionNotes(), control = srtMs?.let { SrtRoundSummary(medianRtMs = it, lapses = 0, falseStarts = 0, inputMethod = InputMethod.TOUCH) },
        pooledAtEnd = atEnd, sessionScoped = scoped, stateTag = stateTag, stateTagDetail = detail, roundIds = emptyList(),
    )

    /**
     * The seconds digit of startedAt is the id's last character, so "r3" starts at second 3. The
     * summary carries median as the round's threshold.
     */
    private fun round(
        id: String, session: String, mode: ModeId, median: Double, valid: Boolean = true,
        practice: Boolean = false, burnIn: Boolean = false,
    ) = RoundRecord(
        id = id, sessionId = session, profileId = "p0", mode = mode, seed = id, startedAt = "2026-03-05T09:00:0${id.last()}.000Z",
        isPractice = practice, burnIn = burnIn, device = DeviceInfo.simulated(), trialIds = emptyList(),
        summary = ThresholdRoundSummary(mode.rawValue, median, null, 8, 6, Tally(2, 2)),
        valid = valid, invalidReasons = emptyList(), appVersion = "t",
    )

    @Test
    fun sessionScopedEstimateUsesOnlyThatSessionsCountedRounds() {
        val state = SimState()
        // The s1 observer has the lower theta, so s1 should score below s2.
        simRounds(beatMode, 4, answering(Beat.observer(theta = 4.0)), state, sessionId = "s1")
        simRounds(beatMode, 3, answering(Beat.observer(theta = 20.0)), state, sessionId = "s2")
        val s1 = sessionScopedEstimate(beatMode, "s1", state.rounds, state.trials, now)!!
        val s2 = sessionScopedEstimate(beatMode, "s2", state.rounds, state.trials, now)!!
        // s1's first two rounds are burn-in and stay out of its scope.
        assertEquals(2, s1.validRounds)
        // s2 keeps all three of its rounds.
        assertEquals(3, s2.validRounds)
        assertTrue(s1.median < s2.median)
        // A session id with no rounds yields null rather than an empty estimate.
        assertNull(sessionScopedEstimate(beatMode, "none", state.rounds, state.trials, now))
    }

    @Test
    fun retagAllTagsAgainstTheBaselineAndReturnsOnlyChanges() {
        val base = est(100.0, 90.0, 110.0)
        val sessions = listOf(
            session("b", "2026-03-01", TLabel.BASELINE, 500.0, mapOf("sifi" to base), stateTag = "no-change"),
            session("calm", "2026-03-02", srtMs = 505.0, scoped = mapOf("sifi" to est(70.0, 65.0, 75.0))),
            session("shift", "2026-03-03", srtMs = 600.0, scoped = mapOf("sifi" to est(70.0, 65.0, 75.0))),
            session("same", "2026-03-04", srtMs = 500.0, scoped = mapOf("sifi" to est(110.0, 100.0, 120.0)),
                stateTag = "no-change", detail = StateTagDetail("b", 0.0, emptyList())),
            session("bare", "2026-03-05", srtMs = 500.0),
            session("none", "2026-03-06"),
        )
        // Only changed sessions come back. "same" already holds its no-change tag and detail, and
        // "none" has neither a control nor a scoped estimate, so both are left out.
        val out = retagAll(sessions, emptyList()).associateBy { it.id }
        assertEquals(setOf("b", "calm", "shift", "bare"), out.keys)
        // The baseline session's own tag is cleared to null.
        assertNull(out.getValue("b").stateTag)
        // The control time sits close to the baseline (505 vs 500 ms), but the sifi interval [65,
        // 75] clears the baseline's [90, 110], so the change is a candidate and sifi is listed as
        // moved.
        assertEquals("candidate-change", out.getValue("calm").stateTag)
        assertEquals(listOf(ModeId.SIFI), out.getValue("calm").stateTagDetail!!.moved)
        // The estimate matches calm's, but the 600 ms control time marks a state shift instead.
        assertEquals("state-shift", out.getValue("shift").stateTag)
        // A control time with no scoped estimates is tagged insufficient.
        assertEquals("insufficient", out.getValue("bare").stateTag)
    }

    @Test
    fun progressSummaryCountsDaysAndTrendsInTheWindow() {
        val sessions = listOf(
            session("sA", "2026-03-01", atEnd = mapOf("beat" to est(20.0, 15.0, 25.0))),
            session("sB", "2026-03-05", atEnd = mapOf("beat" to est(10.0, 8.0, 12.0))),
            session("sC", "2026-03-06", atEnd = mapOf("pace" to est(9.0, 8.0, 10.0, validRounds = 1))),
        )
        val rounds = listOf(
            round("r1", "sB", ModeId.BEAT, 5.0, burnIn = true),
            round("r2", "sB", ModeId.BEAT, 9.0),
            round("r3", "sB", ModeId.BEAT, 11.0),
            round("r4", "sB", ModeId.BEAT, 1.0, practice = true),
            round("r5", "sB", ModeId.BEAT, 2.0, valid = false),
            round("r6", "sC", ModeId.PACE, 7.0),
            round("r7", "sA", ModeId.BEAT, 3.0),
        )
        // The window is the three days ending on the given date, so sA's day falls outside it.
        val p = progressSummary(sessions, rounds, "2026-03-06", 3)
        assertEquals(listOf("2026-03-04", "2026-03-05", "2026-03-06"), p.days.map { it.date })
        // sB counts r1, r2 and r3, so burn-in rounds count while practice and invalid rounds do
        // not. Played counts all five of sB's rounds, and the first day of the window has no
        // session.
        assertEquals(listOf(0, 3, 1), p.days.map { it.counted })
        assertEquals(listOf(0, 5, 1), p.days.map { it.played })
        assertEquals(listOf(ModeId.BEAT, ModeId.PACE), p.trends.map { it.mode })
        val beat = p.trends[0]
        // The trend's start is taken from sA even though sA's day is outside the window.
        assertEquals("2026-03-01", beat.start!!.date)
        // The interval moved from [15, 25] down to [8, 12] with no overlap.
        assertEquals(TrendChange.Moved(true), beat.change)
        // Burn-in r1 and out-of-window r7 are lower but cannot be best.
        assertEquals(BestRound("r2", "2026-03-05", 9.0), beat.best)
        // A pooled estimate from a single valid round is not showable.
        assertEquals(TrendChange.NotEnough, p.trends[1].change)
        assertEquals(ModeId.BEAT, p.featured)
    }

    @Test
    fun newBestNeedsDisjointNoWiderBetterIntervalAfterBurnIn() {
        val prev = est(20.0, 15.0, 25.0)
        val better = est(10.0, 8.0, 12.0)
        // [8, 12] lies wholly below [15, 25] and is no wider (4 vs 10).
        assertTrue(isNewBest(prev, better, ModeId.BEAT, postBurnIn = true))
        // Before burn-in ends, no estimate can be a new best.
        assertFalse(isNewBest(prev, better, ModeId.BEAT, postBurnIn = false))
        // With no previous estimate there is nothing to beat.
        assertFalse(isNewBest(null, better, ModeId.BEAT, postBurnIn = true))
        // [10, 15] touches the old lower bound of 15, so the intervals are not disjoint.
        assertFalse(isNewBest(prev, est(13.0, 10.0, 15.0), ModeId.BEAT, postBurnIn = true))
        // [-10, 12] lies lower but is wider (22 vs 10).
        assertFalse(isNewBest(prev, est(5.0, -10.0, 12.0), ModeId.BEAT, postBurnIn = true))
        // Enum prefers higher values; Trace has no preferred direction.
        assertFalse(isNewBest(prev, better, ModeId.ENUM, postBurnIn = true))
        // For ENUM, [18, 21] lies wholly above [8, 12] and is narrower (3 vs 4).
        assertTrue(isNewBest(better, prev.copy(ci80 = listOf(18.0, 21.0)), ModeId.ENUM, postBurnIn = true))
        assertFalse(isNewBest(prev, better, ModeId.TRACE, postBurnIn = true))

        // Only the new median is compared with the old ci80: 25 sits on the upper bound and so is
        // inside, while 25.5 and 14 fall outside. The new interval plays no part.
        assertFalse(outsidePreviousRange(prev, est(25.0, 0.0, 1.0)))
        assertTrue(outsidePreviousRange(prev, est(25.5, 0.0, 1.0)))
        assertTrue(outsidePreviousRange(prev, est(14.0, 0.0, 1.0)))
    }
}
