/*
 * Suspends until the model's display measurement returns, then discards the result.
 */
package to.raldeto.lattice.screens

import to.raldeto.lattice.app.AppModel

internal suspend fun awaitMeasuredDisplay(model: AppModel) {
    model.measuredDisplay()
}
