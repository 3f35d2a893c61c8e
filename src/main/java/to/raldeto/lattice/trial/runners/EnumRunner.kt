/*
 * Runs one counting trial. It builds a dot scene and a set of mask scenes up front, then turns the
 * frame schedule into per-frame show actions that the display clock plays, anchored to the
 * timestamp of a base frame. Once presentation ends, it opens a keypad response window measured
 * from the sequence's offset. It then packs the timings, dropped frames, early presses and the
 * answer into an outcome. If the dots cannot be placed, the run aborts before response tracking
 * begins.
 */
package to.raldeto.lattice.trial.runners

import to.raldeto.lattice.copy.Copy
import to.raldeto.lattice.engine.Answer
import to.raldeto.lattice.engine.Count
import to.raldeto.lattice.engine.EngineMode
import to.raldeto.lattice.engine.EnumMode
import to.raldeto.lattice.engine.EnumPlacementError
import to.raldeto.lattice.engine.EnumResponse
import to.raldeto.lattice.engine.TrialOutcome
import to.raldeto.lattice.engine.TrialPlan
import to.raldeto.lattice.engine.frameSchedule
import to.raldeto.lattice.engine.geometry
import to.raldeto.lattice.engine.enumeration
import to.raldeto.lattice.engine.materialize
import to.raldeto.lattice.engine.maskLayout
import to.raldeto.lattice.engine.onsetTarget
import to.raldeto.lattice.engine.outcome
import to.raldeto.lattice.engine.responseWindow
import to.raldeto.lattice.platform.DisplayClock
import to.raldeto.lattice.trial.DemoPlayer
import to.raldeto.lattice.trial.ModeRunner
import to.raldeto.lattice.trial.PadLayout
import to.raldeto.lattice.trial.PadSpec
import to.raldeto.lattice.trial.TrialIO

/**
 * Enumeration ("Count") runner: a brief array of dots, followed by
 * scheduled mask frames, then a keypad answer of how many dots were seen.
 * The scenes are built up front and the display clock drives the frame
 * sequence.
 */
class EnumRunner : ModeRunner {
    override val engine: EngineMode = EnumMode()
    override val background = "#202020"
    override val foreground = "#ffffff"

    /**
     * Each keypad key becomes a pad whose value and label are the key itself. Only the "?" key
     * gets the "Didn't see" sub-label and the secondary style.
     */
    override fun pads(io: TrialIO): PadLayout = PadLayout.Keypad(
        Count.keypad.map { key ->
            PadSpec(
                value = key,
                label = key,
                subLabel = if (key == "?") "Didn\u2019t see" else null,
                fontSize = 26.0,
                secondary = key == "?",
            )
        },
        5,
        128.0,
    )

    override suspend fun runTrial(plan: TrialPlan, io: TrialIO): TrialOutcome {
        val stage = io.stage
        val frameMs = io.frameMs
        // The `!!` throws when the plan carries no enumeration spec, so this runner must only
        // receive count plans.
        val spec = plan.params.enumeration!!
        val g = Count.geometry(stage.g.width, stage.g.svh, spec.level)
        // If the dots cannot be placed, abort the run and report the cause.
        val lay = try {
            Count.materialize(spec, g)
        } catch (e: EnumPlacementError) {
            trialError("Count: could not place ${spec.n} dots")
            io.abort("aborted:error")
            // The failed trial is reported as a timeout, with timing taken from the current time
            // and the reason "placement-failed". It returns before beginTrial, so no response
            // tracking starts.
            return TrialOutcome(
                spec,
                EnumResponse(Answer.Timeout),
                null,
                noTiming(io.nowMs()),
                false,
                "placement-failed",
                null,
            )
        }
        val params = lay.params

        io.responses.beginTrial()

        val fill = hex("#ffffff")
        // Half the diameter is passed as the disk size, so a diameter of 20 gives 10.
        val d = g.diameter / 2.0
        val items = stage.makeScene(true) { sc ->
            for (p in lay.points) disk(sc.cx + p.x, sc.fixY + p.y, d, fill)
        }
        val ml = Count.maskLayout(g, params.maskFrames)
        val masks = Count.maskFrames(params.seed, ml.cols, ml.rows, ml.distinct).map { bits ->
            stage.makeScene(true) { sc ->
                val o = ml.origin(sc.cx, sc.fixY)
                bitmap(ml.cols, ml.rows, o.x, o.y, ml.width, ml.height) {
                    // Cells past the end of the mask's byte array count as off, so a short array
                    // leaves the remaining cells blank instead of failing.
                    it < bits.size && bits[it] != 0.toByte()
                }
            }
        }
        // Hold frames do nothing, which leaves the previous scene on screen. Mask frames index
        // masks by k, so every k in the schedule must be below the number of masks produced.
        val ops = Count.frameSchedule(params.exposureFrames, params.maskFrames).map<Count.FrameOp, () -> Unit> { op ->
            when (op) {
                is Count.FrameOp.Items -> ({ stage.show(items) })
                is Count.FrameOp.Mask -> ({ stage.show(masks[op.k]) })
                is Count.FrameOp.Hold -> ({})
            }
        }

        // Show the base scene on the next frame; its timestamp anchors the
        // onset target for the scheduled frame sequence.
        val first = DisplayClock.drawAtNextFrame { stage.show(stage.base) }
        val onsetMs = Count.onsetTarget(first.timestampMs, frameMs)
        val p = DisplayClock.present(ops, { stage.show(stage.base) }, onsetMs, frameMs, io.isAborted)
        // getOrNull gives a null cue time when fewer than exposureFrames + 1 frames were stamped,
        // for example after an abort.
        val cueMs = p.frameStamps.getOrNull(params.exposureFrames)
        if (DemoPlayer.enabled) DemoPlayer.hint = (
            DemoPlayer.Hint(
                value = params.n.toString(),
                chance = if (params.n <= 6) 0.95 else 0.3,
            )
        )

        val w = Count.responseWindow(p.offsetMs)
        // After an abort during presentation, no window is opened. Otherwise only keypad keys are
        // accepted, between enableAt and timeoutAt.
        val resp = if (io.isAborted()) noWindow() else io.responses.awaitResponse(w.enableAt, w.timeoutAt, Count.keypad)
        // Only practice trials carry reveal text showing the true count.
        return Count.outcome(
            params,
            onsetMs,
            p.onsetMs,
            p.offsetMs,
            ops.size,
            p.framesObserved,
            p.dropped,
            cueMs,
            resp.enabledAtMs,
            resp.response?.value,
            resp.response?.perfMs,
            resp.response?.inputMethod,
            resp.earlyPresses,
            if (plan.isPractice) Copy.countReveal(params.n) else null,
        )
    }
}
