package to.raldeto.lattice.trial.runners

import to.raldeto.lattice.engine.EngineMode
import to.raldeto.lattice.engine.Flicker
import to.raldeto.lattice.engine.OneTwoResponse
import to.raldeto.lattice.engine.TimingInfo
import to.raldeto.lattice.engine.TrialOutcome
import to.raldeto.lattice.engine.TrialPlan
import to.raldeto.lattice.engine.TwoEventCondition
import to.raldeto.lattice.engine.flicker
import to.raldeto.lattice.engine.flickerMode
import to.raldeto.lattice.platform.DisplayClock
import to.raldeto.lattice.trial.DemoPlayer
import to.raldeto.lattice.trial.ModeRunner
import to.raldeto.lattice.trial.PadLayout
import to.raldeto.lattice.trial.PadSpec
import to.raldeto.lattice.trial.Stage
import to.raldeto.lattice.trial.TrialIO

/**
 * Flicker two-flash fusion mode. A thin contract adapter: the engine owns
 * the frame plan and the response-window math. This paints frames, reads
 * the clock, and asks the engine anything that has a rule.
 *
 * Timing: all flashes land in ONE clock-anchored presentation
 * ([DisplayClock.present]) — no per-flash scheduling slop. The flash is a
 * white disk, built once per round and cached. Pads only: "1" or "2".
 */
class FlickerRunner : ModeRunner {
    override val engine: EngineMode = flickerMode
    override val background = "#202020"

    /** The white flash disk, built lazily per round; dropped in [roundDidEnd]. */
    private var flash: Stage.Scene? = null

    override fun pads(io: TrialIO): PadLayout = PadLayout.Row(
        listOf(
            PadSpec("1", "1", "flash", "One flash"),
            PadSpec("2", "2", "flashes", "Two flashes"),
        ),
    )

    /**
     * Radius is half of 6% of the shorter edge, e.g. minEdge 1000 gives 30. Cached for the round;
     * a new round rebuilds it from the current geometry.
     */
    private fun flashScene(stage: Stage): Stage.Scene =
        flash ?: stage.makeScene(true) { g ->
            disk(g.cx, g.fixY + g.svh * 15.0, g.minEdge * 0.06 / 2.0, hex("#ffffff"))
        }.also { flash = it }

    override fun roundDidEnd(io: TrialIO) {
        flash = null
    }

    override suspend fun runTrial(plan: TrialPlan, io: TrialIO): TrialOutcome {
        // Throws if the plan carries no flicker parameters.
        val p = plan.params.flicker!!
        val stage = io.stage
        val frameMs = io.frameMs
        val scene = flashScene(stage)

        io.responses.beginTrial()

        // Base frame up; the frame it is actually shown on starts the
        // clock — the presentation is anchored to that instant plus the
        // fixation dwell.
        val intro = DisplayClock.drawAtNextFrame { stage.show(stage.base) }
        // Dwell is a whole number of frames, e.g. 6 frames at 16.7 ms gives about 100 ms.
        val fixDwellMs = Flicker.fixationFrames(frameMs) * frameMs
        val t0Ms = intro.timestampMs + fixDwellMs

        // Engine-planned frame sequence → frame-selection steps.
        val steps: List<() -> Unit> = Flicker.framePlan(p).map { f ->
            when (f) {
                Flicker.Frame.FLASH -> ({ stage.show(scene) })
                Flicker.Frame.CLEAR -> ({ stage.show(stage.base) })
                // HOLD repaints nothing, so the previous frame stays up for this slot.
                Flicker.Frame.HOLD -> ({ })
            }
        }

        val stim = DisplayClock.present(
            steps,
            { stage.show(stage.base) },
            t0Ms,
            frameMs,
            io.isAborted,
        )
        if (DemoPlayer.enabled) {
            // Single-flash trials, gaps under 40 ms and a missing gap (read as 0) are hinted as
            // "1"; everything else is hinted as "2".
            DemoPlayer.hint = DemoPlayer.Hint(
                if (p.condition == TwoEventCondition.SINGLE || (p.gapMs ?: 0.0) < 40.0) "1" else "2",
                0.95,
            )
        }

        // Engine-owned response window; skipped when the trial was aborted.
        val win = Flicker.responseWindow(stim.onsetMs, stim.offsetMs)
        val pad = if (io.isAborted()) noWindow() else io.responses.awaitResponse(
            win.enableAt, win.timeoutAt, listOf("1", "2"),
        )
        val resp = pad.response

        val timing = TimingInfo(
            plannedOnsetPerfMs = t0Ms,
            actualOnsetPerfMs = stim.onsetMs,
            actualOffsetPerfMs = stim.offsetMs,
            framesPlanned = steps.size,
            framesObserved = stim.framesObserved,
            droppedFrame = stim.dropped,
            responseEnabledPerfMs = pad.enabledAtMs,
            responsePerfMs = resp?.perfMs,
        )
        // Order matters: a dropped frame outranks a missing response, so a trial with both is
        // reported as "dropped-frame".
        val disqualify = when {
            stim.dropped -> "dropped-frame"
            resp == null -> "no-response"
            else -> null
        }
        return TrialOutcome(
            params = p,
            response = OneTwoResponse(resp?.let { if (it.value == "2") 2 else 1 }),
            rtMs = resp?.perfMs?.let { it - stim.onsetMs },
            timing = timing,
            valid = disqualify == null,
            invalidReason = disqualify,
            inputMethod = resp?.inputMethod,
            earlyPresses = pad.earlyPresses,
            note = if (plan.isPractice) {
                // Only practice trials get a cue; every non-SINGLE condition is labelled two
                // flashes.
                if (p.condition == TwoEventCondition.SINGLE) "One flash" else "Two flashes"
            } else null,
        )
    }
}
