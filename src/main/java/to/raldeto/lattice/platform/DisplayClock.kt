package to.raldeto.lattice.platform

import android.app.Activity
import android.os.Build
import android.util.Log
import android.view.Choreographer
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The Android flip-detection clock.
 *
 * [requestMaxRefresh] asks the system for the panel's top mode; [measureRefresh]
 * reads the achieved rate off Choreographer; [present] paints a fixed list of
 * frames anchored to a target, paced by the system.
 */
object DisplayClock {

    const val minRefreshHz = 55.0

    /** Standard panel rates a measured rate snaps to when within 8%. */
    private val commonRates = listOf(60.0, 75.0, 90.0, 120.0, 144.0, 165.0, 240.0)

    /** The achieved display frame period, measured by [measureRefresh].
     *  Zero until a measurement arrives. */
    @Volatile
    var frameMs: Double = 0.0
        private set

    /**
     * Per-frame timing trace, off by default. When enabled, [present] logs
     * the vsync step and the present lead of every frame it paints, plus the
     * planned and observed frame counts.
     */
    @Volatile
    var logFrames = false

    /**
     * One composed frame. [vsyncMs] is the vsync stamp. On API 33+
     * [presentMs] is the expected presentation time
     * (`expectedPresentationTimeNanos`). Below API 33 [presentKnown] is false
     * and [presentMs] extrapolates one frame period past vsync.
     */
    data class Frame(
        val vsyncMs: Double,
        val presentMs: Double,
        val presentKnown: Boolean,
    ) {
        /** Presentation time, measured or extrapolated. */
        val timestampMs get() = presentMs
    }

    /**
     * The outcome of one [present] run: [onsetMs] is the first painted frame,
     * [offsetMs] the frame the run was cleared on, [frameStamps] the stamp of
     * each painted frame, and [framesObserved] the number of frame periods
     * between onset and offset. [dropped] is set on a gap over 1.5 periods,
     * a count mismatch, or an abort.
     */
    data class FramePlanResult(
        val onsetMs: Double,
        val offsetMs: Double,
        val frameStamps: List<Double>,
        val framesObserved: Int,
        val dropped: Boolean,
    )

    /** The current thread's Choreographer. */
    private fun getChoreographer(): Choreographer = Choreographer.getInstance()

    /**
     * Build a [Frame] from one vsync callback. Vsync arrives in nanoseconds;
     * without a presentation time, presentation is estimated one [frameMs]
     * after vsync.
     */
    private fun frameOf(vsyncNs: Long, presentNs: Long?): Frame =
        Frame(vsyncNs / 1e6, presentNs?.let { it / 1e6 } ?: (vsyncNs / 1e6 + frameMs), presentNs != null)

    /**
     * Run [cb] on every display frame until it returns `false` (then: never
     * again). The callback re-posts itself after each frame.
     */
    fun onEveryFrame(cb: (Frame) -> Boolean) {
        if (Build.VERSION.SDK_INT >= 33) {
            // Declared before it is assigned so the lambda can re-post itself. Choreographer
            // callbacks fire only once per post.
            lateinit var callback: Choreographer.VsyncCallback
            callback = Choreographer.VsyncCallback { frameData ->
                if (cb(frameOf(
                        frameData.frameTimeNanos,
                        frameData.preferredFrameTimeline.expectedPresentationTimeNanos,
                    ))) {
                    getChoreographer().postVsyncCallback(callback)
                }
            }
            getChoreographer().postVsyncCallback(callback)
        } else {
            lateinit var callback: Choreographer.FrameCallback
            callback = Choreographer.FrameCallback { frameTimeNanos ->
                if (cb(frameOf(frameTimeNanos, null))) {
                    getChoreographer().postFrameCallback(callback)
                }
            }
            getChoreographer().postFrameCallback(callback)
        }
    }

    /**
     * Suspend until the next frame, calling [draw] inside that frame.
     * Returns that [Frame].
     */
    suspend fun drawAtNextFrame(draw: () -> Unit): Frame = suspendCancellableCoroutine { c ->
        onEveryFrame { f ->
            draw()
            // Cancellation does not remove the callback; the loop ends only when this returns
            // false. The guard keeps a cancelled continuation from being resumed.
            if (c.isActive) c.resume(f)
            false
        }
    }

