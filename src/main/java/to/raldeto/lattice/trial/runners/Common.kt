package to.raldeto.lattice.trial.runners

import android.graphics.Color
import android.util.Log

import to.raldeto.lattice.engine.PadAnswer
import to.raldeto.lattice.engine.TimingInfo
import to.raldeto.lattice.trial.ResponseCollector

// An empty response window: no response, nothing early.
fun noWindow(): ResponseCollector.Window = ResponseCollector.Window(null, null, 0)

// A captured press as an engine pad answer.
fun padAnswer(r: ResponseCollector.Response): PadAnswer = PadAnswer(r.value, r.perfMs, r.inputMethod)

// Parses a colour string such as "#ffffff".
fun hex(s: String): Int = Color.parseColor(s)

// Timing for a trial that presented nothing.
fun noTiming(plannedMs: Double = 0.0) = TimingInfo(plannedOnsetPerfMs = plannedMs, framesPlanned = 0, droppedFrame = false)

// Logs a trial error.
fun trialError(msg: String) {
    // Every trial error is logged at error level under the one tag "Lattice".
    Log.e("Lattice", msg)
}
