package to.raldeto.lattice.trial.runners

import to.raldeto.lattice.copy.Copy
import to.raldeto.lattice.engine.Answer
import to.raldeto.lattice.engine.Blink
import to.raldeto.lattice.engine.BlinkMode
import to.raldeto.lattice.engine.BlinkParams
import to.raldeto.lattice.engine.BlinkResponse
import to.raldeto.lattice.engine.EngineMode
import to.raldeto.lattice.engine.TimingInfo
import to.raldeto.lattice.engine.TrialOutcome
import to.raldeto.lattice.engine.TrialPlan
import to.raldeto.lattice.engine.blink
import to.raldeto.lattice.platform.DisplayClock
import to.raldeto.lattice.trial.DemoPlayer
import to.raldeto.lattice.trial.ModeRunner
import to.raldeto.lattice.trial.PadLayout
import to.raldeto.lattice.trial.PadSpec
import to.raldeto.lattice.trial.ResponseCollector
import to.raldeto.lattice.trial.Stage
import to.raldeto.lattice.trial.TrialIO

/**
 * Blink counting: a stream of glyphs is shown frame by frame on a grey
 * background, then the player reports the first and the second number
 * seen in it.
 *
 * Every display frame of the stream (blanks, items and the trailing hold)
 * is planned up front and presented by [DisplayClock.present]; a stream
 * that was aborted or lost frames ends as a "dropped-frame" outcome.
 */
class BlinkRunner : ModeRunner {
    override val engine: EngineMode = BlinkMode()
    override val background = "#808080"
    override val foreground = "#ffffff"

    override fun pads(io: TrialIO): PadLayout = PadLayout.Keypad(
        specs = Blink.keypad.map { k ->
            PadSpec(
                value = k,
                label = k,
                subLabel = if (k == "?") "Didn’t see" else null,
                fontSize = 26.0,
                secondary = k == "?",
            )
        },
        columns = 5,
        height = 128.0,
    )

    // Glyph scenes, built once per round and dropped in [roundDidEnd].
    private var glyphs: Map<String, Stage.Scene> = emptyMap()

    private fun glyphScenes(stage: Stage): Map<String, Stage.Scene> {
        // Scenes are cached across trials; only roundDidEnd empties the map, so the next round
        // rebuilds them against the stage it then has.
        if (glyphs.isNotEmpty()) return glyphs
        // Box size comes from the cap height for the viewport height and the measured ink ascent
        // of "H"; 0.72 stands in when that measurement is null or not positive.
        val box = Blink.glyphBox(
            Blink.capHeightPx(stage.g.svh),
            Stage.inkAscentRatio("H")?.takeIf { it > 0.0 } ?: 0.72,
        )
        val ink = hex("#ffffff")
        // The stream may use only these characters: any other makes getValue throw when the trial
        // maps its stream to scenes.
        val next = "BCDFGHJKLMNPRSTVWXYZ23456789".map { it.toString() }.distinct().associateWith { glyph ->
            stage.makeScene { g ->
                // Each glyph is drawn centred on the fixation point and
                // clipped to its measured block.
                val x = g.cx - box.w / 2.0
                val y = g.fixY - box.h / 2.0
                // Save and restore keep the clip from leaking into later drawing on the same
                // canvas.
                canvas.save()
                canvas.clipRect(
                    x.toFloat(), y.toFloat(),
                    (box.w + x).toFloat(), (box.h + y).toFloat(),
                )
                fill(Stage.glyphPath(glyph, box.fontPx, x + box.w / 2.0, y + box.baselineY), ink)
                canvas.restore()
            }
        }
        glyphs = next
        return next
    }

    override fun roundDidEnd(io: TrialIO) {
        glyphs = emptyMap()
        io.pads.prompt = null
    }

