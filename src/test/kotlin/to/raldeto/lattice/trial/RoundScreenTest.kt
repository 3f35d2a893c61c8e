/*
 * Plays each test id through RoundDriver and checks what RoundScreen reports and what the model
 * stores. Each round must leave one recorded round of that mode, trials tied to it that are stored
 * and read back, and touch input that reached the engine. Other tests cover practice, a request
 * replacing a running round, back with its stop card, and refusal on a slow display.
 * DemoPlayer.enabled is reset after each test.
 */
package to.raldeto.lattice.trial

import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer
import to.raldeto.lattice.app.AppModel
import to.raldeto.lattice.app.TrialRequest
import to.raldeto.lattice.copy.Copy
import to.raldeto.lattice.engine.InputMethod

@RunWith(RobolectricTestRunner::class)
class RoundScreenTest {
    @After fun demoOff() { DemoPlayer.enabled = false }

    /** One round of [id] answered by pad taps (or the demo player): it ends, scored and recorded. */
    private fun round(id: String, audio: Boolean = false, demo: Boolean = false): RoundDriver {
        val d = RoundDriver()
        DemoPlayer.enabled = demo
        d.start(id)
        // With the demo player on, the driver taps nothing and leaves the answers to it.
        val o = d.play(if (demo) null else 250)
        assertNull(o.refused)
        val r = d.model.rounds.single()
        assertEquals(o.roundId, r.id)
        assertEquals(id, r.mode.rawValue)
        assertNotNull(r.summary)
        // A second AppModel on the same activity reads the trials back from storage, in the order
        // that trialIds lists them.
        assertEquals(r.trialIds, AppModel(d.activity).trials.map { it.id }) // stored as JSON
        // A counted round reports practiceValid as false.
        assertFalse(o.practiceValid)
        assertTrue(d.model.trials.isNotEmpty() && d.model.trials.all { it.roundId == r.id })
        assertTrue("no answer reached the engine", d.model.trials.any { it.inputMethod == InputMethod.TOUCH })
        // Audio modes must have scheduled at least one click and must have no trial voided as
        // audio-not-scheduled.
        if (audio) assertTrue("no clicks scheduled", d.model.trials.any { it.timing.audioScheduledPerfMs.isNotEmpty() })
        if (audio) assertTrue("audio not scheduled", d.model.trials.none { it.invalidReason == "audio-not-scheduled" })
        return d
    }

    @Test fun enumRound() { round("enum") }
    @Test fun blinkRound() { round("blink") }
    @Test fun holdRound() { round("hold") }
    @Test fun inspectRound() { round("inspect") }
    @Test fun osmRound() { round("osm") }
    @Test fun mergeRound() { round("merge") }
    @Test fun traceRound() { round("trace") }
    @Test fun bindRound() { round("bind") }
    // Taps at random times would be false starts: the demo player answers after the disk.
    @Test fun srtRound() { assertTrue(round("srt", demo = true).model.rounds.single().valid) }
    @Test fun flickerRound() { round("flicker") }
    @Test fun sifiRound() { round("sifi", audio = true) }
    @Test fun orderRound() { round("order", audio = true) }
    @Test fun paceRound() { round("pace", audio = true) }
    @Test fun beatRound() { round("beat", audio = true) }
    @Test fun gapRound() { round("gap", audio = true) }
    @Test fun syncRound() { round("sync", audio = true) }

    @Test fun practiceRoundReportsPracticeValid() {
        val d = RoundDriver()
        DemoPlayer.enabled = true
        d.start("hold", practice = true)
        // A hold practice answered by the demo player is recorded as a valid practice round and is
        // reported as practice-valid.
        val o = d.play(null)
        val r = d.model.rounds.single()
        assertTrue(r.isPractice && r.valid)
        assertTrue(o.practiceValid)
    }

    @Test fun aNewRequestReplacesTheRunningRound() {
        val d = RoundDriver()
        d.start("flicker")
        d.run(2_000)
        val first = d.find(RoundView::class.java)
        d.active = TrialRequest("enum", false)
        d.run(100, null)
        // Replacing the request puts a new RoundView in place of the flicker round's, and only the
        // enum round is recorded.
        assertNotSame(first, d.find(RoundView::class.java))
        d.play()
        assertEquals("enum", d.model.rounds.single().mode.rawValue)
    }

    @Test fun backAsksToConfirmAndAnAbortedRoundIsNotCounted() {
        val d = RoundDriver()
        d.start("flicker")
        d.run(6_000)
        d.activity.onBackPressedDispatcher.onBackPressed()
        // idle(0) lets the stop card compose before its text is looked up.
        d.idle(0)
        assertNotNull(d.text("Stop this round? It won’t be counted."))
        // Keep going closes the card; a second back brings it again and Stop ends the round.
        d.touch(d.text("Keep going")!!)
        assertNull(d.text("Keep going"))
        d.activity.onBackPressedDispatcher.onBackPressed()
        d.touch(d.text("Stop")!!)
        val o = d.play(null)
        val r = d.model.rounds.single()
        assertEquals(o.roundId, r.id)
        // The stopped round is still recorded, but as invalid, and it leaves no pooled entry for
        // its mode in the profile's cache.
        assertFalse(r.valid)
        assertNull(d.model.profile!!.cache.pooled[r.mode.rawValue])
    }

    @Test fun displayBelow55HzRefusesTheRound() {
        val d = RoundDriver()
        // A 20 ms frame delay is 50 Hz, so the round is refused with the 50 Hz message, gets no id
        // and records nothing.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(20))
        d.start("enum")
        val o = d.play(null)
        assertEquals(Copy.refreshTooLow(50), o.refused)
        assertNull(o.roundId)
        assertTrue(d.model.rounds.isEmpty())
    }
}
