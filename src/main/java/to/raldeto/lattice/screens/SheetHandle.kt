package to.raldeto.lattice.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import to.raldeto.lattice.design.U

// Small rounded bar drawn at the top of a sheet.
internal val sheetHandle: @Composable () -> Unit = {
    Box(
        modifier = Modifier
            .padding(top = 8.dp)
            .size(width = 36.dp, height = 5.dp)
            .clip(CircleShape)
            .background(U.ink4),
    )
}
