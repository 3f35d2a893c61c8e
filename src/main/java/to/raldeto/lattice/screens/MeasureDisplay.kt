/*
 * Runs a display measurement, raising the measuring flag while it suspends and storing the result
 * in the measure state.
 */
package to.raldeto.lattice.screens

import androidx.compose.runtime.MutableState
import to.raldeto.lattice.app.AppModel
import to.raldeto.lattice.platform.DisplayClock

internal suspend fun measureDisplay(
    model: AppModel,
    measuring: MutableState<Boolean>,
    measure: MutableState<DisplayClock.Measure?>,
) {
    measuring.value = true
    measure.value = model.measuredDisplay()
    measuring.value = false
}
