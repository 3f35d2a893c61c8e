/*
 * Runs whole flows on MainActivity through Phone: onboarding and the files it writes, the app bar
 * rate and tab switching, and a restart that goes straight to Home. Each test starts the app
 * itself and drives it with the same step strings as the start command; run applies steps in order
 * and returns only the texts after the last one. Stored state is checked by reading JSON under
 * LatticeRounds in the activity's files dir.
 */
package to.raldeto.lattice

import java.io.File
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import to.raldeto.lattice.app.SetupState
import to.raldeto.lattice.app.TestCatalog
import to.raldeto.lattice.copy.Copy
import to.raldeto.lattice.copy.L

/** The app as the start command runs it: MainActivity on a fresh files dir, driven by [Phone]. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = PHONE)
class StartTest {
    /**
     * No folder is given, so no pictures are saved.
     */
    private val phone = Phone()

    private fun stored(name: String) = File(phone.activity.filesDir, "LatticeRounds/$name.json")

    /**
     * fold ignores the accumulator, so the result is the texts after the last step, or the current
     * texts when no steps are given.
     */
    private fun run(vararg steps: String): List<String> = steps.fold(phone.texts()) { _, s -> phone.step(s) }

    // Welcome, Consent and setup up to its sound check.
    private val toSoundCheck = arrayOf(
        "tap:${L.Welcome.start}", "tap:${L.Consent.accept}", "wait:3", "tap:${L.Setup.continue_}",
        "tap:${L.Setup.Panel.lcd}", "tap:${L.Setup.Brightness.yes}", "tap:${L.Setup.Distance.confirm}",
        "tap:${L.Setup.continue_}",
    )

    @Test
    fun onboardingStoresProfileAndSetupThenOpensHome() {
        phone.start()
        // A fresh files dir opens on Welcome.
        assertTrue(L.Welcome.line in phone.texts())
        assertTrue(L.Consent.title in run("tap:${L.Welcome.start}"))
        val setup = run("tap:${L.Consent.accept}", "wait:3")
        // Accepting consent must have written the profile file before setup goes on.
        assertTrue(stored("profile").exists())
        // Phone's 17 ms frames give 1000 / 17.0 ≈ 58.8 Hz, which setup must show as the measured
        // rate.
        assertTrue(Copy.displayLine(1000 / 17.0, 60.0) in setup)
        // Back inside setup returns to the step before.
        assertTrue(Copy.stepOf(1, 6).uppercase() in run("tap:${L.Setup.continue_}", "back"))
        val check = run(
            "tap:${L.Setup.continue_}", "tap:${L.Setup.Panel.lcd}", "tap:${L.Setup.Brightness.yes}",
            "tap:${L.Setup.Distance.confirm}", "tap:${L.Setup.AudioPath.wired}", "tap:${L.Setup.continue_}",
            "tap:${L.Setup.Audio.play}", "wait:4",
        )
        // After play and four seconds, setup must be asking whether the sound was heard.
        assertTrue(L.Setup.Audio.question in check)
        assertTrue(L.Today.title in run("tap:${L.Setup.Audio.yes}", "wait:3"))
        // The saved setup is decoded with the app's own serializer, so field names must match
        // SetupState.
        val saved = Json.decodeFromString(SetupState.serializer(), stored("setup").readText())
        // Compared as one list, so a failure shows all five fields at once.
        assertEquals(listOf(60.0, "lcd", "wired", true, true),
            listOf(saved.refreshHz, saved.panelType, saved.audioPath, saved.brightnessConfirmed, saved.distanceConfirmed))
    }

    @Test
    fun appBarShowsTheDisplayRateAndTabsSwitch() {
        phone.start()
        // Skipping the sound check must still finish setup and open Home.
        val home = run(*toSoundCheck, "tap:${L.Setup.skip}", "wait:3")
        // The app bar must show a rate of 60 once Home opens.
        assertTrue(Copy.statusDisplay(60) in home && L.Today.title in home)
        // These section titles are matched in upper case.
        assertTrue(L.Folders.viewAll.uppercase() in run("tap:${L.Shell.tests}"))
        assertTrue(L.Progress.measuresTitle.uppercase() in run("tap:${L.Progress.title}"))
        assertTrue(L.Settings.reset in run("tap:${L.Settings.title}"))
        assertTrue(L.Today.title in run("tap:${L.Shell.home}"))
        // The test up next (Binding, before any round) opens its intro with a back arrow in the
        // bar, which returns Home.
        assertTrue(L.Common.back in run("tap:${TestCatalog.byId("sifi")!!.name}"))
        assertTrue(L.Today.title in run("tap:${L.Common.back}"))
    }

    @Test
    fun secondStartGoesStraightToHome() {
        phone.start()
        run(*toSoundCheck, "tap:${L.Setup.skip}", "wait:3")
        // restart keeps the files dir, so the stored profile and setup decide the first screen.
        phone.restart()
        val texts = phone.texts()
        assertTrue(L.Today.title in texts)
        // Welcome must not appear again once setup is stored.
        assertFalse(L.Welcome.start in texts)
        // No measurement yet in this start: the rate comes from the stored setup.
        assertTrue(Copy.statusDisplay(60) in texts)
    }
}
