package to.raldeto.lattice.trial

import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import to.raldeto.lattice.app.AppModel
import to.raldeto.lattice.app.RoundOutcome
import to.raldeto.lattice.app.TrialRequest
import to.raldeto.lattice.engine.ModeId
import to.raldeto.lattice.trial.runners.BeatRunner
import to.raldeto.lattice.trial.runners.BindRunner
import to.raldeto.lattice.trial.runners.BlinkRunner
import to.raldeto.lattice.trial.runners.EnumRunner
import to.raldeto.lattice.trial.runners.FlickerRunner
import to.raldeto.lattice.trial.runners.GapRunner
import to.raldeto.lattice.trial.runners.HoldRunner
import to.raldeto.lattice.trial.runners.InspectRunner
import to.raldeto.lattice.trial.runners.MaskRunner
import to.raldeto.lattice.trial.runners.MergeRunner
import to.raldeto.lattice.trial.runners.OrderRunner
import to.raldeto.lattice.trial.runners.PaceRunner
import to.raldeto.lattice.trial.runners.SifiRunner
import to.raldeto.lattice.trial.runners.SrtRunner
import to.raldeto.lattice.trial.runners.SyncRunner
import to.raldeto.lattice.trial.runners.TraceRunner

/** Mode id → runner factory. Modes that cannot run in a trial yield null. */
fun runnerFor(id: ModeId): ModeRunner? = when (id) {
    ModeId.SIFI -> SifiRunner()
    ModeId.MERGE -> MergeRunner()
    ModeId.HOLD -> HoldRunner()
    ModeId.INSPECT -> InspectRunner()
    ModeId.OSM -> MaskRunner()
    ModeId.TRACE -> TraceRunner()
    ModeId.BIND -> BindRunner()
    ModeId.BLINK -> BlinkRunner()
    ModeId.ENUM -> EnumRunner()
    ModeId.SRT -> SrtRunner()
    ModeId.FLICKER -> FlickerRunner()
    ModeId.ORDER -> OrderRunner()
    ModeId.PACE -> PaceRunner()
    ModeId.BEAT -> BeatRunner()
    ModeId.GAP -> GapRunner()
    ModeId.SYNC -> SyncRunner()
    else -> null
}

/**
 * The trial host: the fullscreen lifecycle around a [RoundView].
 *
 * It hides the system bars, keeps the screen on, routes hardware back to a
 * confirmed abort of the round, and tells the round it is hidden when the
 * activity stops. The round itself renders through an [AndroidView].
 */
@Composable
fun RoundScreen(
    model: AppModel,
    activity: ComponentActivity,
    request: TrialRequest,
    onFinish: (RoundOutcome) -> Unit,
) {
    // Keyed on the request so a new request builds a new runner; an unknown raw id and a mode with
    // no runner both give null.
    val runner = remember(request) { ModeId.fromRawValue(request.testId)?.let { runnerFor(it) } }
    if (runner == null) {
        // Not runnable in a trial or an unknown id: immediate exit without a result.
        LaunchedEffect(request) { onFinish(RoundOutcome(null, false, null)) }
        return
    }
    // Filled by the AndroidView factory, so it stays null until the view exists; back, stop and
    // dispose calls before then do nothing. Keyed on the request, so disposing the old round
    // never reaches the new one.
    val roundRef = remember(request) { mutableStateOf<RoundView?>(null) }
    // Hardware back asks the round to confirm an abort.
    BackHandler { roundRef.value?.confirmAbort() }
    // The fullscreen lifecycle: hide the bars, keep the screen on, and tell the
    // round it is hidden when the activity stops.
    DisposableEffect(request) {
        val window = activity.window
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        // A swipe shows the bars for a moment and they hide again without any further call.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Only ON_STOP is forwarded to the round; no other lifecycle event reaches it from here.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) roundRef.value?.hidden()
        }
        activity.lifecycle.addObserver(observer)
        // Undoes the setup when the request changes or the screen leaves composition, restoring
        // the bars and letting the screen sleep.
        onDispose {
            activity.lifecycle.removeObserver(observer)
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            controller.show(WindowInsetsCompat.Type.systemBars())
            // The round is disposed here, together with the window state, and not by the
            // AndroidView.
            roundRef.value?.dispose()
        }
    }
    // Keyed on the request, so a new request gets a new view and its runner starts.
    key(request) {
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { _ ->
                RoundView(activity, runner, request.practice, request.variant, model, onFinish)
                    .also { roundRef.value = it }
            },
        )
    }
}
