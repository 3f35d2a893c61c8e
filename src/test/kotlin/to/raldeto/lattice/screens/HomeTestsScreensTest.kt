/*
 * Drives the whole app on a Robolectric phone by tapping visible text, then checks both what the
 * screen shows and the state of the activity's AppModel. The helpers above the class are used by
 * the other screen tests in this package too. model reads the activity's private field by
 * reflection. onboardedPhone starts every test at Home with consent and setup done. shows matches
 * a whole text, and playRound waits out a round started by a tap. Rounds answer themselves only
 * while DemoPlayer.enabled is on, and every test here turns it off again afterwards.
 */
package to.raldeto.lattice.screens

import java.time.Instant
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import to.raldeto.lattice.MainActivity
import to.raldeto.lattice.PHONE
import to.raldeto.lattice.Phone
import to.raldeto.lattice.app.AppModel
import to.raldeto.lattice.app.FolderColor
import to.raldeto.lattice.app.Route
import to.raldeto.lattice.app.SetupState
import to.raldeto.lattice.app.Tab
import to.raldeto.lattice.copy.L
import to.raldeto.lattice.engine.InspectMode
import to.raldeto.lattice.engine.RoundRecord
import to.raldeto.lattice.engine.SimState
import to.raldeto.lattice.engine.TLabel
import to.raldeto.lattice.engine.isoNow
import to.raldeto.lattice.engine.logisticInspector
import to.raldeto.lattice.engine.simulateInspectRound
import to.raldeto.lattice.trial.DemoPlayer

/** The activity's own model. */
internal val Phone.model: AppModel
    get() = MainActivity::class.java.getDeclaredField("model").apply { isAccessible = true }.get(activity) as AppModel

/** The app started with a profile and a finished setup stored, as after onboarding: at Home. */
internal fun onboardedPhone(): Phone = Phone().start().apply {
    // Consent is accepted before setup is finished, and pass(500) then lets the screen settle so
    // each test starts by reading Home.
    model.acceptConsent()
    model.finishSetup(SetupState(Instant.now().toString(), 60.0, "lcd", true, true))
    pass(500)
}

/**
 * A text matches only as a whole, ignoring case. A string that is only part of a longer line on
 * screen is not found, which is why the session line is checked in full.
 */
internal fun Phone.shows(text: String) = texts().any { it.equals(text, ignoreCase = true) }

/** Taps [label] and lets the round it starts run until it is recorded; returns that round. */
internal fun Phone.playRound(label: String): RoundRecord {
    // The count taken before the tap is what tells the new record apart. The loop steps 1000 ms at
    // a time with no upper bound, so it ends only once the round is recorded. pass(500) then lets
    // the screen the round leads to settle.
    val n = model.rounds.size
    tap(label)
    while (model.rounds.size == n) pass(1000)
    pass(500)
    return model.rounds.last()
}

