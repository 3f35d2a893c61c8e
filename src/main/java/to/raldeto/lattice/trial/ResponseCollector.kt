package to.raldeto.lattice.trial

import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import to.raldeto.lattice.engine.InputMethod
import to.raldeto.lattice.platform.DisplayClock

/**
 * Collects trial responses.
 *
 * - Input before the enable time is counted as an early response and ignored.
 * - The first accepted press at or after the enable time is the response.
 * - The response interaction is then locked for 150 ms so accidental continuous-touch
 *   events are not double-counted.
 */
class ResponseCollector {
    /** Locked post-response interval. Overlapping pointers that arrive inside this window are ignored. */
    private val lockMs = 150.0

    data class Response(
        val value: String,
        val perfMs: Double,
        val inputMethod: InputMethod = InputMethod.TOUCH,
    )

    data class Window(
        val response: Response?, // null => timeout / no response
        val enabledAtMs: Double?, // when input was enabled, if it was
        val earlyPresses: Int,
    )

    private var enableAt = Double.POSITIVE_INFINITY
    private var pending: ((Response?) -> Unit)? = null
    private var early = 0
    private var lockedUntil = 0.0
    private var accept: Set<String>? = null

    /** True from [beginTrial] until the response window ends; early presses are only
     *  counted while it is set. */
    private var inTrial = false

    /** Called with the value of each registered response. */
    var onRegistered: ((String) -> Unit)? = null

    /**
     * With enableAt infinite, every press counts as early until a wait sets the real enable time.
     */
    fun beginTrial() {
        early = 0
        enableAt = Double.POSITIVE_INFINITY
        pending = null
        inTrial = true
    }

    /**
     * Count before-enable presses, then accept the FIRST press at or after
     * [enableAtMs], or return a null response at [timeoutAtMs]. Early presses are counted
     * but do not consume the response window.
     *
     * In demo mode, a planned press is submitted into the normal touch path at its time,
     * so the lock, accept filter and early-press accounting run unchanged.
     */
    suspend fun awaitResponse(
        enableAtMs: Double,
        timeoutAtMs: Double,
        accept: List<String>? = null,
    ): Window {
        enableAt = enableAtMs
        this.accept = accept?.toSet()
        val demo = DemoPlayer.next(enableAtMs, accept)
        val resp =
            suspendCancellableCoroutine<Response?> { c ->
                var done = false
                // One-shot: a timeout, an accepted submit and cancel can all invoke this, and only
                // the first resumes the coroutine.
                pending = { r ->
                    if (!done) {
                        done = true
                        if (c.isActive) c.resume(r)
                    }
                }
                // Called per frame; return false to remove.
                DisplayClock.onEveryFrame { f ->
                    if (done) return@onEveryFrame false // already resolved
                    if (f.vsyncMs >= timeoutAtMs) {
                        pending?.invoke(null)
                        return@onEveryFrame false
                    }
                    // demo: submit the planned press into the same path a real touch takes
                    if (demo != null && f.timestampMs >= demo.atMs) {
                        // The demo press is not cleared after submitting. If the lock or accept
                        // filter rejects it, it is submitted again on every later frame until
                        // done.
                        submit(demo.value, f.timestampMs)
                        // submit() fires pending?.invoke(Response) if valid, which sets done
                    }
                    true
                }
            }
        // Clearing pending and inTrial means later presses are neither taken nor counted as early.
        pending = null
        this.accept = null
        inTrial = false
        return Window(resp, enableAtMs, early)
    }

    /** Accept every valid qualifying press between [enableAtMs] and [endAtMs], or until [done] returns true. */
    suspend fun awaitStream(
        enableAtMs: Double,
        endAtMs: () -> Double,
        accept: List<String>? = null,
        done: ((List<Response>) -> Boolean)? = null,
    ): StreamWindow {
        enableAt = enableAtMs
        val presses =
            suspendCancellableCoroutine<List<Response>> { c ->
                var completed = false
                fun finish() {
                    if (!completed) {
                        completed = true
                        // The presses are copied before the stream is cleared, so the result is
                        // not affected by later changes.
                        val value = stream?.presses?.toList() ?: emptyList()
                        stream = null
                        if (c.isActive) c.resume(value)
                    }
                }
                closeStream = ::finish
                stream =
                    Stream(accept?.toSet(), ArrayList()) {
                        if (done != null && done(stream?.presses ?: emptyList())) finish()
                    }
                // Demo presses start 60 ms after enable and repeat every 500 ms from the scheduled
                // time, e.g. enable 1000 gives 1060, 1560, 2060.
                var nextDemoPressMs = if (DemoPlayer.enabled) enableAtMs + 60.0 else Double.POSITIVE_INFINITY
                DisplayClock.onEveryFrame { f ->
                    if (completed) return@onEveryFrame false
                    // endAtMs is read again every frame, so the deadline can move while the stream
                    // is open.
                    if (f.vsyncMs >= endAtMs()) {
                        finish()
                        return@onEveryFrame false
                    }
                    if (f.timestampMs >= nextDemoPressMs) {
                        nextDemoPressMs += 500.0
                        submit(accept?.firstOrNull() ?: "tap", f.timestampMs)
                    }
                    true
                }
            }
        inTrial = false
        closeStream = null
        return StreamWindow(presses, enableAtMs, early)
    }

    data class StreamWindow(val presses: List<Response>, val enabledAtMs: Double?, val earlyPresses: Int)

    private class Stream(val accept: Set<String>?, val presses: ArrayList<Response>, val onPress: () -> Unit)

    private var stream: Stream? = null
    private var closeStream: (() -> Unit)? = null

    /** Submits a press of [value] made at [atMs]. */
    fun submit(
        value: String,
        atMs: Double,
    ) {
        // An open stream takes every press. The lock and the single-response accept filter never
        // apply here, and nothing reaches pending.
        stream?.let {
            if (atMs < enableAt) {
                if (inTrial) early++
            } else if (it.accept == null || value in it.accept) {
                it.presses.add(Response(value, atMs))
                it.onPress()
            }
            return
        }
        // The lock is checked before anything else on this path, so a press inside it is dropped
        // without counting as early. The lock is not reset by beginTrial, so it can carry into the
        // next trial.
        if (atMs < lockedUntil) return
        val cb = pending
        if (cb != null && atMs >= enableAt) {
            if (accept == null || value in accept!!) {
                // A press at 500 ms locks input until 650 ms.
                lockedUntil = atMs + lockMs
                onRegistered?.invoke(value)
                cb(Response(value, atMs))
            }
        } else if (inTrial) {
            // A press while no response is awaited or before input is enabled counts as early.
            early++
        }
    }

    /**
     * Resolves an open single-response wait with a null response and closes any open stream.
     */
    fun cancel() {
        pending?.invoke(null)
        closeStream?.invoke()
    }
}
