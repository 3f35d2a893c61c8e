/*
 * Exercises the attentional-blink mode: how lags are planned, how simulated rounds are scored as
 * blink depth, and the gates that void a round. It also covers the pure helpers that time the RSVP
 * stream and turn key presses into an outcome. play runs several rounds on one SimState, seeding
 * each from its index, and can mark frames as dropped. A lower short-lag T2 rate must pool to a
 * larger depth, and records must survive a latticeJson round-trip.
 */
package to.raldeto.lattice.engine

import java.time.Instant
import kotlinx.serialization.builtins.ListSerializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Blink (attentional blink): RSVP rounds at short and long lags, scored as the blink depth. */
class BlinkModeTest {
    private val now = Instant.parse("2026-03-01T12:00:00Z")

    /**
     * Round i gets seed "blink<i>" and rng seed 10 + i; the same dropFrames list is passed to
     * every round.
     */
    private fun play(observer: (BlinkParams, Rng) -> Pair<Answer<String>, Answer<String>>, rounds: Int,
                     state: SimState = SimState(), dropFrames: List<Int> = emptyList()) =
        List(rounds) { simulateBlinkRound(state, observer, "blink$it", 10L + it, dropFrames = dropFrames) }

    @Test
    fun roundsArePlannedScoredAndPooledByDepth() {
        val mode = engineMode(ModeId.BLINK)!!
        // Plans the round at a given index and collects the params of all its trials.
        fun planned(roundIndex: Int): List<BlinkParams> {
            val plan = mode.planRound(PlanContext("plan", DeviceInfo.simulated(), null, false, roundIndex = roundIndex))
            return List(plan.totalTrials) { plan.nextTrial(it).params as BlinkParams }
        }
        val first = planned(0)
        assertEquals(8, first.size)
        // Eight trials: five at the short lags 2 and 3, and three at lag 8.
        assertEquals(listOf(2, 2, 2, 3, 3, 8, 8, 8), first.map { it.lag }.sorted())
        // The next round's parity swaps which short lag comes up three times.
        assertEquals(listOf(2, 2, 3, 3, 3, 8, 8, 8), planned(1).map { it.lag }.sorted())
        // In each stream, T1 sits at t1Pos and T2 sits exactly lag items later.
        assertTrue(first.all { it.stream[it.t1Pos].toString() == it.t1 && it.stream[it.t1Pos + it.lag].toString() == it.t2 })

        val blinky = SimState()
        // pShort 0.3 here against 0.9 below: the weaker short-lag report pools to a deeper blink.
        val played = play(rateObserver(pShort = 0.3), 4, blinky)
        played.forEach { assertScoredRound(it) }
        val summary = blinky.rounds.last().summary as BlinkRoundSummary
        // The T1 tally covers all eight trials. The short and long T2-given-T1 tallies together
        // cover exactly the trials where T1 was correct.
        assertEquals(Tally(8, summary.t1.correct), summary.t1)
        assertEquals(summary.t1.correct, summary.shortT2givenT1.n + summary.longT2givenT1.n)

        val steady = SimState()
        play(rateObserver(pShort = 0.9), 4, steady)
        val b = mode.pool(blinky.rounds, blinky.trials, ProfileSettings.default, now)!!
        val s = mode.pool(steady.rounds, steady.trials, ProfileSettings.default, now)!!
        assertTrue("${b.median} vs ${s.median}", b.median > s.median)
        assertTrue(b.ci80[0] <= b.median && b.median <= b.ci80[1])
        assertEquals(4, b.validRounds)
        assertTrue(mode.scoped(blinky.rounds, blinky.trials, now)!!.marginal.marginal.sum() > 0.99)
        // Its rounds and trials survive the store's JSON.
        val rounds = ListSerializer(RoundRecord.serializer())
        val trials = ListSerializer(TrialRecord.serializer())
        assertEquals(blinky.rounds, latticeJson.decodeFromString(rounds, latticeJson.encodeToString(rounds, blinky.rounds)))
        assertEquals(blinky.trials, latticeJson.decodeFromString(trials, latticeJson.encodeToString(trials, blinky.trials)))
    }