/** Issue 8: Home, the Tests tab, folders, the intro and the result card, driven through MainActivity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = PHONE)
class HomeTestsScreensTest {
    /**
     * DemoPlayer.enabled is global, so it is switched off after every test; otherwise the next
     * test's rounds would answer themselves.
     */
    @After fun demoOff() { DemoPlayer.enabled = false }

    @Test fun homeShowsUpNextAndSessionAndOpensTheTest() {
        val p = onboardedPhone()
        assertTrue(p.shows(L.Today.upNext))
        assertTrue(p.shows("Not tried yet"))            // Binding's status line
        assertTrue(p.shows(L.Today.favoritesEmpty))

        p.tap(L.Home.TLabels.baseline)
        p.tap(L.Home.noteSleep)
        // Both the label and the note land on the current session, which still counts 0 rounds.
        assertEquals(TLabel.BASELINE, p.model.session?.tLabel)
        assertTrue(p.model.session!!.notes.poorSleep)
        assertTrue(p.shows("Baseline session · 0 rounds so far"))

        p.tap("Binding")
        // The tile shown as Binding routes to the intro of id sifi, whose first guide step is on
        // screen.
        assertEquals(Route.Intro("sifi"), p.model.route)
        assertTrue(p.shows(L.Guide.Sifi.steps[0]))
        p.back()
        assertEquals(Route.Home, p.model.route)
    }

    @Test fun starMovesATestIntoFavoritesAndItSurvivesARestart() {
        val p = onboardedPhone()
        p.tap("Tests")
        assertTrue(p.shows("Timing"))                   // a starting folder
        p.tap(L.Folders.viewAll)
        p.tap(L.Folders.favorite)                       // the first tile: Binding
        assertEquals(listOf("sifi"), p.model.favorites)

        p.restart()
        assertEquals(listOf("sifi"), p.model.favorites)
        assertTrue(p.shows("Binding"))                  // Home lists the favourite
        p.tap("Tests")
        assertTrue(p.shows(L.Folders.unfavorite))       // the All view was kept
        p.tap(L.Folders.viewFolders)
        // The favourites folder is made by the app and is reached under the fixed id
        // __favorites__.
        p.tap(L.Folders.favorites)                      // the auto folder
        assertEquals(Route.Folder("__favorites__"), p.model.route)
        assertTrue(p.shows("Binding"))
    }

    @Test fun ownFolderIsMadeRenamedFilledAndDeleted() {
        val p = onboardedPhone()
        p.tap("Tests")
        p.tap(L.Folders.newFolder)
        p.tap("Morning")
        p.tap(L.Folders.create)
        // The new folder's id is known only from the route that create opens.
        val id = (p.model.route as Route.Folder).folderId
        assertTrue(p.shows(L.Folders.empty))

        p.tap(L.Folders.edit)
        p.tap("Evening")
        p.tap(L.Folders.save)
        p.tap("Red")
        p.tap("Count")
        p.tap(L.Folders.done)
        val f = p.model.folders.organization.folder(id)!!
        assertEquals("Evening", f.name)
        assertEquals(FolderColor.RED, f.color)
        assertEquals(listOf("enum"), f.itemIds)

        // A test opened from the folder goes back to it.
        p.tap("Count")
        p.back()
        assertEquals(Route.Folder(id), p.model.route)

        // After the restart, the new name, colour and contents come back from storage, so the
        // folder is found as Evening.
        p.restart()
        p.tap("Tests")
        p.tap("Evening")
        p.tap(L.Folders.edit)
        p.tap(L.Folders.delete)
        assertNull(p.model.folders.organization.folder(id))
        // Deleting leaves the user on the Tests tab and drops the folder from its list.
        assertEquals(Tab.Tests, p.model.tab)
        assertFalse(p.shows("Evening"))

        // Routing straight to the deleted id shows the gone message rather than a folder.
        p.model.route = Route.Folder(id)
        p.pass(300)
        assertTrue(p.shows(L.Folders.gone))
    }

    @Test fun introPlaysPracticeThenACountedRoundWhoseEndOpensItsCard() {
        val p = onboardedPhone()
        p.model.open("haptic-left")
        p.pass(300)
        // A test that is not yet available opens an intro with nothing to practise.
        assertTrue(p.shows(L.Home.notYetAvailable))
        assertFalse(p.shows(L.Round.practice))

        p.tap("Tests")
        p.tap(L.Folders.viewAll)
        p.tap("Inspect")
        DemoPlayer.enabled = true                       // the rounds answer themselves
        assertFalse(p.shows(L.Home.play))               // practice comes first
        assertTrue(p.playRound(L.Round.practice).isPractice)
        assertTrue(p.shows(L.Round.practiceDone))

        // Once practice is done, the Play label starts a counted round, and its end routes to that
        // round's result card.
        val round = p.playRound(L.Home.play)
        assertFalse(round.isPractice)
        assertEquals(Route.Result(round.id), p.model.route)
        val card = p.model.resultCard(round.id)!!
        assertTrue(p.shows(L.Result.roundComplete))
        // The card shows its value, or its first note when it has no value.
        assertTrue(p.shows(card.value ?: card.notes.first()))
        p.tap(L.Result.home)
        assertEquals(Route.Home, p.model.route)
    }

    /** Issue 13: Home's start card stands until the first counted round. */
    @Test fun startCardStandsUntilTheFirstCountedRound() {
        val p = onboardedPhone()
        assertTrue(p.shows(L.Purpose.startHere))
        assertTrue(p.shows(L.Purpose.points[0]))

        val m = p.model
        val pid = m.profile!!.id
        // A simulated round is recorded straight into the model rather than played, in the session
        // that ensureSession returns.
        val sim = simulateInspectRound(SimState(), logisticInspector(), "seed", 7L, startedAt = isoNow(), sessionId = m.ensureSession()!!.id)
        // The round and every trial are given the current profile's id, so the record counts for
        // this profile.
        m.record(sim.finalized.copy(round = sim.finalized.round.copy(profileId = pid)), InspectMode(),
            sim.trials.map { it.copy(profileId = pid) }, 0, 2, 0)
        p.pass(300)
        assertFalse(p.shows(L.Purpose.startHere))
    }

    /** Issue 12: after practice Count offers its beginner round and a counted standard one. */
    @Test fun countAfterPracticeOffersBeginnerAndACountedStandardRound() {
        val p = onboardedPhone()
        p.model.open("enum")
        p.pass(300)
        DemoPlayer.enabled = true
        p.playRound(L.Round.practice)
        assertTrue(p.shows(L.Modes.Enum.beginnerIntro))
        assertTrue(p.shows(L.Modes.Enum.beginner))

        // After practice, the standard round has its own label and runs with no variant, as a
        // counted round.
        val round = p.playRound(L.Modes.Enum.tryStandard)
        assertFalse(round.isPractice)
        assertNull(round.variant)
        assertEquals(Route.Result(round.id), p.model.route)
        assertFalse(p.shows(L.Round.practiceDone))      // the intro's message stays with the intro
    }

    /** Issue 12: the tap check has no practice; its run opens its card. */
    @Test fun tapCheckRunsWithoutPracticeAndOpensItsCard() {
        val p = onboardedPhone()
        p.model.open("srt")
        p.pass(300)
        assertFalse(p.shows(L.Round.practice))
        DemoPlayer.enabled = true
        val round = p.playRound(L.Home.tapCheckRun)
        assertFalse(round.isPractice)
        assertEquals(Route.Result(round.id), p.model.route)
        assertTrue(p.shows(L.Modes.Srt.runAgain))
    }
}
