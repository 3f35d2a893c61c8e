/*
 * Runs the collector against a real pad panel on a paused Robolectric clock. awaitResponse is
 * launched on the main scope, and its window is captured once it returns. Taps are timed by
 * stepping the clock, so early presses, ignored keys and the timeout land at known times.
 */
package to.raldeto.lattice.trial

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.activity.ComponentActivity
import java.time.Duration
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/** Taps on the pad panel go through the collector's rules: early presses, accepted keys, timeouts. */
@RunWith(RobolectricTestRunner::class)
class ResponseCollectorTest {
    private val collector = ResponseCollector()
    /**
     * The panel is measured and laid out at 600 by 900 so that each pad has a placed rect to tap.
     */
    private val panel = PadPanel(Robolectric.buildActivity(ComponentActivity::class.java).setup().get(), collector).apply {
        set(PadLayout.Row(listOf(PadSpec("left", "Left"), PadSpec("right", "Right"), PadSpec("other", "?"))))
        measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY))
        layout(0, 0, 600, 900)
    }
    private var window: ResponseCollector.Window? = null

    init { ShadowChoreographer.setPaused(true) }

    /**
     * Steps whole 15 ms slices and drops any remainder: step(60) is four slices, step(30) is two.
     */
    private fun step(ms: Long) { repeat((ms / 15).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(15)) } }
    private fun now() = SystemClock.uptimeMillis().toDouble()

    private fun tap(value: String) {
        val r = panel.placed.first { it.first.value == value }.second
        val t = SystemClock.uptimeMillis()
        // Only ACTION_DOWN is sent, and the answer's perfMs is checked against the uptime at this
        // moment.
        panel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0))
    }

    private fun await(enableIn: Double, timeoutIn: Double) {
        val t = now()
        // Both times are relative to now, and only left and right are accepted.
        MainScope().launch { window = collector.awaitResponse(t + enableIn, t + timeoutIn, listOf("left", "right")) }
    }

    @Test fun earlyPressesAreCountedAndOnlyAcceptedKeysAnswer() {
        collector.beginTrial()
        tap("left") // nothing awaited yet: early
        await(enableIn = 300.0, timeoutIn = 2000.0)
        step(60)
        tap("right") // before the enable time: early
        step(300)
        tap("other") // not an accepted key: ignored
        step(30)
        val at = now()
        tap("right")
        step(30)
        val w = window!!
        assertEquals("right", w.response!!.value)
        assertEquals(at, w.response!!.perfMs, 0.0)
        // There are two early presses: left before awaiting began, and right at about 60 ms,
        // before the 300 ms enable time.
        assertEquals(2, w.earlyPresses)
    }

    @Test fun noPressTimesOut() {
        collector.beginTrial()
        val t = now()
        await(enableIn = 100.0, timeoutIn = 1000.0)
        step(900)
        // At about 900 ms the 1000 ms timeout has not passed, so the window is still unset. By
        // about 1050 ms it has returned with no response.
        assertNull(window)
        step(150)
        assertNull(window!!.response)
        assertEquals(t + 100.0, window!!.enabledAtMs!!, 0.0)
        assertEquals(0, window!!.earlyPresses)
    }
}
