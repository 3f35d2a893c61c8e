/*
 * Drives AppModel under Robolectric against a real ComponentActivity. It checks that the route,
 * session, results, layout and audio gain follow the JSON files kept in the activity's
 * LatticeRounds folder. Each test builds a second AppModel on the same folder after writing state,
 * so a fact that survives it must come from disk and not from memory. Some cases can't be reached
 * through the model's own calls, and Store writes sessions.json directly for those. onboarded runs
 * consent and then setup, the order the route expects. playInspect records one simulated round
 * under the model's profile and session, so later checks can read it back.
 */
package to.raldeto.lattice.app

import androidx.activity.ComponentActivity
import java.io.File
import java.time.Instant
import android.os.Looper
import java.time.Duration
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import to.raldeto.lattice.engine.InspectMode
import to.raldeto.lattice.engine.ModeId
import to.raldeto.lattice.engine.SessionNotes
import to.raldeto.lattice.engine.SessionRecord
import to.raldeto.lattice.engine.SimState
import to.raldeto.lattice.engine.TLabel
import to.raldeto.lattice.engine.isoNow
import to.raldeto.lattice.engine.isoString
import to.raldeto.lattice.engine.logisticInspector
import to.raldeto.lattice.engine.simulateInspectRound
import to.raldeto.lattice.platform.ClickAudio
import to.raldeto.lattice.platform.Store

@RunWith(RobolectricTestRunner::class)
class AppModelTest {
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own activity.
     */
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    /**
     * A getter, so the folder path is rebuilt on each access; stored() looks for <name>.json
     * inside it.
     */
    private val dir get() = File(activity.filesDir, "LatticeRounds")
    private fun model() = AppModel(activity)   // a new AppModel is an app restart
    private fun stored(name: String) = File(dir, "$name.json").exists()

    /**
     * Consent must come first: finishSetup is called on a model that already has a profile.
     */
    private fun onboarded(): AppModel = model().apply {
        acceptConsent()
        finishSetup(SetupState(Instant.now().toString(), 60.0, "oled", true, true, audioGain = 0.3))
    }

    /** One simulated Inspect round, recorded as RoundView records it. */
    private fun playInspect(m: AppModel): String {
        // The finalized round and each trial are stamped with the model's profile id before
        // record. ensureSession supplies the session id, so the round is filed under the model's
        // current session.
        val pid = m.profile!!.id
        val sim = simulateInspectRound(SimState(), logisticInspector(), "seed", 7L,
            startedAt = isoNow(), sessionId = m.ensureSession()!!.id)
        val fin = sim.finalized.copy(round = sim.finalized.round.copy(profileId = pid))
        m.record(fin, InspectMode(), sim.trials.map { it.copy(profileId = pid) }, 0, 2, 0)
        return fin.round.id
    }

    /**
     * Most stages are checked twice, on the live model and on a fresh one, which shows the start
     * route is derived from the files that exist.
     */
    @Test fun startRouteConsentAndSetupFollowTheStoredFiles() {
        val m = model()
        assertEquals(Route.Welcome, m.route)
        m.acceptConsent()
        assertTrue(stored("profile"))
        // A fresh model that finds only profile.json starts on Setup.
        assertEquals(Route.Setup, model().route)
        m.finishSetup(SetupState("2026-01-01T00:00:00Z", 60.0, "lcd", true, true, audioGain = 0.3))
        assertTrue(stored("setup"))
        // finishSetup pushes the chosen gain into the shared ClickAudio.userGain at once.
        assertEquals(0.3f, ClickAudio.userGain)
        assertEquals(Route.Home, m.route)
        // The in-memory gain is changed so that the restart below has to read 0.3 back from
        // setup.json.
        ClickAudio.userGain = 0.9f
        assertEquals(Route.Home, model().route)
        assertEquals(0.3f, ClickAudio.userGain)   // the saved gain is applied on start
    }

    @Test fun recordedRoundFeedsCardStatusProgressAndSurvivesRestart() {
        val m = onboarded()
        // Before any round, inspect has no status, needs practice, and the suggested next test is
        // sifi; after one valid round both of these change.
        assertEquals("Not tried yet", m.statusLine("inspect"))
        assertEquals("sifi", m.nextTest.id)
        assertTrue(m.needsPractice("inspect"))
        assertEquals("Coming in a later build", m.statusLine("haptic-left"))

        val roundId = playInspect(m)
        assertTrue(stored("rounds") && stored("trials"))
        val round = m.rounds(ModeId.INSPECT).single()
        assertEquals(round.trialIds, m.trials(ModeId.INSPECT).map { it.id })
        // Recording appends the round id to the session and copies its end time into lastRoundAt,
        // the field the two-hour rule reads.
        assertEquals(listOf(roundId), m.session!!.roundIds)
        assertEquals(round.endedAt, m.session!!.lastRoundAt)
        val pooled = m.pooled(ModeId.INSPECT)
        assertTrue(round.valid && pooled != null)
        // The session keeps a snapshot of the pooled estimate, keyed by the mode's raw id.
        assertEquals(pooled, m.session!!.pooledAtEnd["inspect"])
        // The status line opens with the pooled median formatted by fmtValue, followed by " ms".
        assertTrue(m.statusLine("inspect").startsWith(AppModel.fmtValue(pooled!!.median, "ms") + " ms"))
        assertEquals("inspect", m.nextTest.id)
        assertFalse(m.needsPractice("inspect"))

        val card = m.resultCard(roundId)!!
        assertEquals("Round complete", card.heading)
        assertEquals(AppModel.fmtValue(pooled.median, "ms"), card.value)
        assertTrue(card.counted)

        // period(7) gives one played flag and one label per day, and the last flag is the day just
        // played. The 30-day view has flags but no labels, and its measures list only tests that
        // have data.
        val week = m.period(7).days
        assertEquals(7, week.played.size); assertEquals(7, week.labels.size)
        assertTrue(week.played.last()); assertEquals(1, week.countedRounds)
        assertEquals(week, m.week)
        val month = m.period(30)
        assertEquals(30, month.days.played.size); assertTrue(month.days.labels.isEmpty())
        assertEquals(listOf("inspect"), month.measures.map { it.testId })
        // The chosen period is saved, so the restarted model reads progressDays as 30.
        m.showProgressDays(30)

        val again = model()
        assertEquals(30, again.progressDays)
        assertEquals(pooled, again.pooled(ModeId.INSPECT))
        assertEquals(card.value, again.resultCard(roundId)!!.value)
    }