    /** Suspend for [n] frames and return the last one. */
    suspend fun frames(n: Int): Frame = suspendCancellableCoroutine { c ->
        var left = n
        // When n <= 0, left goes to 0 or below on the first frame, so this still waits exactly one
        // frame.
        onEveryFrame { f ->
            left--
            if (left <= 0) {
                if (c.isActive) c.resume(f)
                false
            } else true
        }
    }

    /** Suspend until the first frame no earlier than half a period before [ms]. */
    suspend fun frameAtOrAfter(ms: Double, frameMs: Double): Frame = suspendCancellableCoroutine { c ->
        onEveryFrame { f ->
            if (f.timestampMs < ms - frameMs / 2.0) {
                true
            } else {
                if (c.isActive) c.resume(f)
                false
            }
        }
    }

    /**
     * Paint [ops] one per frame, starting at the first frame no earlier than
     * half a period before [targetMs], then call [clear] on the following
     * frame. [isAborted] is checked every frame; when it says stop, the run
     * is cleared and reported as dropped.
     */
    suspend fun present(
        ops: List<() -> Unit>,
        clear: () -> Unit,
        targetMs: Double,
        frameMs: Double,
        isAborted: () -> Boolean = { false },
    ): FramePlanResult = suspendCancellableCoroutine { c ->
        var started = false
        var idx = 0
        var last = 0.0
        val stamps = ArrayList<Double>(ops.size)
        var droppedAny = false
        val trace = if (logFrames) StringBuilder() else null
        var lastVsync = 0.0
        onEveryFrame { f ->
            val timestampMs = f.timestampMs
            // Steps are logged only once started. lastVsync is updated on every frame, so the
            // first logged step spans a real single frame.
            if (trace != null && started) {
                trace.append(" %.1f/%.1f".format(f.vsyncMs - lastVsync, f.presentMs - f.vsyncMs))
            }
            lastVsync = f.vsyncMs
            // Abort is checked before the target wait, so it can end the run before anything is
            // painted. In that case onset falls back to this frame's time.
            if (isAborted()) {
                clear()
                if (c.isActive) {
                    c.resume(FramePlanResult(stamps.firstOrNull() ?: timestampMs, timestampMs, stamps, 0, true))
                }
                return@onEveryFrame false
            }
            if (!started) {
                // Half a period of slack accepts a frame that lands just before the target. With a
                // target of 100 and a period of 16.67, any frame at 91.67 or later starts the run.
                if (timestampMs < targetMs - frameMs / 2.0) return@onEveryFrame true
                started = true
            }
            // More than 1.5 periods between paints means a frame was skipped. At 16.67 ms that is
            // any gap over 25 ms.
            if (idx > 0 && timestampMs - last > frameMs * 1.5) {
                droppedAny = true
            }
            // Each op owns one frame, and the frame after the last op clears. With empty ops the
            // first qualifying frame clears at once, so observed is 0 and the run is not dropped.
            if (idx < ops.size) {
                ops[idx]()
                stamps.add(timestampMs)
                last = timestampMs
                idx++
                return@onEveryFrame true
            }
            clear()
            val onsetMs = stamps.firstOrNull() ?: timestampMs
            // Rounds to the nearest whole period. With 3 ops at 16.67 ms, onset 0 and clear at
            // 50.2 gives 50.2 / 16.67 ≈ 3.01, so 3, which matches ops.size.
            val observed = kotlin.math.floor((timestampMs - onsetMs) / frameMs + 0.5).toInt()
            if (trace != null) {
                Log.i(
                    "Lattice",
                    ("frames planned=${ops.size} observed=$observed gap=$droppedAny" +
                        " period=%.3f |vsync step/lead ms:$trace").format(frameMs),
                )
            }
            if (c.isActive) {
                c.resume(FramePlanResult(onsetMs, timestampMs, stamps, observed, droppedAny || observed != ops.size))
            }
            false
        }
    }

