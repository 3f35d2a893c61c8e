/*
 * Runs one trial of the Trace task: it draws a row of digits and a cue bar as two scenes, maps the
 * engine's frame plan onto per-frame draw actions, and plays them on the display clock. After
 * playout it waits for a response in a window derived from the measured onset and offset. It then
 * packs the response, timing and validity into a TrialOutcome. Glyph metrics are cached in a field
 * across the trials of a round until roundDidEnd clears it.
 */
package to.raldeto.lattice.trial.runners

import to.raldeto.lattice.copy.Copy
import to.raldeto.lattice.engine.EngineMode
import to.raldeto.lattice.engine.TimingInfo
import to.raldeto.lattice.engine.Trace
import to.raldeto.lattice.engine.TrialOutcome
import to.raldeto.lattice.engine.TrialPlan
import to.raldeto.lattice.engine.acceptedKeys
import to.raldeto.lattice.engine.capHeight
import to.raldeto.lattice.engine.centre
import to.raldeto.lattice.engine.cueBar
import to.raldeto.lattice.engine.cueFrameIndex
import to.raldeto.lattice.engine.fontPx
import to.raldeto.lattice.engine.framePlan
import to.raldeto.lattice.engine.invalidReason
import to.raldeto.lattice.engine.itemOnsets
import to.raldeto.lattice.engine.onsetTime
import to.raldeto.lattice.engine.response
import to.raldeto.lattice.engine.responseWindow
import to.raldeto.lattice.engine.trace
import to.raldeto.lattice.engine.traceMode
import to.raldeto.lattice.platform.DisplayClock
import to.raldeto.lattice.trial.DemoPlayer
import to.raldeto.lattice.trial.ModeRunner
import to.raldeto.lattice.trial.PadLayout
import to.raldeto.lattice.trial.PadSpec
import to.raldeto.lattice.trial.Stage
import to.raldeto.lattice.trial.TrialIO

/**
 * Mode runner for the Trace task.
 */
class TraceRunner : ModeRunner {

    override val engine: EngineMode = traceMode

    override val background = "#202020"
    override val foreground = "#ffffff"

    // The (cap, fontPx, digitW) glyph metrics, cached for one round and
    // cleared in roundDidEnd.
    private var glyphs: Glyphs? = null

    /**
     * Cap height, the font size that makes a digit's ink match that cap, and the widest digit
     * advance, which sizes the cue bar.
     */
    private class Glyphs(val cap: Double, val fontPx: Double, val digitW: Double)

    /**
     * Returns the cached metrics when present, so the geometry passed in only matters on the first
     * call of a round. Otherwise the cap comes from g.svh, the font size from the ink ascent ratio
     * of "8", and digitW is the largest advance over Trace.digits.
     */
    private fun traceGlyphs(g: Stage.Geometry): Glyphs {
        glyphs?.let { return it }
        val cap = Trace.capHeight(g.svh)
        val fontPx = Trace.fontPx(cap, Stage.inkAscentRatio("8"))
        val digitW = Trace.digits.maxOf { Stage.advance(it, fontPx) }
        return Glyphs(cap, fontPx, digitW).also { glyphs = it }
    }

    /**
     * One pad per digit plus a secondary "?" pad, laid out in five columns.
     */
    override fun pads(io: TrialIO): PadLayout =
        PadLayout.Keypad(
            Trace.digits.map { key ->
                PadSpec(value = key, label = key, fontSize = 26.0)
            } + PadSpec(
                value = "?",
                label = "?",
                title = "Didn\u2019t see",
                fontSize = 26.0,
                secondary = true
            ),
            columns = 5,
            height = 128.0
        )