    /**
     * setLabel and setNotes write to the current session, and a fresh model reading sessions.json
     * sees both.
     */
    @Test fun labelNotesAndTheTwoHourSessionRule() {
        val m = onboarded()
        m.setLabel(TLabel.BASELINE)
        m.setNotes(SessionNotes(caffeine = true))
        val s = model().session!!
        assertEquals(TLabel.BASELINE, s.tLabel); assertTrue(s.notes.caffeine)

        // A session with rounds, last active within two hours, goes on.
        val recent = s.copy(roundIds = listOf("r1"), lastRoundAt = isoString(Instant.now().minusSeconds(3600)))
        // The saved session has a round and lastRoundAt one hour back. The next setLabel reuses
        // it, so the list still holds only the original id.
        Store(activity).save(ListSerializer(SessionRecord.serializer()), listOf(recent), "sessions")
        model().apply { setLabel(TLabel.MID); assertEquals(listOf(s.id), sessions.map { it.id }) }

        // Over two hours since the last round: a new session starts.
        val old = recent.copy(lastRoundAt = isoString(Instant.now().minusSeconds(3 * 3600)))
        // Here the last round was three hours ago, so setLabel opens a second session and the
        // label lands on the new one.
        Store(activity).save(ListSerializer(SessionRecord.serializer()), listOf(old), "sessions")
        val n = model().apply { setLabel(TLabel.POST) }
        assertEquals(2, n.sessions.size)
        assertNotEquals(s.id, n.session!!.id)
        assertEquals(TLabel.POST, n.session!!.tLabel)
    }

    /**
     * Favorites, a user folder and the chosen folder view are all saved. The restarted layout puts
     * the favorites, recent and new folders ahead of the user folder.
     */
    @Test fun favoritesFoldersSurviveRestartAndResetWipesData() {
        val m = onboarded()
        m.toggleFavorite("inspect")
        val mine = m.folders.addFolder("Mine", FolderColor.RED, listOf("sifi"))
        m.folders.show("all")
        playInspect(m)

        val r = model()
        assertEquals(listOf("inspect"), r.favorites)
        assertEquals("all", r.folders.view)
        val layout = r.testLayout.folders
        assertEquals(listOf(TestLayout.favoritesId, TestLayout.recentId, TestLayout.newId), layout.take(3).map { it.id })
        assertEquals(listOf("sifi"), layout.single { it.id == mine }.itemIds)

        // resetProfile deletes the profile, sessions, rounds and trials files and returns to
        // Welcome, and a later restart also starts there.
        r.resetProfile()
        assertEquals(Route.Welcome, r.route)
        assertNull(r.profile)
        assertTrue(listOf("profile", "sessions", "rounds", "trials").none { stored(it) })
        assertEquals(Route.Welcome, model().route)
    }

    @Test fun unreadableFileIsQuarantined() {
        dir.mkdirs()
        // A truncated JSON object that can't be parsed.
        File(dir, "profile.json").writeText("{\"id\": ")
        val m = model()
        assertNull(m.profile)
        assertEquals(Route.Welcome, m.route)
        // The bad file is not parsed and not left as profile.json; it is renamed with a
        // profile.unreadable- prefix, and exactly one such file remains.
        assertFalse(stored("profile"))
        assertEquals(1, dir.list()!!.count { it.startsWith("profile.unreadable-") })
    }

    @Test fun soundCheckPlaysItsThreeClicks() {
        val m = onboarded()
        var ok: Boolean? = null
        // playSoundCheck suspends on the main dispatcher. The loop advances Robolectric's main
        // looper until the check returns true, and the check leaves the requested gain in
        // ClickAudio.
        MainScope().launch { ok = m.playSoundCheck(0.4) }
        // The app's main thread, run in 10 ms steps of the looper's clock.
        while (ok == null) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        assertEquals(true, ok)
        assertEquals(0.4f, ClickAudio.userGain)
        // A check cancelled while it plays (Setup left) gives the audio back.
        val check = MainScope().launch { m.playSoundCheck(0.4) }
        // Waits until the audio is running so that cancel lands while the clicks are playing; the
        // extra 10 ms step lets the cancellation run.
        while (!ClickAudio.isRunning) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        check.cancel()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        assertFalse(ClickAudio.isRunning)
    }
}