    /**
     * Ask the system for the highest-refresh mode at the current resolution
     * and apply it to the window when it differs. Returns that mode's rate,
     * or 60 when no display mode can be read.
     */
    @androidx.annotation.RequiresApi(23)
    fun requestMaxRefresh(activity: Activity): Float {
        val display = if (Build.VERSION.SDK_INT >= 30) activity.display
            else @Suppress("DEPRECATION") activity.windowManager.defaultDisplay
        val current = display?.mode ?: return 60f
        // Only modes at the current resolution are considered, so a rate change never changes the
        // resolution. Falls back to the current mode when none match.
        val mode = display.supportedModes
            .filter { it.physicalWidth == current.physicalWidth && it.physicalHeight == current.physicalHeight }
            .maxByOrNull { it.refreshRate } ?: current
        val attributes = activity.window.attributes
        // The window attributes are written only when the preferred mode actually changes.
        if (attributes.preferredDisplayModeId != mode.modeId) {
            attributes.preferredDisplayModeId = mode.modeId
            activity.window.attributes = attributes
        }
        return mode.refreshRate
    }

    /**
     * Request the top mode, then measure the display's achieved frame cadence
     * over [count] consecutive vsyncs and store the mean gap in [frameMs].
     *
     * The measured rate snaps to the nearest [commonRates] rate only when
     * within 8%; otherwise [Measure.unusual] is true and [Measure.hz] is the
     * raw rate.
     */
    @androidx.annotation.RequiresApi(23)
    suspend fun measureRefresh(activity: Activity, count: Int = 120): Measure {
        val maxFps = requestMaxRefresh(activity)
        // Waits 12 frames so the mode switch takes effect before sampling begins.
        frames(12) // settle onto the new rate before sampling it
        // count + 1 vsync stamps yield count gaps.
        val stamps = ArrayList<Double>(count + 1)
        suspendCancellableCoroutine<Unit> { c ->
            onEveryFrame { f ->
                stamps.add(f.vsyncMs)
                if (stamps.size > count) { if (c.isActive) c.resume(Unit); false } else true
            }
        }
        // Skips the first six gaps as warm-up, so count must be at least 7. With fewer, gaps is
        // empty and indexing the median throws. With count = 120 there are 121 stamps and 115
        // gaps.
        val gaps = (6 until stamps.size).map { stamps[it] - stamps[it - 1] }
        // Jank (a stalled frame or two on a cold UI thread) must not skew the rate.
        val median = gaps.sorted()[gaps.size / 2]
        // Drop gaps more than 25% off the median before averaging.
        val kept = gaps.filter { kotlin.math.abs(it - median) <= 0.25 * median }
        val avgMs = kept.sum() / kept.size
        // Sample standard deviation of the kept gaps.
        val jitterMs = kotlin.math.sqrt(
            kept.sumOf { (it - avgMs) * (it - avgMs) } / (kept.size - 1).coerceAtLeast(1))
        val sniffed = 1000.0 / avgMs
        // Matches the first rate in list order. The 8% windows of 144 (up to 155.5) and 165 (down
        // from 151.8) overlap, so a rate such as 153 snaps to 144.
        val snapped = commonRates.find { kotlin.math.abs(sniffed - it) / it <= 0.08 }
        // The unsnapped mean gap is stored, so pacing uses the achieved period rather than the
        // nominal one.
        frameMs = avgMs
        val display = if (Build.VERSION.SDK_INT >= 30) activity.display
            else @Suppress("DEPRECATION") activity.windowManager.defaultDisplay
        // The display's reported rate, falling back to the measured period when no display is
        // available.
        val nominalMs = display?.let { 1000.0 / it.refreshRate } ?: avgMs
        return Measure(
            hz = snapped ?: sniffed,
            raw = sniffed,
            frameMs = avgMs,
            unusual = snapped == null,
            maxFps = maxFps,
            nominalMs = nominalMs,
            jitterMs = jitterMs,
            samples = kept.size,
        )
    }

    /**
     * The panel cadence plus the evidence behind it: [hz] is [raw] snapped to
     * a common rate within 8%, else [raw] itself with [unusual] set; [raw] is
     * the rate of the mean kept vsync gap [frameMs]. [maxFps] is the requested
     * top mode's rate and [nominalMs] the display's reported frame period.
     */
    data class Measure(
        val hz: Double,
        val raw: Double,
        val frameMs: Double,
        val unusual: Boolean,
        val maxFps: Float,
        val nominalMs: Double,
        /** Sample SD of the kept inter-vsync gaps, ms. */
        val jitterMs: Double,
        val samples: Int,
    ) {
        /** The achieved rate stayed under 90% of the requested top mode. */
        val belowMax get() = raw < maxFps * 0.9
    }
}
