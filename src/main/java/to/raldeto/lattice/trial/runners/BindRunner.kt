/*
 * Runs one bind trial on the Canvas stage. It places the requested shapes through the engine, then
 * builds a memory scene and a test scene and presents the planned frame sequence on the display
 * clock. After that it waits for a "same" or "different" pad press and packs the response,
 * reaction time and frame timing into a TrialOutcome. Placement must succeed before anything is
 * drawn; if it fails, the trial ends at once as invalid.
 */
package to.raldeto.lattice.trial.runners

import android.graphics.Path
import android.graphics.RectF
import kotlin.math.abs

import to.raldeto.lattice.engine.Bind
import to.raldeto.lattice.engine.BindItem
import to.raldeto.lattice.engine.BindResponse
import to.raldeto.lattice.engine.EngineMode
import to.raldeto.lattice.engine.PxSize
import to.raldeto.lattice.engine.TimingInfo
import to.raldeto.lattice.engine.TrialOutcome
import to.raldeto.lattice.engine.TrialPlan
import to.raldeto.lattice.engine.acceptedKeys
import to.raldeto.lattice.engine.bind
import to.raldeto.lattice.engine.bindMode
import to.raldeto.lattice.engine.fill
import to.raldeto.lattice.engine.framePlan
import to.raldeto.lattice.engine.geometry
import to.raldeto.lattice.engine.invalidReason
import to.raldeto.lattice.engine.materialize
import to.raldeto.lattice.engine.onsetTime
import to.raldeto.lattice.engine.practiceNoteKey
import to.raldeto.lattice.engine.response
import to.raldeto.lattice.engine.responseWindow
import to.raldeto.lattice.engine.shapePath
import to.raldeto.lattice.engine.toPx
import to.raldeto.lattice.platform.DisplayClock
import to.raldeto.lattice.trial.DemoPlayer
import to.raldeto.lattice.trial.ModeRunner
import to.raldeto.lattice.trial.PadLayout
import to.raldeto.lattice.trial.PadSpec
import to.raldeto.lattice.trial.Stage
import to.raldeto.lattice.trial.TrialIO

/**
 * Draws the memory and test arrays of a bind trial and collects a same/changed response.
 */
class BindRunner : ModeRunner {
    override val engine: EngineMode = bindMode

    override val background = "#808080"
    override val foreground = "#ffffff"

    /**
     * The pad values "same" and "different" are the same strings the demo hint below uses as its
     * answer.
     */
    override fun pads(io: TrialIO) = PadLayout.Row(
        listOf(
            PadSpec("same", "Same", title = "Same", fontSize = 22.0),
            PadSpec("different", "Changed", title = "Changed", fontSize = 22.0),
        )
    )

    /**
     * Build the Canvas path from the engine's shape geometry. An arc sweep of (just under) a full turn
     * or more is one whole circle.
     */
    private fun path(ops: List<Bind.PathOp>): Path {
        // Every op adds to this one Path, so a shape made of several ops is filled as a single
        // outline.
        val p = Path()
        for (op in ops) {
            when (op) {
                is Bind.PathOp.Move -> p.moveTo(op.x.toFloat(), op.y.toFloat())
                is Bind.PathOp.Line -> p.lineTo(op.x.toFloat(), op.y.toFloat())
                is Bind.PathOp.Arc -> {
                    val sweep = op.end - op.start
                    // A sweep at or past this threshold is drawn with addCircle, which ignores the
                    // start angle. Shorter sweeps go through arcTo with the radians converted to
                    // degrees; forceMoveTo false joins the arc to the current point with a line.
                    if (abs(sweep) >= 6.283185306179586)
                        p.addCircle(op.x.toFloat(), op.y.toFloat(), op.r.toFloat(), Path.Direction.CW)
                    else
                        p.arcTo(
                            RectF((op.x - op.r).toFloat(), (op.y - op.r).toFloat(), (op.x + op.r).toFloat(), (op.y + op.r).toFloat()),
                            Math.toDegrees(op.start).toFloat(), Math.toDegrees(sweep).toFloat(), /*forceMoveTo=*/false,
                        )
                }

                is Bind.PathOp.Rect -> p.addRect(op.x.toFloat(), op.y.toFloat(), (op.x + op.w).toFloat(), (op.y + op.h).toFloat(), Path.Direction.CW)
                is Bind.PathOp.Close -> p.close()
            }
        }
        return p
    }

