/*
 * Drives MainActivity under Robolectric as a user would. The Choreographer is paused, so frames
 * only come when pass moves the main looper forward. Every action ends in pass, which steps from
 * one due task or vsync to the next, lays out Compose content after each step, and sleeps so phone
 * time never runs far ahead of the wall clock. Targets are found by walking views and Compose
 * semantics through collect, and Compose targets are scrolled to the middle of their scroll parent
 * before the touch is sent. start must run before anything that reads activity.
 */
package to.raldeto.lattice

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import to.raldeto.lattice.trial.PadPanel

/**
 * Acts as the phone for [MainActivity] under Robolectric: starts it, taps what is on screen by its
 * visible text or label, lets time pass, presses Back, reads the screen's texts and, when [shots]
 * is set, saves a PNG of the window after each step. The steps are the ones the start command
 * takes: `tap:X`, `wait:N` (seconds), `back`.
 */
class Phone(private val shots: File? = null) {
    /**
     * Null until start; activity dereferences it with !!, so start must come first.
     */
    private var controller: ActivityController<MainActivity>? = null
    /**
     * Picture counter; restart does not reset it, so numbering carries on across restarts.
     */
    private var shot = 0
    val activity: MainActivity get() = controller!!.get()

    /** Starts MainActivity, as the launcher does, and lets it settle. */
    fun start(): Phone {
        // The phone's display: a frame every 17 ms (the clock counts whole milliseconds), drawn
        // only when the clock reaches it, as on a real display.
        ShadowChoreographer.setPaused(true)
        // The frame delay sets the vsync interval: 17 ms, or 1000 / 17.0 ≈ 58.8 frames a second,
        // the rate StartTest expects setup to show.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(17))
        // setup() takes the activity through create, start and resume until it is visible, as a
        // launch does.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // A second of phone time lets the first frames draw and launched effects get going.
        pass(1000)
        return this
    }

    /** Closes the app and starts it again on the same files. */
    fun restart(): Phone {
        // The activity is taken fully down before a fresh one is built. filesDir is kept, so the
        // new start reads the stored state.
        controller!!.pause().stop().destroy()
        return start()
    }

    /** Runs one step (`tap:X`, `wait:N`, `back`), then returns the texts on screen. */
    fun step(step: String): List<String> {
        // Splits on the first colon only, so a label that contains ':' stays whole. The verb is
        // lowercased, so ' Tap : Start ' gives tap and Start.
        val (verb, arg) = step.trim().split(":", limit = 2).let { it[0].trim().lowercase() to it.getOrElse(1) { "" }.trim() }
        when (verb) {
            "tap" -> tap(arg)
            "wait" -> pass((arg.toDouble() * 1000).toLong())
            "back" -> back()
            else -> error("unknown step '$step' (use tap:TEXT, wait:SECONDS or back)")
        }
        return texts()
    }

    /** Taps the control whose visible text or label is [label], scrolling it into view first. */
    fun tap(label: String) {
        // find only locates the target. Calling target() is what scrolls a Compose node into view,
        // so its centre is read after scrolling.
        val target = find(label) ?: error("nothing on screen reads '$label'; on screen: ${texts()}")
        val r = target()
        val decor = activity.window.decorView
        // Down and up share one down time, as a single gesture needs. 60 ms between them stays
        // well under the long-press timeout.
        val down = SystemClock.uptimeMillis()
        touch(decor, down, MotionEvent.ACTION_DOWN, r.exactCenterX(), r.exactCenterY())
        pass(60)
        touch(decor, down, MotionEvent.ACTION_UP, r.exactCenterX(), r.exactCenterY())
        // 700 ms lets what the tap starts run before the next step reads the screen.
        pass(700)
    }

    /** The system Back button. */
    fun back() {
        // Going through the dispatcher runs the app's registered back callbacks, as a real Back
        // press would.
        activity.onBackPressedDispatcher.onBackPressed()
        pass(700)
    }

