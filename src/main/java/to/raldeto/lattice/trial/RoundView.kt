/*
 * Runs one round on screen: a full-size FrameLayout stacks the stage, pad panel, progress ticks, a
 * stop button and a note line, and the first attach launches a single coroutine that drives the
 * whole round. That coroutine waits for the stage, claims audio if the runner needs it, checks the
 * refresh rate, builds a record draft and a plan, plays a countdown, then loops over trials
 * through the runner, stamping, recording and extending the plan with replacements. The `aborted`
 * field links the UI to the loop: the stop card, `hidden` and the trial IO write it, and the loop
 * reads it between trials, while `collector.cancel()` frees a pending response wait. `finish`
 * delivers one outcome, and `dispose` cancels the scope and hands back audio.
 */
package to.raldeto.lattice.trial

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.math.roundToInt
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import to.raldeto.lattice.app.AppModel
import to.raldeto.lattice.app.RoundOutcome
import to.raldeto.lattice.copy.Copy
import to.raldeto.lattice.engine.PlanContext
import to.raldeto.lattice.engine.RoundIds
import to.raldeto.lattice.engine.TrialRecord
import to.raldeto.lattice.engine.burnInPosition
import to.raldeto.lattice.engine.finalizeRound
import to.raldeto.lattice.engine.isoNow
import to.raldeto.lattice.engine.makeTrialRecord
import to.raldeto.lattice.engine.rngFromSeed
import to.raldeto.lattice.engine.startRoundRecord
import to.raldeto.lattice.platform.AppChannel
import to.raldeto.lattice.platform.ClickAudio
import to.raldeto.lattice.platform.DisplayClock

/**
 * One round of one engine: the stage and the pad panel fill the screen,
 * progress ticks run across the top, a stop button sits at the top end, and
 * a note line shows the messages between trials.
 *
 * The whole round runs as one coroutine on the main scope.
 */
