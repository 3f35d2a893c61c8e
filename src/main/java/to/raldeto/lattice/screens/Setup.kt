/*
 * Walks the user through six setup steps kept in a local step counter, where each branch of one
 * when draws a step and most advance with step++. Choices are held in remembered states and handed
 * together to finishSetup when the last step is confirmed or skipped. The display measurement runs
 * once on entry unless the model already holds one. The sound check runs playCheck in a coroutine
 * while busy disables that step's buttons.
 */
package to.raldeto.lattice.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import to.raldeto.lattice.app.AppModel
import to.raldeto.lattice.copy.Copy
import to.raldeto.lattice.copy.L
import to.raldeto.lattice.design.Eyebrow
import to.raldeto.lattice.design.U
import to.raldeto.lattice.design.UButton
import to.raldeto.lattice.design.UCaption
import to.raldeto.lattice.design.UChip
import to.raldeto.lattice.design.UHeader
import to.raldeto.lattice.design.UNote
import to.raldeto.lattice.platform.ClickAudio
import to.raldeto.lattice.platform.DisplayClock

/**
 * Device setup, one step at a time: display check, screen type, brightness, distance, sound
 * output, then click level with the sound check. Finishing stores the setup and opens Home.
 */
@Composable
fun SetupScreen(model: AppModel) {
    val scope = rememberCoroutineScope()
    var step by remember { mutableStateOf(0) }
    // These MutableState objects are passed whole to measureDisplay, playCheck and finishSetup, so
    // they are not delegated with by like step, played and busy.
    val measuring = remember { mutableStateOf(false) }
    // A measurement taken while Welcome and Consent were read is shown at once.
    val measure = remember { mutableStateOf<DisplayClock.Measure?>(model.displayMeasure) }
    // These are the starting values: panel unknown, no brightness answer, the speaker path, and
    // the current ClickAudio.userGain.
    val panel = remember { mutableStateOf("unknown") }
    val brightnessOk = remember { mutableStateOf<Boolean?>(null) }
    val path = remember { mutableStateOf("speaker") }
    val gain = remember { mutableStateOf(ClickAudio.userGain) }
    val soundBlocked = remember { mutableStateOf(false) }
    var played by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    // Steps run from 0 to 5; the header shows step + 1 of 6, and the else branch draws the last
    // step.
    val steps = 6

    // Keyed on Unit, so it runs once when the screen enters composition, and it only measures when
    // no earlier measurement was handed over.
    LaunchedEffect(Unit) { if (measure.value == null) measureDisplay(model, measuring, measure) }
    // Back steps within setup; on the first step it is left to the app (or the system).
    BackHandler(enabled = step > 0) { step-- }

    fun finish() {
        // busy stays true from here on, so the Play, Yes, No and Skip buttons stay disabled while
        // finishSetup runs.
        busy = true
        scope.launch { finishSetup(model, panel, brightnessOk, gain, path) }
    }

    ScreenColumn {
        UHeader(L.Setup.title, Copy.stepOf(step + 1, steps))
        when (step) {
            0 -> {
                Eyebrow(L.Setup.Refresh.heading)
                val m = measure.value
                if (measuring.value || m == null) {
                    Text(L.Setup.Refresh.checking, style = U.sans(15, color = U.ink2))
                } else {
                    Text(Copy.displayLine(m.raw, m.maxFps.toDouble()), style = U.sans(15))
                    UCaption(Copy.displayDetail(m.frameMs, m.jitterMs, m.samples))
                    // Only one note shows: below DisplayClock.minRefreshHz it reports the rounded
                    // rate, otherwise belowMax can show the other note.
                    if (m.raw < DisplayClock.minRefreshHz) UNote(Copy.refreshTooLow(m.raw.roundToInt()))
                    else if (m.belowMax) UNote(Copy.displayBelowMax)
                }
                // Continue needs a finished measurement, while Measure again is blocked only while
                // a measurement is running.
                UButton(L.Setup.continue_, Modifier.fillMaxWidth(), enabled = m != null && !measuring.value) { step++ }
                UButton(Copy.measureAgain, Modifier.fillMaxWidth(), primary = false, enabled = !measuring.value) {
                    scope.launch { measureDisplay(model, measuring, measure) }
                }
            }
            1 -> {
                Eyebrow(L.Setup.Panel.heading)
                Text(L.Setup.Panel.question, style = U.sans(15, color = U.ink2))
                for ((id, label) in listOf("oled" to L.Setup.Panel.oled, "lcd" to L.Setup.Panel.lcd, "unknown" to L.Setup.Panel.unknown)) {
                    // Picking any of the three answers stores its id and moves on, so this step
                    // has no Continue button.
                    UButton(label, Modifier.fillMaxWidth(), primary = false) { panel.value = id; step++ }
                }
            }
            2 -> {
                Eyebrow(L.Setup.Brightness.heading)
                Text(L.Setup.Brightness.reason, style = U.sans(15, color = U.ink2))
                // Near-black steps: each a little lighter than the one before.
                Row(Modifier.fillMaxWidth().height(48.dp)) {
                    for (i in 0 until 8) {
                        // The gray level rises by 6/255 per box: 0 for the first box, 6/255 for
                        // the second, and up to 42/255 for the eighth.
                        val v = i * 6 / 255f
                        Box(Modifier.weight(1f).height(48.dp).background(Color(v, v, v)))
                    }
                }
                UButton(L.Setup.Brightness.yes, Modifier.fillMaxWidth()) { brightnessOk.value = true; step++ }
                // No records false and keeps the step open, which reveals the advice and a Skip
                // that moves on with that false answer.
                UButton(L.Setup.Brightness.no, Modifier.fillMaxWidth(), primary = false) { brightnessOk.value = false }
                if (brightnessOk.value == false) {
                    UNote(L.Setup.Brightness.advice)
                    UButton(L.Setup.skip, Modifier.fillMaxWidth(), primary = false) { step++ }
                }
            }
            3 -> {
                Eyebrow(L.Setup.Distance.heading)
                Text(L.Setup.Distance.phone, style = U.sans(15, color = U.ink2))
                UButton(L.Setup.Distance.confirm, Modifier.fillMaxWidth()) { step++ }
            }
            4 -> {
                Eyebrow(L.Setup.AudioPath.heading)
                Text(L.Setup.AudioPath.question, style = U.sans(15, color = U.ink2))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    for ((id, label) in listOf("speaker" to L.Setup.AudioPath.speaker, "wired" to L.Setup.AudioPath.wired, "bluetooth" to L.Setup.AudioPath.bluetooth)) {
                        // The chips only select; Continue moves on with whichever path is active,
                        // which is speaker unless it was changed.
                        UChip(label, active = path.value == id) { path.value = id }
                    }
                }
                if (path.value == "bluetooth") UNote(L.Setup.AudioPath.bluetoothWarning)
                UButton(L.Setup.continue_, Modifier.fillMaxWidth()) { step++ }
            }
            else -> {
                Eyebrow(L.Setup.Audio.heading)
                Text(L.Setup.Audio.level, style = U.sans(15))
                // No valueRange is given, so the slider uses Material3's default range of 0 to 1
                // for gain.
                Slider(
                    value = gain.value,
                    onValueChange = { gain.value = it },
                    colors = SliderDefaults.colors(thumbColor = U.accent, activeTrackColor = U.accent, inactiveTrackColor = U.line2),
                )
                UCaption(L.Setup.Audio.levelHint)
                Text(L.Setup.Audio.reason, style = U.sans(15, color = U.ink2))
                // This stays the primary button until the first check has played, and busy blocks
                // repeat taps while playCheck runs.
                UButton(L.Setup.Audio.play, Modifier.fillMaxWidth(), primary = !played, enabled = !busy) {
                    busy = true
                    scope.launch {
                        playCheck(model, gain, soundBlocked)
                        played = true
                        busy = false
                    }
                }
                // While soundBlocked is true, the note replaces the question and the Yes and No
                // buttons, so only Skip can finish setup.
                if (soundBlocked.value) UNote(L.Setup.Audio.notRunning)
                else if (played) {
                    Text(L.Setup.Audio.question, style = U.sans(15))
                    UButton(L.Setup.Audio.yes, Modifier.fillMaxWidth(), enabled = !busy) { finish() }
                    // No plays the check again at the current slider level without changing
                    // played.
                    UButton(L.Setup.Audio.no, Modifier.fillMaxWidth(), primary = false, enabled = !busy) {
                        busy = true
                        scope.launch {
                            playCheck(model, gain, soundBlocked)
                            busy = false
                        }
                    }
                }
                UButton(L.Setup.skip, Modifier.fillMaxWidth(), primary = false, enabled = !busy) { finish() }
            }
        }
        if (step > 0) UButton(L.Common.back, Modifier.fillMaxWidth(), primary = false) { step-- }
    }
}