    override suspend fun runTrial(
        plan: TrialPlan,
        io: TrialIO,
    ): TrialOutcome {
        // Throws if the plan carries no trace parameters, so runTrial may only receive Trace
        // plans.
        val trial = plan.params.trace!!
        val stage = io.stage
        val frameMs = io.frameMs

        val glyphs = traceGlyphs(stage.g)
        val foregroundColor = hex(foreground)
        io.responses.beginTrial()
        io.pads.prompt = null

        // Digits drawn as glyph paths, each centred on its slot.
        val digitsScene = stage.makeScene(true) { g ->
            for ((i, ch) in trial.digits.withIndex()) {
                // Trace.centre gives slot offsets in cap units. The baseline sits half a cap below
                // the slot centre, so a glyph one cap tall is vertically centred. With cap 40 and
                // c.y 0, the baseline is fixY+20 and the glyph top is fixY-20.
                val c = Trace.centre(i)
                fill(
                    path = Stage.glyphPath(
                        s = ch,
                        sizePx = glyphs.fontPx,
                        centerX = g.cx + c.x * glyphs.cap,
                        baselineY = g.fixY + c.y * glyphs.cap + glyphs.cap / 2.0
                    ),
                    color = foregroundColor
                )
            }
        }
        // The bar is placed from the cued index and scaled by cap and the widest digit.
        val cueScene = stage.makeScene(true) { g ->
            val cue = Trace.cueBar(trial.cued, g.cx, g.fixY, glyphs.cap, glyphs.digitW)
            rect(cue.x, cue.y, cue.w, cue.h, foregroundColor)
        }
        // Reused both for BLANK frames and as the blank action handed to present.
        val blank: () -> Unit = { stage.show(stage.base) }
        // One draw action per planned frame.
        val frames: List<() -> Unit> = Trace.framePlan(trial).map { step ->
            when (step) {
                Trace.Frame.BLANK -> blank
                Trace.Frame.DIGITS -> { { stage.show(digitsScene) } }
                Trace.Frame.CUE -> { { stage.show(cueScene) } }
                // HOLD draws nothing, so the previous scene stays on screen for that frame.
                Trace.Frame.HOLD -> { { } }
            }
        }
        // First paint at the next frame.
        val armed = DisplayClock.drawAtNextFrame { stage.show(stage.base) }
        // The planned onset is derived from the timestamp of the first base paint and the frame
        // duration.
        val startTime = armed.timestampMs
        val onsetMs = Trace.onsetTime(startTime, frameMs)
        // Abortion is polled through io.isAborted while the frames play.
        val playout = DisplayClock.present(frames, blank, onsetMs, frameMs, io.isAborted)
        // Stamp of the cue frame, or null when it was not stamped.
        val cueOnsetMs = playout.frameStamps.getOrNull(Trace.cueFrameIndex(trial))
        // The second hint value depends only on delayMs. For example, a delay of 250 ms gives 0.96
        // and a delay of 400 ms gives 0.20.
        if (DemoPlayer.enabled) {
            DemoPlayer.hint = DemoPlayer.Hint(trial.digits[trial.cued], if (trial.delayMs <= 300.0) 0.96 else 0.20)
        }
        // Response window derived from the presented onset and offset.
        val timingWindow = Trace.responseWindow(playout.onsetMs, playout.offsetMs)
        // An aborted trial skips waiting. Otherwise only Trace.acceptedKeys count, between the
        // enable time and the timeout.
        val window = if (io.isAborted()) noWindow() else io.responses.awaitResponse(
            enableAtMs = timingWindow.enableAtMs,
            timeoutAtMs = timingWindow.timeoutAtMs,
            accept = Trace.acceptedKeys
        )
        val response = window.response
        val hasResponse = response != null
        // Planned and measured times are kept side by side. Item onsets use the cue stamp, which
        // may be null.
        val timing = TimingInfo(
            plannedOnsetPerfMs = onsetMs,
            actualOnsetPerfMs = playout.onsetMs,
            actualOffsetPerfMs = playout.offsetMs,
            framesPlanned = frames.size,
            framesObserved = playout.framesObserved,
            droppedFrame = playout.dropped,
            responseEnabledPerfMs = window.enabledAtMs,
            responsePerfMs = response?.perfMs,
            itemOnsetsPerfMs = Trace.itemOnsets(playout.onsetMs, cueOnsetMs)
        )
        // A null reason marks the trial valid. The reason depends only on a dropped frame and
        // whether a response arrived.
        val reason = Trace.invalidReason(playout.dropped, hasResponse)
        // Only practice trials carry a note, which reveals the cued digit.
        return TrialOutcome(
            params = trial,
            response = Trace.response(response?.value),
            // Measured from the stimulus offset; a response can precede it, so
            // this is a signed quantity, not a positive latency.
            rtMs = response?.let { it.perfMs - playout.offsetMs },
            timing = timing,
            valid = reason == null,
            invalidReason = reason,
            inputMethod = response?.inputMethod,
            earlyPresses = window.earlyPresses,
            note = if (plan.isPractice) Copy.traceReveal(trial.digits[trial.cued]) else null,
            noteMs = 1_000.0
        )
    }

    /**
     * Drops the cached metrics so the next round recomputes them from its own geometry.
     */
    override fun roundDidEnd(io: TrialIO) {
        glyphs = null
    }
}
