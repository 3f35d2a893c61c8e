/*
 * Runs one mask trial by building two scenes, dots alone and dots with gapped rings, from the
 * figure geometry, then turning the planned frame operations into scene switches presented frame
 * by frame from a planned onset. After presentation it opens a response window from the measured
 * onset and offset, maps the pressed key to a gap direction and passes timings, frame counts, the
 * answer and early presses to Mask.outcome. The response state is begun before anything is drawn.
 */
package to.raldeto.lattice.trial.runners

import android.graphics.Path
import android.graphics.RectF
import to.raldeto.lattice.copy.Copy
import to.raldeto.lattice.engine.EngineMode
import to.raldeto.lattice.engine.Mask
import to.raldeto.lattice.engine.MaskAnswer
import to.raldeto.lattice.engine.MaskMode
import to.raldeto.lattice.engine.TrialOutcome
import to.raldeto.lattice.engine.TrialPlan
import to.raldeto.lattice.engine.direction
import to.raldeto.lattice.engine.figure
import to.raldeto.lattice.engine.frameOps
import to.raldeto.lattice.engine.osm
import to.raldeto.lattice.engine.outcome
import to.raldeto.lattice.engine.plannedOnset
import to.raldeto.lattice.engine.practiceNote
import to.raldeto.lattice.engine.responseWindow
import to.raldeto.lattice.platform.DisplayClock
import to.raldeto.lattice.trial.DemoPlayer
import to.raldeto.lattice.trial.ModeRunner
import to.raldeto.lattice.trial.PadLayout
import to.raldeto.lattice.trial.PadSpec
import to.raldeto.lattice.trial.TrialIO

/**
 * Mask trial: dots with surrounding rings and dots alone are shown frame by frame;
 * the gap direction of the target ring is answered on a four-button keypad.
 */
class MaskRunner : ModeRunner {

    override val engine: EngineMode = MaskMode()
    override val background: String = "#202020"
    override val foreground: String = "#ffffff"

    override fun pads(io: TrialIO): PadLayout = PadLayout.Keypad(
        listOf(
            PadSpec("up", "↑", null, "Gap up", 28.0, false),
            PadSpec("down", "↓", null, "Gap down", 28.0, false),
            PadSpec("left", "←", null, "Gap left", 28.0, false),
            PadSpec("right", "→", null, "Gap right", 28.0, false),
        ),
        4,
        64.0,
    )

    override suspend fun runTrial(plan: TrialPlan, io: TrialIO): TrialOutcome {
        val s = io.stage
        val frameMs = io.frameMs
        // Throws when the plan carries no osm parameters.
        val p = plan.params.osm!!
        val dims = Mask.figure(p, s.g.width, s.g.svh)

        io.responses.beginTrial()

        // A single Path holds every ring arc, each bounded by a square of side 2R centred on its
        // ring, so one stroke call draws all rings.
        val rp = Path().apply {
            val R = dims.ringRadius.toFloat()
            for (ring in dims.rings) {
                // A negative span has 360 added so the arc always sweeps forward; start 1.0 rad
                // and end 0.5 rad give about -28.6°, drawn as 331.4°.
                val sweep = Math.toDegrees(ring.end - ring.start).toFloat().let { if (it < 0) it + 360f else it }
                addArc(
                    RectF(ring.x.toFloat() - R, ring.y.toFloat() - R,
                        ring.x.toFloat() + R, ring.y.toFloat() + R),
                    Math.toDegrees(ring.start).toFloat(), sweep,
                )
            }
        }

        val dot = hex("#ffffff")
        val dotsOnly = s.makeScene(true) {
            for (d in dims.dots) disk(d.x, d.y, dims.dotRadius, dot)
        }
        val dotsAndRings = s.makeScene(true) {
            for (d in dims.dots) disk(d.x, d.y, dims.dotRadius, dot)
            stroke(rp, dot, dims.stroke)
        }

        // Each operation becomes a closure that present runs on its frame; KEEP draws nothing, so
        // the previous scene stays visible.
        val frames = Mask.frameOps(p).map { op ->
            { when (op) {
                Mask.FrameOp.RINGS_AND_DOTS -> s.show(dotsAndRings)
                Mask.FrameOp.DOTS_ONLY -> s.show(dotsOnly)
                Mask.FrameOp.KEEP -> Unit
            } }
        }

        // The base scene is drawn at the next frame, and that frame's timestamp anchors the
        // planned onset.
        val onsetDraw = DisplayClock.drawAtNextFrame { s.show(s.base) }
        val onset = Mask.plannedOnset(onsetDraw.timestampMs, frameMs)
        val aborted = io.isAborted
        val present = DisplayClock.present(frames, { s.show(s.base) }, onset, frameMs, aborted)

        // Null when fewer frames were stamped than ringFrames plus one.
        val ringReveal = present.frameStamps.getOrNull(p.ringFrames)
        // The demo hint is the target gap value plus a number that is 0.96 when trailMs is at most
        // 120, otherwise 0.30.
        if (DemoPlayer.enabled) DemoPlayer.hint =
            DemoPlayer.Hint(p.gaps[p.targetIndex].rawValue, if (p.trailMs <= 120.0) 0.96 else 0.30)

        val win = Mask.responseWindow(present.onsetMs, present.offsetMs)
        // An aborted trial skips waiting and takes an empty window.
        val window = if (io.isAborted()) noWindow()
        else io.responses.awaitResponse(win.enableAtMs, win.timeoutAtMs, Mask.directions.map { it.rawValue })

        // Stays null when nothing was pressed or the value maps to no direction.
        val answer = window.response?.let {
            Mask.direction(it.value)?.let { d -> MaskAnswer(d, it.perfMs, it.inputMethod) }
        }

        // A practice note, if any, is passed as its reveal text from Copy.
        return Mask.outcome(
            plan,
            onset,
            present.onsetMs, present.offsetMs,
            ringReveal,
            present.framesObserved, present.dropped,
            window.enabledAtMs, answer,
            window.earlyPresses,
            Mask.practiceNote(plan)?.let { Copy.maskReveal(it.rawValue) },
        )
    }
}
