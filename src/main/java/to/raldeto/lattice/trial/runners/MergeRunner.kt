package to.raldeto.lattice.trial.runners

import to.raldeto.lattice.copy.Copy
import to.raldeto.lattice.engine.EngineMode
import to.raldeto.lattice.engine.Merge
import to.raldeto.lattice.engine.MergeEngineMode
import to.raldeto.lattice.engine.MergeFrame
import to.raldeto.lattice.engine.PadAnswer
import to.raldeto.lattice.engine.Shown
import to.raldeto.lattice.engine.TrialOutcome
import to.raldeto.lattice.engine.TrialPlan
import to.raldeto.lattice.engine.cellCentre
import to.raldeto.lattice.engine.framePlan
import to.raldeto.lattice.engine.lattice
import to.raldeto.lattice.engine.merge
import to.raldeto.lattice.engine.outcome
import to.raldeto.lattice.engine.practiceRingRadius
import to.raldeto.lattice.engine.responseWindow
import to.raldeto.lattice.engine.ringRadius
import to.raldeto.lattice.engine.t0
import to.raldeto.lattice.platform.DisplayClock
import to.raldeto.lattice.trial.DemoPlayer
import to.raldeto.lattice.trial.DpRect
import to.raldeto.lattice.trial.ModeRunner
import to.raldeto.lattice.trial.PadLayout
import to.raldeto.lattice.trial.PadSpec
import to.raldeto.lattice.trial.ResponseCollector
import to.raldeto.lattice.trial.Stage
import to.raldeto.lattice.trial.TrialIO

/**
 * Merge mode: two halves of a dot pattern on a 25-cell lattice, shown
 * together or split by an interval, and the player picks the empty cell.
 */
class MergeRunner : ModeRunner {
    override val engine: EngineMode = MergeEngineMode()
    override val background = "#202020"
    override val foreground = "#ffffff"

    private var empty: Stage.Scene? = null
    private var withCross: Stage.Scene? = null

    private fun lattice(g: Stage.Geometry) = Merge.lattice(g.cx, g.fixY, g.minEdge)

    /** The 25 ghost rings — the faint lattice. */
    private fun rings(canvas: Stage.SceneCanvas, l: to.raldeto.lattice.engine.MergeLattice) {
        val ringR = Merge.ringRadius(l)
        for (i in 0 until 25) {
            val c = Merge.cellCentre(l, i)
            // The low alpha (0x33) is what makes the rings faint.
            canvas.circle(c.x, c.y, ringR, 0x33FFFFFF, 1.5)
        }
    }

    /** Filled disks at [cells], in [color]. */
    private fun dots(canvas: Stage.SceneCanvas, l: to.raldeto.lattice.engine.MergeLattice,
                     cells: List<Int>, color: Int) {
        for (c in cells) {
            val p = Merge.cellCentre(l, c)
            canvas.disk(p.x, p.y, l.dotR, color)
        }
    }

    /**
     * The layout is fixed — 25 cells — so it is the same target grid
     * every round.
     */
    override fun pads(io: TrialIO): PadLayout {
        val l = lattice(io.stage.g)
        val cellPx = l.pitch
        val cells = (0 until 25).map { i ->
            val c = Merge.cellCentre(l, i)
            // Each pad is a square one pitch wide, centred on its cell. Labels are 1-based, so
            // cell 7 is row 2, column 3.
            PadSpec(
                value = Merge.padValues[i],
                label = "",
                title = Copy.mergeCell(i / 5 + 1, i % 5 + 1),
            ) to DpRect(x = c.x - cellPx / 2, y = c.y - cellPx / 2,
                         w = cellPx, h = cellPx)
        }
        return PadLayout.Targets(cells, prompt = "Pick the empty spot")
    }

    /**
     * Lazily declare the two per-round scenes this runner owns — the
     * bare lattice and the lattice with the fixation cross. They are
     * cleared in [roundDidEnd].
     */
    private fun roundScenes(stage: Stage, l: to.raldeto.lattice.engine.MergeLattice):
    Pair<Stage.Scene, Stage.Scene> {
        // Built on the first trial of a round from that trial's lattice, then reused by every
        // later trial until roundDidEnd.
        val base = empty
            ?: stage.makeScene { rings(this, l) }.also { empty = it }
        val stop = withCross
            ?: stage.makeScene { val canvas = this
                rings(canvas, l)
                canvas.cross(stage.foreground)
            }.also { withCross = it }
        return base to stop
    }

