/*
 * Runs one trial of the sound-induced flash illusion. It shows a blank frame, schedules one or two
 * clicks at a frame-aligned onset, and passes DisplayClock.present one action per frame starting
 * at that same moment. From the measured onset and the later of the visual or audio end, it
 * derives a response window and waits for a "1" or "2" key. It then packs the timing, any
 * exclusion reason and the response into a TrialOutcome. The flash scene is cached in a field
 * across trials, and roundDidEnd clears it so the next round rebuilds it.
 */
package to.raldeto.lattice.trial.runners

import to.raldeto.lattice.engine.EngineMode
import to.raldeto.lattice.engine.SifiCondition
import to.raldeto.lattice.engine.SifiMode
import to.raldeto.lattice.engine.SifiResponse
import to.raldeto.lattice.engine.TimingInfo
import to.raldeto.lattice.engine.TrialOutcome
import to.raldeto.lattice.engine.TrialPlan
import to.raldeto.lattice.engine.framesFor
import to.raldeto.lattice.engine.jsRound
import to.raldeto.lattice.engine.sifi
import to.raldeto.lattice.platform.DisplayClock
import to.raldeto.lattice.trial.DemoPlayer
import to.raldeto.lattice.trial.ModeRunner
import to.raldeto.lattice.trial.PadLayout
import to.raldeto.lattice.trial.PadSpec
import to.raldeto.lattice.trial.Stage
import to.raldeto.lattice.trial.TrialIO

/** Mode runner for the sound-induced flash illusion: one or two white flashes are paired with one or two beeps, and the participant reports how many flashes were seen. */
class SifiRunner : ModeRunner {
    override val engine: EngineMode = SifiMode()
    override val background: String = "#202020"
    /** Needs the beeps, so requires audio. */
    override val needsAudio = true

    override fun pads(io: TrialIO): PadLayout = PadLayout.Row(listOf(
        PadSpec("1", "1", "flash", "One flash"),
        PadSpec("2", "2", "flashes", "Two flashes"),
    ))

    private var flash: Stage.Scene? = null
    /**
     * Built once with stage.makeScene and then reused. It is a white disk whose diameter is 6% of
     * the shorter screen edge, drawn 15 svh below the fixation point.
     */
    private fun flashScene(stage: Stage): Stage.Scene = flash ?: stage.makeScene(true) { g ->
        val s = g.minEdge * 0.06
        disk(g.cx, g.fixY + 15 * g.svh, s / 2, hex("#ffffff"))
    }.also { flash = it }

    override fun roundDidEnd(io: TrialIO) { flash = null }

    override suspend fun runTrial(plan: TrialPlan, io: TrialIO): TrialOutcome {
        val params = plan.params.sifi!!
        val frameMs = io.frameMs
        val stage = io.stage
        val scene = flashScene(stage)
        io.responses.beginTrial()
        // start.timestampMs is the reference time for the click onset. For example, at 16.67 ms
        // frames, jsRound(29.99) gives 30 frames, so beepAt falls about 500 ms after start.
        val start = DisplayClock.drawAtNextFrame { stage.show(stage.base) }
        // Stimulus onset ~500 ms after the blank frame, snapped to a whole number of frames.
        val beepAt = start.timestampMs + jsRound(500.0 / frameMs) * frameMs
        // The second click, at deltaMs, is scheduled only on two-beep trials. beeps is null when
        // io.audio is null.
        val beeps = io.audio?.scheduleClicks(beepAt, if (params.beeps == 2) listOf(0.0, params.deltaMs) else listOf(0.0))

        // One entry per display frame: each flash shows on its first frame and holds for the rest.
        val flashOn = framesFor(16.0, frameMs)
        val fns = mutableListOf<() -> Unit>()
        repeat(flashOn) { i -> fns.add { if (i == 0) stage.show(scene) } }
        if (params.flashes == 2) {
            // The offset runs from onset to onset in frames. For example, deltaMs 70 at 16.67 ms
            // frames gives 4. If flashOn is 1, three blank frames follow, so the second flash
            // starts on frame 4. If offset is at most flashOn, no gap is added.
            val offset = jsRound(params.deltaMs / frameMs).toInt()
            if (offset > flashOn) repeat(offset - flashOn) { i -> fns.add { if (i == 0) stage.show(stage.base) } }
            repeat(flashOn) { i -> fns.add { if (i == 0) stage.show(scene) } }
        }
        // The frame list starts at beepAt, so flash and click share an onset. The second lambda
        // returns the screen to base.
        val res = DisplayClock.present(fns, { stage.show(stage.base) }, beepAt, frameMs, io.isAborted)
        val audioEndMs = if (beeps != null) beeps.perfMs.last() + 10.0 else res.offsetMs
        val stimEndMs = maxOf(res.offsetMs, audioEndMs)
        // The window opens at whichever is later: 250 ms after flash onset, or 100 ms after both
        // streams end. The audio end is the last click plus 10 ms.
        val responseStart = maxOf(res.onsetMs + 250.0, stimEndMs + 100.0)
        if (DemoPlayer.enabled) {
            val ans = when (params.condition) {
                SifiCondition.ONE_FLASH_ONE_BEEP -> "1"
                SifiCondition.TWO_FLASH_TWO_BEEPS, SifiCondition.TWO_FLASH_ONE_BEEP -> "2"
                // The one-flash, two-beep case reports the illusion only when the clicks are under
                // 90 ms apart.
                SifiCondition.ONE_FLASH_TWO_BEEPS -> if (params.deltaMs < 90) "2" else "1"
            }
            DemoPlayer.hint = DemoPlayer.Hint(ans, 0.95)
        }
        val window = if (io.isAborted()) noWindow()
            else io.responses.awaitResponse(responseStart, res.onsetMs + 2500, listOf("1", "2"))
        val resp = window.response
        val avOffsetMs = beeps?.let { it.perfMs[0] - res.onsetMs }
        // The checks run in order and the first match wins. For example, a dropped frame masks a
        // missing response.
        val exclude = when {
            res.dropped -> "dropped-frame"
            beeps == null -> "audio-not-scheduled"
            avOffsetMs != null && kotlin.math.abs(avOffsetMs) > 60.0 -> "av-offset"
            resp == null -> "no-response"
            else -> null
        }
        return TrialOutcome(
            params = params,
            response = SifiResponse(resp?.let { if (it.value == "2") 2 else 1 }),
            rtMs = if (resp != null) resp.perfMs - res.onsetMs else null,
            timing = TimingInfo(beepAt, res.onsetMs, res.offsetMs, fns.size,
                res.framesObserved, res.dropped,
                beeps?.hostSeconds ?: emptyList(), beeps?.perfMs ?: emptyList(), avOffsetMs,
                window.enabledAtMs, resp?.perfMs),
            valid = exclude == null,
            invalidReason = exclude,
            inputMethod = resp?.inputMethod,
            earlyPresses = window.earlyPresses,
            note = if (plan.isPractice) when (params.condition) {
                SifiCondition.ONE_FLASH_ONE_BEEP -> "One flash"
                SifiCondition.TWO_FLASH_TWO_BEEPS -> "Two flashes"
                else -> null
            } else null,
        )
    }
}
