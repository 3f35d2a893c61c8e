package to.raldeto.lattice.trial.runners

import to.raldeto.lattice.engine.EngineMode
import to.raldeto.lattice.engine.Sync
import to.raldeto.lattice.engine.blockOutcome
import to.raldeto.lattice.engine.clickOffsets
import to.raldeto.lattice.engine.isDone
import to.raldeto.lattice.engine.onsetTime
import to.raldeto.lattice.engine.sync
import to.raldeto.lattice.engine.syncMode
import to.raldeto.lattice.engine.tapWindow
import to.raldeto.lattice.engine.unscheduledOutcome
import to.raldeto.lattice.engine.TrialOutcome
import to.raldeto.lattice.engine.TrialPlan
import to.raldeto.lattice.platform.DisplayClock
import to.raldeto.lattice.trial.ModeRunner
import to.raldeto.lattice.trial.PadLayout
import to.raldeto.lattice.trial.TrialIO

/**
 * Sync tapping in the app: tap with the clicks, keep the beat when they stop. The
 * click track is scheduled on the audio output and the taps are judged by the
 * `Sync` engine (onset → click offsets → tap window → continuation).
 */
class SyncRunner : ModeRunner {
    override val engine: EngineMode = syncMode
    override val background = "#202020"
    override val foreground = "#ffffff"
    override val needsAudio = true

    override fun pads(io: TrialIO): PadLayout = PadLayout.TapAnywhere("Tap with the clicks, and keep the beat when they stop")

    override suspend fun runTrial(plan: TrialPlan, io: TrialIO): TrialOutcome {
        // A plan run by this runner must carry sync parameters; without them this throws before
        // anything is shown.
        val sync = plan.params.sync!!
        val stage = io.stage
        io.responses.beginTrial()

        // frame-locked onset
        val onset = DisplayClock.drawAtNextFrame { stage.show(stage.base) }
        // Only reached with a running audio output; otherwise the trial ends above with the
        // engine's unscheduled outcome.
        val plannedAt = Sync.onsetTime(onset.timestampMs, io.frameMs)

        // scheduled clicks (the engine's offset plan) + the engine's tap window
        val click = io.audio?.let { audio ->
            if (audio.isRunning) audio.scheduleClicks(plannedAt, Sync.clickOffsets(sync)) else null
        }
            ?: return Sync.unscheduledOutcome(sync, plannedAt)
        // The tap window is built from the audio output's own planned click time, not plannedAt,
        // so taps are judged against when the clicks were actually scheduled to sound.
        val clicksPlanned = click.perfMs
        val window = Sync.tapWindow(clicksPlanned, sync)

        // collect until the engine says the "keep going" window ends and
        // enough taps have landed
        val collected = io.responses.awaitStream(
            enableAtMs = window.enableAt,
            endAtMs = { window.endAt },
            accept = listOf("tap"),
            done = { presses -> Sync.isDone(presses.map { it.perfMs }, window.continuationFrom, sync) },
        )

        val feedback = if (plan.isPractice) "When the clicks stop, keep the same beat going." else null
        // With no taps, inputMethod is null, and the planned enableAt stands in when the collector
        // reports no enable time.
        return Sync.blockOutcome(
            sync, plannedAt, clicksPlanned,
            clickCtxTimes = click.hostSeconds,
            taps = collected.presses.map { it.perfMs },
            firstInputMethod = collected.presses.firstOrNull()?.inputMethod,
            enabledAt = collected.enabledAtMs ?: window.enableAt,
            earlyPresses = collected.earlyPresses,
            note = feedback,
        )
    }

    private companion object {
        const val CLICK_FREQ_HZ = 5.0
    }
}