    @Test
    fun lowT1RateAndDroppedFramesVoidTheRound() {
        val state = SimState()
        // With a T1 rate of 0.1, the round fails on the t1-rate gate alone.
        val missT1 = play(rateObserver(pT1 = 0.1), 1, state).single()
        assertEquals(listOf("t1-rate"), missT1.finalized.round.invalidReasons)

        // Each dropped trial is replaced (two at most), and more than one invalid trial fails.
        val dropped = play(rateObserver(), 1, state, dropFrames = listOf(0, 1)).single()
        // The two dropped trials are replaced, giving 8 + 2 = 10 trials.
        assertEquals(10, dropped.trials.size)
        assertEquals(listOf("timing"), dropped.finalized.round.invalidReasons)
        assertNull(state.pooled)

        // A round's depth needs a T1-correct trial at both lags.
        val trials = play(rateObserver(pT1 = 1.0), 1).single().trials
        assertNotNull(roundDepth(trials))
        // Keeping only short-lag trials leaves no long-lag data, so roundDepth has no value.
        assertNull(roundDepth(trials.filter { (it.params as BlinkParams).lagClass == "short" }))
    }

    @Test
    fun streamTimingAndAnswersMakeTheOutcome() {
        val p = blinkMode.planRound(PlanContext("o", DeviceInfo.simulated(), null, false)).nextTrial(0).params as BlinkParams
        // 60 Hz frames. stamps gives one timestamp per frame, blank frames first and then
        // streamLength items of itemFrames each; end falls one frame after the last stamp.
        val frameMs = 1000.0 / 60
        val blank = Blink.blankFrames(frameMs)
        val stamps = List(blank + p.streamLength * p.itemFrames) { it * frameMs }
        val end = stamps.size * frameMs
        fun stream(droppedAt: List<Int>) =
            Blink.streamTiming(0.0, frameMs, blank, p.itemFrames, p.streamLength, stamps, end, droppedAt)
        val clean = stream(emptyList())
        assertFalse(clean.dropped)
        // A clean stream gives one onset per item.
        assertEquals(p.streamLength, clean.itemOnsetsPerfMs.size)
        // A frame missed in the leading blank does not count; one inside the stream does.
        assertFalse(stream(listOf(blank - 1)).dropped)
        assertTrue(stream(listOf(blank + 3)).dropped)

        fun key(k: String, at: Double) = Blink.KeyAnswer(k, end + at, InputMethod.TOUCH)
        // rtMs is measured from end, not from end + 300, so the key at end + 800 gives 800; the
        // "?" key becomes Unknown.
        val ok = Blink.outcome(p, clean, end, end + 300, key(p.t1, 800.0), key("?", 1500.0), 0, null)
        assertTrue(ok.valid)
        assertEquals(BlinkResponse(Answer.Value(p.t1), Answer.Unknown), ok.response)
        assertEquals(800.0, ok.rtMs!!, 1e-9)
        // A second answer without a first one is dropped, and the trial timed out.
        val late = Blink.outcome(p, clean, end, end + 300, null, key(p.t2, 900.0), 0, null)
        assertEquals(BlinkResponse(Answer.Timeout, Answer.Timeout), late.response)
        assertEquals("timeout", late.invalidReason)
        // With a dropped frame inside the stream, the reason is dropped-frame even though no key
        // was pressed.
        assertEquals("dropped-frame", Blink.outcome(p, stream(listOf(blank + 3)), end, null, null, null, 0, null).invalidReason)

        // generateStream fails for this request, and the exception equals a BlinkStreamError
        // holding the seed and length.
        assertEquals(BlinkStreamError("s", 12),
            runCatching { Blink.generateStream("s", 12, "long") }.exceptionOrNull())
    }
}
