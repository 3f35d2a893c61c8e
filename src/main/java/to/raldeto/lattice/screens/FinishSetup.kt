package to.raldeto.lattice.screens

import androidx.compose.runtime.MutableState
import to.raldeto.lattice.app.AppModel
import to.raldeto.lattice.app.SetupState
import to.raldeto.lattice.engine.isoNow

internal suspend fun finishSetup(
    model: AppModel,
    panel: MutableState<String>,
    brightnessOk: MutableState<Boolean?>,
    gain: MutableState<Float>,
    path: MutableState<String>,
) {
    // Suspends until a measurement exists; its hz is saved with the setup.
    val measure = model.measuredDisplay()
    model.finishSetup(
        SetupState(
            completedAt = isoNow(),
            hz = measure.hz,
            panelId = panel.value,
            brightnessVerified = brightnessOk.value == true,
            soundVerified = true,
            headphoneGain = gain.value,
            audioOutput = path.value,
        ),
    )
}