    override suspend fun runTrial(plan: TrialPlan, io: TrialIO): TrialOutcome {
        // Throws if the plan does not carry blink parameters.
        val p = plan.params.blink!!
        val stage = io.stage
        val frameMs = io.frameMs
        val glyphs = glyphScenes(stage)
        val scenes = p.stream.map { glyphs.getValue(it.toString()) }

        io.responses.beginTrial()
        io.pads.prompt = "First number?"

        // One action per display frame: blanks, stream items, and a hold
        // that leaves the last frame on screen.
        val blankFrames = Blink.blankFrames(frameMs)
        // Yields exactly one action per planned frame, so the stamp count can be checked against
        // streamFrames.size below.
        val ops = Blink.frameSchedule(p.itemFrames, blankFrames, scenes.size)
        val streamFrames = ops.map<Blink.FrameOp, () -> Unit> { op ->
            when (op) {
                is Blink.FrameOp.Blank -> { { stage.show(stage.blank) } }
                is Blink.FrameOp.Item -> { { stage.show(scenes[op.index]) } }
                is Blink.FrameOp.Hold -> { {} }
            }
        }
        // The timestamp of the frame showing the base scene anchors the target time for the first
        // blank.
        val presented = DisplayClock.drawAtNextFrame { stage.show(stage.base) }
        val targetMs = Blink.blankTarget(presented.timestampMs, frameMs)
        val streamStart = DisplayClock.present(
            streamFrames, { stage.show(stage.blank) }, targetMs, frameMs, io.isAborted,
        )
        // An abort or a stream that did not present every frame ends the trial.
        if (io.isAborted() || streamStart.frameStamps.size < streamFrames.size) {
            return aborted(p, targetMs, streamStart)
        }
        val timing = Blink.streamTiming(
            targetMs, frameMs, blankFrames, p.itemFrames, scenes.size,
            streamStart.frameStamps, streamStart.offsetMs,
            droppedAt(streamStart, frameMs),
        )

        if (DemoPlayer.enabled) DemoPlayer.hint = DemoPlayer.Hint(p.t1, 0.93)
        // The first window is placed relative to the stream offset, while the second uses the time
        // at which it opens.
        val firstWindow = Blink.firstWindow(streamStart.offsetMs)
        val t1 = io.responses.awaitResponse(
            firstWindow.enableAtMs,
            firstWindow.timeoutAtMs,
            Blink.keypad,
        )

        // The second answer is only asked for after a first one, and never
        // once the run was aborted.
        var t2: ResponseCollector.Window? = null
        if (t1.response != null && !io.isAborted()) {
            io.pads.prompt = "Second number?"
            // The demo hint for the second number drops to 0.45 for lags of 3 or less, otherwise
            // 0.9.
            if (DemoPlayer.enabled) DemoPlayer.hint = DemoPlayer.Hint(p.t2, if (p.lag <= 3) 0.45 else 0.9)
            val secondWindow = Blink.secondWindow(io.nowMs())
            t2 = io.responses.awaitResponse(
                secondWindow.enableAtMs,
                secondWindow.timeoutAtMs,
                Blink.keypad,
            )
        }

        return Blink.outcome(
            p, timing, streamStart.offsetMs, t1.enabledAtMs,
            keyAnswer(t1.response), keyAnswer(t2?.response), t1.earlyPresses,
            // Practice trials reveal the true numbers.
            if (plan.isPractice) Copy.blinkReveal(p.t1, p.t2) else null,
        )
    }

    // Raw press → engine key answer.
    private fun keyAnswer(response: ResponseCollector.Response?): Blink.KeyAnswer? =
        response?.let { Blink.KeyAnswer(it.value, it.perfMs, it.inputMethod) }

    // A gap of more than 1.5 frames after a vsync stamp marks a dropped frame.
    private fun droppedAt(r: DisplayClock.FramePlanResult, frameMs: Double): MutableList<Int> {
        val s = r.frameStamps
        // maxOf keeps the range empty for zero or one stamp. With a frame of 16.7 ms the limit is
        // 25.05; stamps 0, 16.7 and 50 mark index 2.
        val dropped = (1 until maxOf(1, s.size))
            .filter { i -> s[i] - s[i - 1] > frameMs * 1.5 }
            .toMutableList()
        // A late offset after the last stamp counts as a drop too.
        s.lastOrNull()?.let { last -> if (r.offsetMs - last > frameMs * 1.5) dropped.add(s.size) }
        return dropped
    }

    // Outcome for an interrupted stream: both answers time out, marked "dropped-frame".
    private fun aborted(p: BlinkParams, targetMs: Double, shown: DisplayClock.FramePlanResult): TrialOutcome =
        TrialOutcome(
            params = p,
            response = BlinkResponse(Answer.Timeout, Answer.Timeout),
            note = null,
            timing = TimingInfo(
                plannedOnsetPerfMs = targetMs,
                actualOffsetPerfMs = shown.offsetMs,
                framesPlanned = 0,
                droppedFrame = true,
            ),
            valid = false,
            rtMs = null,
            invalidReason = "dropped-frame",
            inputMethod = null,
        )
}
