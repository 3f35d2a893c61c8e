/*
 * Suspends on the model's ensureSession call and adds nothing around it.
 */
package to.raldeto.lattice.screens

import to.raldeto.lattice.app.AppModel

internal suspend fun ensureSessionStarted(model: AppModel) {
    model.ensureSession()
}