class RoundView(
    private val activity: ComponentActivity,
    private val runner: ModeRunner,
    private val practice: Boolean,
    private val variant: String?,
    private val model: AppModel,
    private val onFinish: (RoundOutcome) -> Unit,
) : FrameLayout(activity) {

    /**
     * All launched work runs on the main thread, and only `dispose` cancels it.
     */
    private val scope = MainScope()

    private val density = resources.displayMetrics.density
    /**
     * Rounds dp to pixels, e.g. 40f at density 2.75 gives 110.
     */
    private fun dp(v: Float) = (v * density).roundToInt()

    private val stage = Stage(activity, runner.background, runner.foreground)
    private val collector = ResponseCollector()
    private val padPanel = PadPanel(activity, collector)
    /**
     * Any background other than exactly mid grey #808080 (case ignored) counts as dark for the
     * ticks.
     */
    private val dark = runner.background.lowercase() != "#808080"
    private val ticks = TicksView(activity, dark)
    private val note = TextView(activity)
    private val abortButton = TextView(activity)

    private var topInset = 0

    @Volatile
    private var aborted: String? = null
    /**
     * Set once by `finish`; it also stops the per-frame redraw and blocks the stop card.
     */
    private var finished = false
    /**
     * Reattaching the view never starts a second round.
     */
    private var started = false
    private var audioHeld = false
    private var confirmOverlay: View? = null

    init {
        setBackgroundColor(stage.background)
        addView(stage, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(padPanel, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // Ticks sit at the top edge; placeChrome moves them below the safe inset.
        addView(ticks, LayoutParams(LayoutParams.MATCH_PARENT, dp(40f), Gravity.TOP))

        abortButton.text = "×"
        abortButton.setTextColor(Color.parseColor("#cfd4e0"))
        abortButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22f)
        abortButton.gravity = Gravity.CENTER
        abortButton.includeFontPadding = false
        abortButton.background = outline(Color.argb(18, 255, 255, 255), Color.argb(26, 255, 255, 255))
        abortButton.contentDescription = "Stop round"
        // Reacts on touch-down and consumes every touch event.
        abortButton.setOnTouchListener { _, e ->
            if (e.actionMasked == MotionEvent.ACTION_DOWN) confirmAbort()
            true
        }
        addView(abortButton, LayoutParams(dp(40f), dp(40f), Gravity.TOP or Gravity.END).apply {
            marginEnd = dp(12f)
        })

        note.setTextColor(Color.parseColor("#98a2b3"))
        note.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f)
        note.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        note.gravity = Gravity.CENTER
        note.maxLines = 2
        addView(note, LayoutParams(LayoutParams.MATCH_PARENT, dp(48f), Gravity.TOP).apply {
            marginStart = dp(24f); marginEnd = dp(24f)
        })
    }

    override fun onApplyWindowInsets(insets: WindowInsets): WindowInsets {
        // With no display cutout the inset is 0, so the chrome sits at the very top.
        topInset = insets.displayCutout?.safeInsetTop ?: 0
        placeChrome()
        return super.onApplyWindowInsets(insets)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        // Runs after each layout because the note's offset depends on the current height.
        placeChrome()
    }

    private fun placeChrome() {
        ticks.translationY = topInset + 2f * density
        abortButton.translationY = topInset + 2f * density
        // For height 2000 at density 2.75: 840 − 198 − 66 = 576 px down from the top.
        note.translationY = height * 0.42f - 72f * density - dp(24f)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (started) return
        started = true
        scope.launch {
            try {
                runRound()
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the scope is not mistaken for a failure and reported
                // as a broken round.
                throw e
            } catch (e: Exception) {
                // An unexpected failure ends the round without recording it.
                Log.e("Lattice", "round failed", e)
                finish(RoundOutcome(null, false,
                    "Something went wrong at the end of that round, so it wasn’t counted. Try again."))
            }
        }
    }

    /** Backgrounded: abort the round silently. */
    fun hidden() {
        // Keeps an earlier reason, such as a user stop, if one is already set.
        if (aborted == null) aborted = "aborted:hidden"
        // Wakes any pending response wait so the loop can notice the abort at its next check.
        collector.cancel()
    }

    /** Activity destruction: stop the coroutine and give the audio back. */
    fun dispose() {
        scope.cancel()
        if (audioHeld) { audioHeld = false; ClickAudio.release() }
    }

    /** Shows a bottom card asking whether to stop the round or keep going. */
    fun confirmAbort() {
        // Only one card at a time, and none once the round has finished.
        if (confirmOverlay != null || finished) return
        val card = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.BOTTOM
            setBackgroundColor(stage.background)
            setPadding(dp(16f), dp(16f), dp(16f), dp(32f))
            isClickable = true  // swallow taps to the views below
        }
        val label = TextView(activity).apply {
            text = "Stop this round? It won’t be counted."
            setTextColor(Color.parseColor("#98a2b3"))
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            gravity = Gravity.CENTER
        }
        val buttons = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
        // Clearing `confirmOverlay` lets the card be opened again later.
        buttons.addView(padButton("Keep going") { removeView(card); confirmOverlay = null },
            LinearLayout.LayoutParams(0, dp(96f), 1f).apply { marginEnd = dp(6f) })
        // Does not close the card or finish directly; the loop breaks on the flag, and the round
        // is finalized and recorded with reason "aborted:user".
        buttons.addView(padButton("Stop") { aborted = "aborted:user"; collector.cancel() },
            LinearLayout.LayoutParams(0, dp(96f), 1f).apply { marginStart = dp(6f) })
        card.addView(label, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            .apply { bottomMargin = dp(12f) })
        card.addView(buttons, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // The card covers height − (0.72·height − 40dp); for height 2000 at density 2.75 that is
        // 2000 − 1330 = 670 px.
        addView(card, LayoutParams(LayoutParams.MATCH_PARENT, height - (height * 0.72f - 40f * density).roundToInt(),
            Gravity.BOTTOM))
        confirmOverlay = card
    }

    private fun padButton(text: String, onClick: () -> Unit) = TextView(activity).apply {
        this.text = text
        setTextColor(Color.parseColor("#98a2b3"))
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13f)
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        gravity = Gravity.CENTER
        background = GradientDrawable().apply {
            setColor(Color.argb(18, 255, 255, 255)); cornerRadius = 6f * density
            setStroke(dp(1f), Color.argb(31, 255, 255, 255))
        }
        // Fires on touch-down, not on release, and consumes every touch.
        setOnTouchListener { _, e -> if (e.actionMasked == MotionEvent.ACTION_DOWN) onClick(); true }
    }

    private fun outline(fill: Int, stroke: Int) = GradientDrawable().apply {
        setColor(fill); cornerRadius = 4f * density; setStroke(dp(1f), stroke)
    }

    /**
     * A refusal carries no round id and no practice credit, only the message, which may be null.
     */
    private fun refuse(msg: String?) = finish(RoundOutcome(null, false, msg))

    private fun finish(o: RoundOutcome) {
        // Guards against a second outcome, e.g. a failure after the round has already refused.
        if (finished) return
        finished = true
        // Deliver the outcome on a later main-thread pass, outside the round coroutine.
        post { onFinish(o) }
    }

    // region Awaits

    /** Resume when the stage has built its views. */
    private suspend fun stageReady() {
        // If the stage was built before this call, there is nothing to wait for.
        if (stage.built) return
        // The callback clears itself, and the isActive check skips resuming a continuation that
        // was already cancelled.
        suspendCancellableCoroutine { cont ->
            stage.onReady = {
                stage.onReady = null
                if (cont.isActive) cont.resume(Unit)
            }
        }
    }

    /** Invalidates the stage every frame until the round finishes or the
     *  view is detached. */
    private fun keepDrawing() {
        // The frame callback returns false once the round is finished or the view is detached.
        DisplayClock.onEveryFrame { if (!finished && isAttachedToWindow) { stage.invalidate(); true } else false }
    }

    // endregion

    // region Round run loop

    private suspend fun runRound() {
        val engine = runner.engine
        stageReady()
        keepDrawing()

        if (runner.needsAudio) {
            // Set before activation so that `dispose` still releases audio if activation fails and
            // the round refuses.
            audioHeld = true
            if (!ClickAudio.activate(activity)) {
                refuse("Sound is blocked. Check the silent switch and volume, then tap Play clicks again.")
                return
            }
        }

        // The measured refresh rate gates the round before the device info is built.
        val refresh = DisplayClock.measureRefresh(activity)
        // E.g. a raw rate of 50.4 Hz refuses and shows 50.
        if (refresh.raw < 55.0) {
            refuse(Copy.refreshTooLow(refresh.raw.roundToInt()))
            return
        }
        val device = runner.device(model.deviceInfo(refresh))

        val profile = model.profile
        val session = model.ensureSession()
        // Without a profile or session there is nothing to attach the round to, so it refuses with
        // no message.
        if (profile == null || session == null) {
            refuse(null)
            return
        }

        val history = model.rounds(engine.id)
        val pooledHistory = model.trials(engine.id)
        val roundId = UUID.randomUUID().toString()
        // One seed feeds both the plan and the trial random source, the latter under the "trial"
        // label.
        val engineSeed = UUID.randomUUID().toString()
        // A variant round is treated as practice even when `practice` is false.
        val isPractice = practice || variant != null
        val ids = RoundIds(roundId, session.id, profile.id, engine.id, isPractice)
        val requiredBurnIn = engine.burnInRounds(profile.settings)
        val draft =
            startRoundRecord(ids, engineSeed, device, isoNow(), AppChannel.appVersion, history, requiredBurnIn, variant)

        // Taken from history before this round is added.
        val burnInIndex = burnInPosition(history, requiredBurnIn).index

        // The plan gets the count of non-practice rounds so far.
        val plan = engine.planRound(PlanContext(engineSeed, device,
            model.pooled(engine.id), practice, variant,
            history.count { r -> !r.isPractice }))

        val io = TrialIO(
            stage,
            padPanel,
            collector,
            device,
            if (runner.needsAudio) ClickAudio else null,
            rngFromSeed(engineSeed, "trial"),
            { aborted != null },
            { reason -> if (aborted == null) aborted = reason; collector.cancel() },
        )
        // A non-null message from `roundWillStart` refuses the round, but `roundDidEnd` still runs
        // first to undo any setup.
        runner.roundWillStart(io)?.let {
            runner.roundDidEnd(io)
            refuse(it)
            return
        }
        padPanel.set(runner.pads(io))

        // Ticks start at 0 of the planned total, before any replacement.
        ticks.set(0, plan.totalTrials)

        // Lead-in countdown: 3, 2, 1, 0, one step every 500 ms.
        var lastTick = DisplayClock.drawAtNextFrame { stage.show(stage.base); stage.setCountdown(3) }
        for (tick in 2 downTo 0) {
            // Each step is anchored to the previous tick's frame time plus 500 ms, so rounding to
            // frames does not build up drift across steps.
            lastTick = DisplayClock.frameAtOrAfter(lastTick.timestampMs + 500.0, device.frameMs)
            stage.setCountdown(tick)
        }

        val records = mutableListOf<TrialRecord>()
        var stopReason: String? = null

        // totalTrials is read on every pass: replacements can extend the round.
        var index = 0
        // The abort check here catches a stop raised during a note or a gap delay.
        while (index < plan.totalTrials && aborted == null) {
            val trialPlan = plan.nextTrial(index)
            // Audio mark taken before the trial, checked after it.
            val marker = if (runner.needsAudio) ClickAudio.mark() else null
            val outcome = runner.runTrial(trialPlan, io)
            // A trial interrupted by an abort is dropped and never recorded.
            if (aborted != null) break
            // Only a trial that was valid is downgraded when the audio mark shows a disturbance
            // since it began.
            val stamped = if (marker != null && outcome.valid && ClickAudio.disturbedSince(marker))
                outcome.copy(valid = false, invalidReason = "audio-not-scheduled") else outcome
            // Trial ids follow the round id, e.g. "<roundId>-t3" for index 3.
            records.add(makeTrialRecord(ids, index, stamped, roundId + "-t" + index, isoNow()))
            plan.afterTrial(index, stamped)
            val reason = stamped.invalidReason
            // Only invalid trials whose reason is in the engine's replaceable set get a
            // replacement added.
            if (!stamped.valid && reason != null && engine.replaceableReasons.contains(reason)) {
                plan.appendReplacement(index)
            }
            // Shows the possibly grown total, e.g. 20 planned with one replacement after index 4
            // shows 5 of 21.
            ticks.set(index + 1, plan.totalTrials)
            // A plan stop ends the loop before any note or gap delay for this trial.
            val planStop = plan.stopReason()
            if (planStop != null) { stopReason = planStop; break }
            // A trial's note stays up for its noteMs (900 ms by default).
            val note = stamped.note
            if (note != null) {
                this.note.text = note
                // A note with no noteMs stays up for 900 ms.
                delay((stamped.noteMs ?: 900.0).toDuration(DurationUnit.MILLISECONDS))
                this.note.text = null
            }
            delay(trialPlan.itiMs.toDuration(DurationUnit.MILLISECONDS)) // the inter-trial gap
            index++
        }

        // Reached on every exit from the loop, including an abort and a plan stop.
        runner.roundDidEnd(io)

        val exclusionFlags = plan.flags()
        val round = finalizeRound(engine, draft, records, history, pooledHistory,
            profile.settings, exclusionFlags, aborted ?: stopReason, isoNow())
        // Trials with no early-press count add 0.
        val totalEarlyPresses = records.sumOf { it.earlyPresses ?: 0 }

        model.record(round, engine, records, burnInIndex, requiredBurnIn, totalEarlyPresses)
        // Practice credit is given only when a practice round finalizes as valid.
        finish(RoundOutcome(round.round.id, isPractice && round.round.valid, null))
    }

    // endregion
}
