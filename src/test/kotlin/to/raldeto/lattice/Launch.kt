/*
 * Boots the app under Robolectric on the PHONE configuration, runs the steps from the steps
 * property through Phone, and prints the screen's texts, plus a picture path, after the start and
 * after each step.
 */
package to.raldeto.lattice

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: runs the app as its users do, with this host as the phone.
 *
 *     mvn -o -q test -Dtest=Launch -Dsteps="tap:Start;wait:2;back"
 *
 * Starts MainActivity (the app's own manifest, theme and resources), then runs the steps given in
 * `steps` (`;`-separated: `tap:TEXT` taps the control whose visible text or label is TEXT,
 * `wait:N` lets N seconds pass, `back` presses Back). After the start and after each step it
 * prints the texts on screen and saves a PNG of the window under target/launch/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = PHONE)
class Launch {
    @Test
    fun run() {
        // The output folder is emptied first, so pictures from an earlier run never mix with this
        // one.
        val dir = File("target/launch").apply { deleteRecursively() }
        val phone = Phone(dir).start()
        show(phone, 0, "start")
        // Blank steps are dropped, so a missing or empty property, or a trailing ';', runs only
        // the start.
        val steps = System.getProperty("steps").orEmpty().split(";").map { it.trim() }.filter { it.isNotEmpty() }
        steps.forEachIndexed { i, step ->
            phone.step(step)
            show(phone, i + 1, step)
        }
    }

    /**
     * Step 0 is the start. Phone numbers pictures with its own counter, which also starts at 0, so
     * 00 is the start picture.
     */
    private fun show(phone: Phone, i: Int, step: String) {
        println("── $i: $step ──")
        // Once the app is finishing, texts() returns nothing and picture() returns null, so this
        // line is all that prints.
        if (phone.activity.isFinishing) println("(the app has closed)")
        phone.texts().forEach { println("  $it") }
        phone.picture(step)?.let { println("  [picture: ${it.path}]") }
    }
}

/** The phone's screen: 411 × 891 dp at xhdpi, portrait. */
const val PHONE = "w411dp-h891dp-port-xhdpi"
