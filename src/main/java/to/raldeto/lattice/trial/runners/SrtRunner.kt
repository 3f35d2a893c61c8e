/*
 * Runs one simple-reaction trial: it shows the base scene, schedules a cached disk to appear after
 * the foreperiod, and waits for a tap anywhere on screen. The disk presentation runs in an async
 * child alongside the response wait, and the two share the diskUp and suppress flags. After the
 * window closes, the tap and the disk's first frame stamp feed the false-start check. The screen
 * then returns to base and Srt.outcome builds the result.
 */
package to.raldeto.lattice.trial.runners

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlin.random.Random
import to.raldeto.lattice.engine.EngineMode
import to.raldeto.lattice.engine.Srt
import to.raldeto.lattice.engine.SrtMode
import to.raldeto.lattice.engine.SrtTap
import to.raldeto.lattice.engine.TrialOutcome
import to.raldeto.lattice.engine.TrialPlan
import to.raldeto.lattice.engine.srt
import to.raldeto.lattice.platform.DisplayClock
import to.raldeto.lattice.trial.DemoPlayer
import to.raldeto.lattice.trial.ModeRunner
import to.raldeto.lattice.trial.PadLayout
import to.raldeto.lattice.trial.Stage
import to.raldeto.lattice.trial.TrialIO

/** Simple reaction: a disk appears after the foreperiod; one pad is the whole screen. */
class SrtRunner : ModeRunner {
    override val engine: EngineMode = SrtMode()
    override val background: String = "#202020"
    override val foreground: String = "#ffffff"

    override fun pads(io: TrialIO): PadLayout =
        PadLayout.TapAnywhere("Tap anywhere when the circle appears")

    /**
     * Cached disk scene, null until diskScene first builds it and cleared again by roundDidEnd.
     */
    private var disk: Stage.Scene? = null

    /** Builds the disk scene once per round and reuses it. */
    fun diskScene(stage: Stage): Stage.Scene {
        val built = disk
        if (built != null) return built
        val made = stage.makeScene(true) { g ->
            disk(g.cx, g.fixY, Srt.diskRadius(g.minEdge), hex("#ffffff"))
        }
        disk = made
        return made
    }

    override fun roundDidEnd(io: TrialIO) { disk = null }

    override suspend fun runTrial(plan: TrialPlan, io: TrialIO): TrialOutcome = coroutineScope {
        // Throws if the plan carries no srt parameters.
        val params = plan.params.srt!!
        val stage = io.stage
        val frameMs = io.frameMs
        val disk = diskScene(stage)
        io.responses.beginTrial()

        val fixStamp = DisplayClock.drawAtNextFrame { stage.show(stage.base) }
        // Onset comes from the timestamp of the frame that showed the base scene, plus the
        // foreperiod, with the frame duration also passed in.
        val diskOn = Srt.plannedOnset(fixStamp.timestampMs, params.foreperiodMs, frameMs)

        // Set inside the stream when the disk frame is drawn, and read after the response window.
        var diskUp = false
        // Raised on a false start; the stream's stop predicate and closing callback both read it.
        var suppress = false
        // Presents the disk at its planned onset; a false start cuts it and restores the base scene.
        val stream = async {
            DisplayClock.present(
                listOf({ stage.show(disk); diskUp = true }),
                { if (suppress) stage.show(stage.base) },
                diskOn,
                frameMs,
                { io.isAborted() || suppress },
            )
        }

        if (DemoPlayer.enabled) {
            DemoPlayer.hint = DemoPlayer.Hint(
                "tap",
                atMs = Random.nextDouble(240.0, 330.0) + diskOn,
            )
        }

        // The window starts at the base-scene frame and ends at the timeout derived from the
        // onset, accepting only "tap".
        val window = io.responses.awaitResponse(
            fixStamp.timestampMs,
            Srt.timeoutAt(diskOn),
            listOf("tap"),
        )
        val rawTap = window.response?.let { SrtTap(it.perfMs, it.inputMethod) }
        // Null when the disk was never shown; otherwise it waits for the presentation and takes
        // the disk's first frame timestamp.
        val scheduled = if (diskUp) stream.await().frameStamps.firstOrNull() else null
        if (Srt.isFalseStart(rawTap, scheduled, window.earlyPresses)) suppress = true
        // Waits for the presentation to end before the base is redrawn; a second await on the same
        // Deferred returns its stored result.
        stream.await()

        // The timestamp of this reset frame is passed to the outcome.
        val resetStamp = DisplayClock.drawAtNextFrame { stage.show(stage.base) }
        Srt.outcome(
            params,
            diskOn,
            scheduled,
            resetStamp.timestampMs,
            window.enabledAtMs,
            rawTap,
            window.earlyPresses,
        )
    }
}
