package to.raldeto.lattice.screens

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SheetState

// Animate a bottom sheet closed, then dismiss and run the follow-up flow.
// The dismiss and follow-up run even if hide() fails or is cancelled.
@OptIn(ExperimentalMaterial3Api::class)
internal suspend fun dismissSheet(state: SheetState, onDismiss: () -> Unit, then: () -> Unit = {}) {
    try {
        state.hide()
    } finally {
        // onDismiss runs before then, so the follow-up sees the sheet already dismissed.
        onDismiss()
        then()
    }
}