    /** A scene that fills each item's shape at its position in the region. */
    private fun arrayScene(stage: Stage, items: List<BindItem>, region: PxSize, itemPx: Double): Stage.Scene =
        stage.makeScene(true) { g ->
            for (item in items) {
                // Positions are converted relative to the stage centre x and fixation y, scaled by
                // the region size.
                val xy = Bind.toPx(item, g.cx, g.fixY, region)
                // An item whose shape kind yields no path is skipped, so it is not drawn at all.
                val shape = Bind.shapePath(item.shape, xy.x, xy.y, itemPx) ?: continue
                fill(path(shape), hex(Bind.fill(item)))
            }
        }

    override suspend fun runTrial(plan: TrialPlan, io: TrialIO): TrialOutcome {
        val stage = io.stage
        val frameMs = io.frameMs
        val g = Bind.geometry(stage.g.width, stage.g.svh)
        // The plan must carry bind parameters; if it does not, the !! throws before anything is
        // shown.
        val requested = plan.params.bind!!
        val materialized = Bind.materialize(requested, g)
        // A failed placement aborts the session and returns an invalid outcome that keeps the
        // requested params and has no response or timing.
        if (materialized == null) {
            trialError("bind: could not place the shapes")
            io.abort("aborted:error")
            return TrialOutcome(
                params = requested, response = BindResponse(null),
                rtMs = null, timing = noTiming(),
                valid = false, invalidReason = "placement", inputMethod = null,
            )
        }
        val params = materialized
        // Response collection begins before any frame is drawn.
        io.responses.beginTrial()

        // Both scenes are built once, so each display step only has to show a ready scene.
        val memScene = arrayScene(stage, params.memory, g.region, g.side)
        val testScene = arrayScene(stage, params.test, g.region, g.side)

        // One display step per planned frame.
        val plan2 = Bind.framePlan(params.memoryFrames, params.retentionFrames)
        // Each planned frame becomes a display step. HOLD does nothing, which leaves the previous
        // frame's content on screen.
        val steps = plan2.map { frame ->
            when (frame) {
                Bind.Frame.MEMORY -> { -> stage.show(memScene) }
                Bind.Frame.BLANK -> { -> stage.show(stage.base) }
                Bind.Frame.HOLD -> { -> }
            }
        }
        // The base screen is drawn first, and its frame timestamp anchors the schedule of the
        // first step.
        val fb = DisplayClock.drawAtNextFrame { stage.show(stage.base) }
        val firstScheduledAtMs = Bind.onsetTime(fb.timestampMs, frameMs)
        // The steps run one per frame, followed by the test scene. The abort check lets
        // presentation stop early.
        val op = DisplayClock.present(steps, { stage.show(testScene) }, firstScheduledAtMs, frameMs, io.isAborted)
        val offsetMs = op.offsetMs
        // The same key chooses both the demo hint's chance and the practice note text.
        val noteKey = Bind.practiceNoteKey(params.bindKind)
        if (DemoPlayer.enabled) {
            DemoPlayer.hint = DemoPlayer.Hint(
                value = if (params.memory == params.test) "same" else "different",
                chance = if (noteKey == "practiceSwap") 0.7 else 0.95,
            )
        }
        val responseWindow = Bind.responseWindow(offsetMs)

        // A closed window after abort.
        val captured = if (io.isAborted()) noWindow() else io.responses.awaitResponse(
            responseWindow.enableAtMs, responseWindow.timeoutAtMs, Bind.acceptedKeys,
        )
        val key = captured.response

        // Returns to the base screen so the test array does not stay up after the response.
        DisplayClock.drawAtNextFrame { stage.show(stage.base) }

        // The stamp at index memoryFrames is the first frame after the memory frames; for example,
        // 3 memory frames pick the fourth stamp. getOrNull gives null if fewer frames were
        // stamped.
        val timing = TimingInfo(
            firstScheduledAtMs,
            op.onsetMs,
            op.frameStamps.getOrNull(params.memoryFrames),
            steps.size,
            op.framesObserved,
            op.dropped,
            responseEnabledPerfMs = captured.enabledAtMs,
            responsePerfMs = captured.response?.perfMs,
            testOnsetPerfMs = offsetMs,
        )
        val invalid = Bind.invalidReason(op.dropped, key != null)

        // Reaction time is measured from the test onset: a press at 1650 ms after an onset at 1200
        // ms gives 450 ms. A practice note is attached only to practice trials.
        return TrialOutcome(
            params = params, response = Bind.response(key?.value), rtMs = key?.let { it.perfMs - offsetMs },
            valid = invalid == null, invalidReason = invalid,
            inputMethod = key?.inputMethod, earlyPresses = captured.earlyPresses,
            note = if (plan.isPractice) when (noteKey) {
                "practiceSwap" -> "Two items swapped colors"
                "practiceFeature" -> "One item changed"
                else -> "They were the same"
            } else null,
            timing = timing, noteMs = 1000.0,
        )
    }
}