    override suspend fun runTrial(plan: TrialPlan, io: TrialIO): TrialOutcome {
        // Throws if the plan carries no merge parameters.
        val p = plan.params.merge!!
        val stage = io.stage
        val frameMs = io.frameMs
        io.responses.beginTrial()

        val l = lattice(stage.g)
        val white = stage.foreground
        // These locals shadow the cached fields; within this trial they are always non-null.
        val (empty, withCross) = roundScenes(stage, l)

        // Stimulus scenes for this trial. Without an interval both
        // halves share one scene; otherwise each half gets its own.
        fun scene(cells: List<Int>) = stage.makeScene { val canvas = this
            rings(canvas, l)
            dots(canvas, l, cells, white)
        }
        // Exactly one of these paths is built. With no interval there is a single merged scene;
        // with an interval there are two half scenes.
        val merged = if (p.isiFrames == 0) scene(p.half1 + p.half2) else null
        val half1Scene = if (p.isiFrames == 0) null else scene(p.half1)
        val half2Scene = if (p.isiFrames == 0) null else scene(p.half2)
        // Practice trials also get a reveal scene: the cross plus a
        // ring around the missing cell.
        val feedback = if (plan.isPractice) stage.makeScene { val canvas = this
            rings(canvas, l)
            canvas.cross(white)
            val hole = Merge.cellCentre(l, p.missing)
            canvas.circle(hole.x, hole.y, Merge.practiceRingRadius(l), white, 2.0)
        } else null

        // One draw action per planned frame; HOLD leaves the previous
        // frame on screen. The first drawn frame anchors the trial's t0.
        val frames = arrayListOf<() -> Unit>()
        for (frame in Merge.framePlan(p)) when (frame) {
            // The `!!` on these three lines depends on the frame plan agreeing with the scenes
            // built above. BOTH must appear only when isiFrames is 0, and HALF1/HALF2 only when it
            // is not; otherwise the draw action throws.
            MergeFrame.BOTH -> frames.add { stage.show(merged!!) }
            MergeFrame.HALF1 -> frames.add { stage.show(half1Scene!!) }
            MergeFrame.HALF2 -> frames.add { stage.show(half2Scene!!) }
            MergeFrame.BLANK -> frames.add { stage.show(empty) }
            // A no-op is still added, so the action list keeps one entry per planned frame.
            MergeFrame.HOLD -> frames.add {}
        }
        // The cross is drawn one frame ahead of the stimulus frames, and its timestamp becomes the
        // reference for trialT0.
        val anchor = DisplayClock.drawAtNextFrame { stage.show(withCross) }
        val trialT0 = Merge.t0(anchor.timestampMs, frameMs)
        // The bare lattice is passed as the closing draw, so the dots never stay up past the
        // planned frames.
        val presented = DisplayClock.present(frames, { stage.show(empty) }, trialT0,
            frameMs, io.isAborted)
        if (DemoPlayer.enabled) {
            // Demo hint: the missing cell, confident only for short
            // intervals.
            DemoPlayer.hint = DemoPlayer.Hint(Merge.padValues[p.missing],
                chance = if (p.isiMs <= 80.0) 0.97 else 0.08)
        }
        val window = Merge.responseWindow(presented.offsetMs)
        // An abort skips the wait and yields no response, no enable time and zero early presses.
        val resp = if (io.isAborted()) ResponseCollector.Window(null, null, 0)
        else io.responses.awaitResponse(
            window.enableAtMs, window.timeoutAtMs, Merge.padValues)
        // Nothing more is drawn after an abort.
        if (!io.isAborted()) {
            // After the response, show the practice reveal, or the
            // fixation cross on a real trial.
            val nextScene = feedback ?: withCross
            DisplayClock.drawAtNextFrame { stage.show(nextScene) }
        }
        val shown = Shown(presented.onsetMs, presented.offsetMs, presented.frameStamps,
            presented.framesObserved, presented.dropped)
        return Merge.outcome(plan, trialT0, shown,
            resp.response?.let { PadAnswer(it.value, it.perfMs, it.inputMethod) },
            resp.enabledAtMs, resp.earlyPresses, note = "The hole was here")
    }

    /**
     * Dropping the cache makes the next round build fresh scenes.
     */
    override fun roundDidEnd(io: TrialIO) { empty = null; withCross = null }
}
