/*
 * Fills the model with counted rounds from the engine's simulators, then drives the Progress and
 * Settings tabs by tapping visible text. It checks that the summary and its 30-day choice survive
 * a restart, and that a measure opens and closes its detail. It also checks that reset needs two
 * confirmations before wiping the profile and rounds, and that setup can be run again from
 * Settings and returns to Home.
 */
package to.raldeto.lattice.screens

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import to.raldeto.lattice.PHONE
import to.raldeto.lattice.Phone
import to.raldeto.lattice.app.Route
import to.raldeto.lattice.app.Tab
import to.raldeto.lattice.copy.L
import to.raldeto.lattice.engine.HoldMode
import to.raldeto.lattice.engine.InspectMode
import to.raldeto.lattice.engine.ModeId
import to.raldeto.lattice.engine.SimState
import to.raldeto.lattice.engine.isoNow
import to.raldeto.lattice.engine.logisticInspector
import to.raldeto.lattice.engine.simulateHoldRound
import to.raldeto.lattice.engine.simulateInspectRound
import to.raldeto.lattice.engine.slotObserver

/** Issue 9: the Progress and Settings tabs, driven through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
class ProgressSettingsScreensTest {

    /** Counted rounds of Inspect and Hold, recorded as a finished round records them. */
    private fun Phone.playTwoTests() {
        val m = model
        val pid = m.profile!!.id
        // Each mode keeps one SimState across both repetitions, so the second round of a mode is
        // simulated after the first. The seeds also differ per round (i0 then i1, 7 then 8).
        val inspect = SimState()
        val hold = SimState()
        repeat(2) { i ->
            val sid = m.ensureSession()!!.id
            simulateInspectRound(inspect, logisticInspector(), "i$i", 7L + i, startedAt = isoNow(), sessionId = sid).let { s ->
                m.record(s.finalized.copy(round = s.finalized.round.copy(profileId = pid)), InspectMode(),
                    s.trials.map { it.copy(profileId = pid) }, i, 2, 0)
            }
            simulateHoldRound(hold, slotObserver(), "h$i", 9L + i, startedAt = isoNow(), sessionId = sid).let { s ->
                m.record(s.finalized.copy(round = s.finalized.round.copy(profileId = pid)), HoldMode(),
                    s.trials.map { it.copy(profileId = pid) }, i, 2, 0)
            }
        }
        // Two repetitions leave two counted rounds of each mode, which is the 2 rounds the summary
        // shows.
        pass(300)
    }

    @Test fun progressSummarySwitchesTo30DaysAndOpensAMeasureDetail() {
        val p = onboardedPhone()
        p.playTwoTests()
        p.tap(L.Progress.title)
        // The week eyebrow shows before any range is chosen.
        assertTrue(p.shows(L.Progress.eyebrowWeek))
        assertTrue(p.shows("Inspection time"))
        assertTrue(p.shows("Items held"))
        assertTrue(p.shows("2 rounds"))

        p.tap(L.Progress.month)
        assertTrue(p.shows(L.Progress.eyebrowMonth))
        // The 30-day choice is kept across a restart.
        p.restart()
        p.tap(L.Progress.title)
        assertTrue(p.shows(L.Progress.eyebrowMonth))

        p.tap("Inspection time")
        // An opened measure is held as progressDetail, and back clears it to return to the
        // summary.
        assertEquals(ModeId.INSPECT, p.model.progressDetail)
        assertTrue(p.shows("Inspection time by session"))
        assertTrue(p.shows("Sessions"))
        assertTrue(p.shows("Compare sessions"))
        p.back()
        assertNull(p.model.progressDetail)
        assertTrue(p.shows("Items held"))
    }

    @Test fun resetAsksTwiceACancelKeepsEverythingThenItWipes() {
        val p = onboardedPhone()
        p.playTwoTests()
        p.tap(L.Settings.title)
        p.tap(L.Settings.reset)
        assertTrue(p.shows(L.Settings.resetConfirm1))
        // Cancel at the first confirmation closes it and keeps the profile.
        p.tap(L.Common.cancel)
        assertFalse(p.shows(L.Settings.resetConfirm1))
        assertNotNull(p.model.profile)

        // This time reset is tapped three times: to open the prompt, to pass the first
        // confirmation and, once the second one shows, to wipe.
        p.tap(L.Settings.reset)
        p.tap(L.Settings.reset)
        assertTrue(p.shows(L.Settings.resetConfirm2))
        assertNotNull(p.model.profile)
        p.tap(L.Settings.reset)
        assertNull(p.model.profile)
        assertTrue(p.model.rounds.isEmpty())
        // After the wipe the app starts over at Welcome.
        assertEquals(Route.Welcome, p.model.route)
        assertTrue(p.shows(L.Welcome.start))
    }

    @Test fun setupRunsAgainAndAboutAndMethodsShowTheirText() {
        val p = onboardedPhone()
        p.tap(L.Settings.title)
        p.tap(L.Info.about)
        assertTrue(p.shows(L.Info.privacyPoints[3]))
        p.back()
        p.tap(L.Methods.link)
        assertTrue(p.shows(L.Methods.sections[0]["title"]!!))
        assertTrue(p.shows(L.Methods.closing))
        // Methods is left by its own back label rather than by the system back.
        p.tap(L.Common.back)

        p.tap(L.Settings.rerunSetup)
        assertEquals(Route.Setup, p.model.route)
        p.pass(3000)                                    // the display check
        // The setup steps are answered in the order the screens ask for them, and setup is left
        // through skip.
        for (step in listOf(L.Setup.continue_, L.Setup.Panel.lcd, L.Setup.Brightness.yes, L.Setup.Distance.confirm, L.Setup.continue_, L.Setup.skip)) {
            p.tap(step)
        }
        p.pass(3000)                                    // finishing measures the display again
        assertEquals(Route.Home, p.model.route)
        assertEquals(Tab.Home, p.model.tab)
        assertTrue(p.shows(L.Today.upNext))
    }
}
