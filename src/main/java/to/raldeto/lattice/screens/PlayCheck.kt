/*
 * Plays the sound check at the chosen gain and marks sound as blocked whenever the model's call
 * returns false.
 */
package to.raldeto.lattice.screens

import androidx.compose.runtime.MutableState
import to.raldeto.lattice.app.AppModel

internal suspend fun playCheck(
    model: AppModel,
    gain: MutableState<Float>,
    soundBlocked: MutableState<Boolean>,
) {
    soundBlocked.value = !model.playSoundCheck(gain.value.toDouble())
}