    /**
     * Lets [ms] of phone time pass on the main thread, frame by frame, keeping pace with the wall
     * clock so that what runs on real time agrees with it (a composition's coroutines delay on
     * kotlinx's own clock, off the looper).
     */
    fun pass(ms: Long) {
        val looper = shadowOf(Looper.getMainLooper())
        // t0 is wall time and start is phone time; the loop compares how far each has moved.
        val t0 = wallMs()
        val start = SystemClock.uptimeMillis()
        while (SystemClock.uptimeMillis() - start < ms) {
            // On to the next thing due (a frame, a message), so each runs at its own time.
            val now = SystemClock.uptimeMillis()
            // nextScheduledTaskTime is zero when nothing is queued; the loop then steps 10 ms.
            val task = looper.nextScheduledTaskTime.toMillis().let { if (it == 0L) now + 10 else it }
            val vsync = ShadowChoreographer.getNextVsyncTimeNanos() / 1_000_000
            // Steps to whichever comes first, the next task or a vsync still ahead, and always by
            // at least 1 ms so the loop moves on. For example, now 100, task 130 and vsync 117
            // give 117.
            val next = maxOf(if (vsync > now) minOf(task, vsync) else task, now + 1)
            // It never idles past start + ms, so the last step lands exactly on the end.
            looper.idleFor(Duration.ofMillis(minOf(next, start + ms) - now))
            layOut()
            // When phone time has moved further than wall time, the loop sleeps the difference, so
            // phone time leads by at most one step.
            val ahead = (SystemClock.uptimeMillis() - start) - (wallMs() - t0)
            if (ahead > 0) Thread.sleep(ahead)
        }
        // Runs whatever is due at the final time, then lays out once more.
        looper.idle()
        layOut()
    }

    // The wall clock. System.nanoTime and currentTimeMillis read the phone's clock in this
    // package (Robolectric instruments it); java.time does not.
    private fun wallMs(): Long = java.time.Instant.now().toEpochMilli()

