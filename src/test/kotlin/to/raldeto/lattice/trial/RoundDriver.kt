/*
 * Builds a MainActivity with its own AppModel past consent and setup, and shows RoundScreen
 * through setContent for the request held in active. The round runs by stepping the paused looper
 * one frame delay at a time, optionally tapping random pads, until onFinish stores an outcome. The
 * helpers find views in the hierarchy and touch them.
 */
package to.raldeto.lattice.trial

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.Duration
import kotlin.random.Random
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import to.raldeto.lattice.MainActivity
import to.raldeto.lattice.app.AppModel
import to.raldeto.lattice.app.RoundOutcome
import to.raldeto.lattice.app.SetupState
import to.raldeto.lattice.app.TrialRequest

/** Starts a round through RoundScreen as LatticeApp does and plays it frame by frame on the paused looper. */
class RoundDriver {
    init {
        // Vsync follows the looper clock, so taps land between frames.
        ShadowChoreographer.setPaused(true)
    }
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * This is a separate AppModel built on the activity, not the activity's own model field.
     */
    val model = AppModel(activity).apply {
        acceptConsent()
        finishSetup(SetupState("2026-01-01T00:00:00Z", 60.0, "lcd", true, true))
    }
    var outcome: RoundOutcome? = null
    /**
     * A fixed seed makes the pads chosen the same on every run.
     */
    private val rng = Random(7)

    /** The request shown; a test may set another while the round runs. */
    var active by mutableStateOf<TrialRequest?>(null)

    /** As LatticeApp: the round shows while a request is active, and onFinish clears it. */
    fun start(testId: String, practice: Boolean = false) {
        active = TrialRequest(testId, practice)
        activity.setContent {
            // onFinish clears active, which takes RoundScreen out of composition, and keeps the
            // outcome for play.
            active?.let { RoundScreen(model, activity, it) { o -> active = null; outcome = o } }
        }
        idle(0)
    }

    fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Steps [ms] of frames, tapping a random pad every [tapEveryMs] (never when null); stops at onFinish. */
    fun run(ms: Long, tapEveryMs: Long? = 250) {
        val frame = ShadowChoreographer.getFrameDelay().toMillis()
        var t = 0L
        while (outcome == null && t < ms) {
            idle(frame)
            t += frame
            // Taps once per period. For example, with a 16 ms frame and a 250 ms period, t = 256
            // gives 6, which is below 16, so a tap falls there and then near every 250 ms after.
            if (tapEveryMs != null && t % tapEveryMs < frame) tapPad()
        }
    }

    fun play(tapEveryMs: Long? = 250): RoundOutcome {
        // The cap is 900 000 ms of clock time; if the round is still running then, play fails with
        // an error.
        run(900_000, tapEveryMs)
        val o = outcome ?: error("round did not end")
        // Clearing outcome lets the next run step frames again.
        outcome = null
        run(300, null) // RoundScreen leaves composition and disposes its round
        return o
    }

    fun <T : View> find(type: Class<T>, v: View = activity.window.decorView, ok: (T) -> Boolean = { true }): T? {
        // Searches depth-first, parent before children, and returns the first match; the decor
        // view is the default root.
        if (type.isInstance(v) && ok(type.cast(v))) return type.cast(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) find(type, v.getChildAt(i), ok)?.let { return it }
        return null
    }

    fun text(s: String): TextView? = find(TextView::class.java) { it.text == s }

    /** Touches a random pad of the panel, as a finger would. */
    fun tapPad() {
        val panel = find(PadPanel::class.java) ?: return
        val r = panel.placed.randomOrNull(rng)?.second ?: return
        touch(panel, r.centerX(), r.centerY())
    }

    fun touch(v: View, x: Float = v.width / 2f, y: Float = v.height / 2f) {
        val t = SystemClock.uptimeMillis()
        // Down and up carry the same time, so the touch is a tap with no hold.
        for (a in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val e = MotionEvent.obtain(t, t, a, x, y, 0)
            v.dispatchTouchEvent(e)
            e.recycle()
        }
    }
}
