/*
 * Picks the app bar's status from the model, using the freshest known display rate and calling it
 * healthy only at or above DisplayClock.minRefreshHz.
 */
package to.raldeto.lattice.screens

import kotlin.math.roundToInt
import to.raldeto.lattice.app.AppModel
import to.raldeto.lattice.copy.Copy
import to.raldeto.lattice.platform.DisplayClock

/**
 * The app bar's status text and whether it reads healthy: the display rate from the latest
 * measurement, else from the latest round, else from setup; with none, the setup prompt.
 */
fun statusText(model: AppModel): Pair<String, Boolean> {
    // The check uses the unrounded rate, so 54.6 Hz reads as 55 in the text yet is compared as
    // 54.6.
    val hz = model.displayMeasure?.hz ?: model.latestRoundRefreshHz ?: model.setup?.refreshHz
        ?: return Copy.statusSetup to false
    // Rounds are refused below 55 Hz, so a slower display is flagged.
    return Copy.statusDisplay(hz.roundToInt()) to (hz >= DisplayClock.minRefreshHz)
}