    // The host draws no frames on its own; a phone lays Compose content out for each frame it
    // draws, so that is done here.
    @OptIn(ExperimentalComposeUiApi::class)
    private fun layOut() {
        // Before start there is no controller, so nothing is laid out.
        val c = controller ?: return
        fun walk(v: View) {
            // The walk keeps going into children after a Compose root, so nested Compose roots are
            // measured too.
            if (v is ViewRootForTest) v.measureAndLayoutForTest()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        c.get().window?.decorView?.let { walk(it) }
    }

    /** The texts and labels on screen, in screen order (views, then Compose nodes, depth first). */
    fun texts(): List<String> = buildList {
        if (controller == null || activity.isFinishing) return@buildList
        // offScreen is false here, so Compose text scrolled out of sight is left out.
        collect(activity.window.decorView, offScreen = false) { text, _ -> add(text) }
    }

    /** Saves the window as target/.../NN-name.png when pictures are wanted; returns the file. */
    fun picture(name: String): File? {
        val dir = shots ?: return null
        if (activity.isFinishing) return null
        val decor = activity.window.decorView
        // The bitmap takes the decor view's current size and is filled through the normal view
        // draw path.
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        dir.mkdirs()
        // The name is the two-digit shot number, then the step with each run of other characters
        // made '_', trimmed and cut to 40 characters. For example, 'tap:Start' as the second
        // picture gives 01-tap_Start.png.
        val file = File(dir, "%02d-%s.png".format(shot++, name.replace(Regex("[^A-Za-z0-9]+"), "_").trim('_').take(40)))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    // Walks views and Compose semantics in order, handing each text with a way to find its place
    // in the window (scrolled into view for Compose nodes). Texts scrolled out of sight are left
    // out unless [offScreen].
    private fun collect(v: View, offScreen: Boolean, out: (String, () -> Rect) -> Unit) {
        // An invisible or gone view cuts off its whole subtree.
        if (v.visibility != View.VISIBLE) return
        // Compose content is read from the unmerged semantics tree, so each Text node is seen on
        // its own instead of merged into its clickable parent.
        if (v is ViewRootForTest) semantics(v, v.semanticsOwner.unmergedRootSemanticsNode, offScreen, out)
        if (v is TextView && v.text.isNotEmpty()) out(v.text.toString()) { bounds(v) }
        // A round's answer pads are drawn, not laid out as views: each pad's label and title.
        if (v is PadPanel) for ((pad, r) in v.placed.toList()) {
            // Both the label and the title are offered, so a tap step can name a pad by either;
            // empty ones are skipped.
            for (label in listOfNotNull(pad.label, pad.title)) if (label.isNotEmpty()) out(label) {
                // Pad rects are in panel pixels, so they are shifted by the panel's position in
                // the window.
                bounds(v).let { Rect(it.left + r.left.toInt(), it.top + r.top.toInt(), it.left + r.right.toInt(), it.top + r.bottom.toInt()) }
            }
        }
        // For a PadPanel this is its joined pad titles, offered once more as a single text.
        v.contentDescription?.let { if (it.isNotEmpty()) out(it.toString()) { bounds(v) } }
        if (v is ViewGroup) for (i in 0 until v.childCount) collect(v.getChildAt(i), offScreen, out)
    }

    private fun semantics(root: ViewRootForTest, n: SemanticsNode, offScreen: Boolean, out: (String, () -> Rect) -> Unit) {
        // A node's labels, in order: its texts, its content descriptions, then any editable text.
        val labels = (n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            (n.config.getOrNull(SemanticsProperties.ContentDescription) ?: emptyList()) +
            listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)
        // A node with empty window bounds counts as out of sight. find passes offScreen true, so
        // nodes scrolled away can still be tapped.
        val shown = offScreen || !n.boundsInWindow.isEmpty
        // The callback keeps only the node id, because place looks the node up again after
        // scrolling changes the tree.
        for (label in labels) if (label.isNotEmpty() && shown) out(label) { place(root, n.id) }
        for (c in n.children) semantics(root, c, offScreen, out)
    }

    private fun find(label: String): (() -> Rect)? {
        // An exact, case-sensitive match beats a trimmed, case-insensitive one, and within each
        // kind the first in screen order is kept.
        var exact: (() -> Rect)? = null
        var loose: (() -> Rect)? = null
        collect(activity.window.decorView, offScreen = true) { text, where ->
            if (exact == null && text == label) exact = where
            if (loose == null && text.trim().equals(label.trim(), ignoreCase = true)) loose = where
        }
        return exact ?: loose
    }

    // The node's bounds in the window after scrolling its scrollable parents so that it sits in
    // the middle of their viewport, as a user would scroll to it.
    private fun place(root: ViewRootForTest, id: Int): Rect {
        // The node is looked up afresh on each call, because scrolling rebuilds semantics nodes.
        // If the id is gone, error throws.
        fun node() = root.semanticsOwner.unmergedRootSemanticsNode.let { findNode(it, id) }
            ?: error("node went away")
        // Climbs through every ancestor, so each nested scroller gets its turn, the innermost
        // first.
        var n: SemanticsNode? = node().parent
        while (n != null) {
            val scroll = n.config.getOrNull(SemanticsActions.ScrollBy)
            if (scroll != null) {
                val top = node().positionInWindow.y
                val bottom = top + node().size.height
                val port = n.boundsInWindow
                // Scrolls only when the node sticks out of this viewport.
                if (top < port.top || bottom > port.bottom) {
                    // Only as far as the content goes: a scroll still under way would take the tap
                    // as a touch that stops it.
                    val range = n.config.getOrNull(SemanticsProperties.VerticalScrollAxisRange)
                    // Moves the node's centre to the viewport's centre: a node at 2000–2100 in a
                    // viewport centred at 900 gives dy 1150.
                    var dy = (top + bottom) / 2 - port.center.y
                    // dy is clamped to the scroll left in each direction: back to 0 from value,
                    // forward to maxValue.
                    if (range != null) dy = dy.coerceIn(-range.value(), range.maxValue() - range.value())
                    scroll.action?.invoke(0f, dy)
                    var last = Float.NaN
                    // Passes time in 200 ms steps until the node stops moving, then 500 ms more.
                    while (node().positionInWindow.y != last) { last = node().positionInWindow.y; pass(200) }
                    pass(500)
                }
            }
            n = n.parent
        }
        // Bounds are read after all the scrolling, with fractions cut off.
        val b = node().boundsInWindow
        return Rect(b.left.toInt(), b.top.toInt(), b.right.toInt(), b.bottom.toInt())
    }

    private fun findNode(n: SemanticsNode, id: Int): SemanticsNode? =
        if (n.id == id) n else n.children.firstNotNullOfOrNull { findNode(it, id) }

    private fun bounds(v: View): Rect {
        val xy = IntArray(2)
        v.getLocationInWindow(xy)
        return Rect(xy[0], xy[1], xy[0] + v.width, xy[1] + v.height)
    }

    private fun touch(decor: View, down: Long, action: Int, x: Float, y: Float) {
        // The event carries the gesture's down time and the current uptime as its event time.
        // Sending it to the decor view routes it through the whole hierarchy, as a real touch.
        val e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0)
        decor.dispatchTouchEvent(e)
        e.recycle()
    }
}
