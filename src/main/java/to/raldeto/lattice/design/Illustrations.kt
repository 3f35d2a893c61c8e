package to.raldeto.lattice.design

import android.provider.Settings
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * The static test picture, clipped and bordered. [flash] is passed on to the
 * painter.
 */
@Composable
fun TestPicture(testId: String, modifier: Modifier = Modifier, flash: Boolean = true) {
    val measurer = rememberTextMeasurer()
    val shape = remember { RoundedCornerShape(U.radiusMd) }
    Canvas(modifier.clip(shape).border(1.dp, U.line3, shape)) {
        // Painter units span 120 across the shorter side, so a 240 px square gives a scale of 2.
        Painter(this, size.minDimension / 120f, testId, measurer).draw(flash)
    }
}

/**
 * The test picture with a blink: [on] is passed on to the painter and
 * switches on briefly in a repeating cycle.
 */
@Composable
fun BlinkingTestPicture(testId: String, modifier: Modifier = Modifier) {
    // With animations disabled the picture starts lit and never blinks.
    val context = LocalContext.current
    // Read once, so a settings change made while the picture is shown is not picked up.
    val reduceMotion = remember {
        // A missing setting defaults to 1, which counts as motion enabled.
        Settings.Global.getFloat(
            context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f,
        ) == 0f
    }
    // Keyed on testId, so a new picture starts again from the steady or dark state.
    val on = remember(testId) { mutableStateOf(reduceMotion) }
    LaunchedEffect(testId, reduceMotion) {
        if (reduceMotion) return@LaunchedEffect  // stay steady
        while (true) {
            // One cycle lasts 2400 ms: 2232 dark, 96 lit, 72 dark.
            delay(2232L)
            on.value = true
            delay(96L)
            on.value = false
            delay(72L)
        }
    }
    val measurer = rememberTextMeasurer()
    val shape = remember { RoundedCornerShape(U.radiusLg) }
    Canvas(modifier.clip(shape)) {
        Painter(this, size.minDimension / 120f, testId, measurer).draw(on.value)
    }
}
