/*
 * Records setup completion: it measures the display, then passes the screen's current choices and
 * that refresh rate to the model.
 */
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
    val measure = model.measuredDisplay()
    // A null brightness answer counts as unconfirmed, and distance is always stored as confirmed.
    model.finishSetup(
        SetupState(
            completedAt = isoNow(),
            refreshHz = measure.hz,
            panelType = panel.value,
            brightnessConfirmed = brightnessOk.value == true,
            distanceConfirmed = true,
            audioGain = gain.value.toDouble(),
            audioPath = path.value,
        ),
    )
}
