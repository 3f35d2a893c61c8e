package to.raldeto.lattice.design

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Padding of a tab's scrolling body; the bottom clears the tab bar drawn over it. */
val screenPadding: PaddingValues = PaddingValues(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 96.dp)

/** A screen's title with a small mono line under it. */
@Composable
fun UHeader(title: String, subtitle: String) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(title, style = U.sans(26, FontWeight.Bold))
        Text(subtitle.uppercase(), style = U.mono(11, FontWeight.Medium, tracking = 1.sp))
    }
}

/** A toggle chip; [active] draws it in the accent. */
@Composable
fun UChip(text: String, active: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(U.radiusMd)
    Box(
        Modifier.heightIn(min = 36.dp).clip(shape)
            .background(if (active) U.accent3 else U.bg3)
            .border(1.dp, if (active) U.accent else U.line2, shape)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text.uppercase(), style = U.mono(11, FontWeight.Bold, if (active) U.accent else U.ink2, 0.8.sp))
    }
}

/** A bordered panel; its content is laid out in a column inside [padding]. */
@Composable
fun UCard(padding: Dp = 14.dp, content: @Composable ColumnScope.() -> Unit) {
    val shape = RoundedCornerShape(U.radiusLg)
    Column(
        Modifier.fillMaxWidth().clip(shape).background(U.bg2).border(1.dp, U.line, shape).padding(padding),
        content = content,
    )
}

/** Small secondary text. */
@Composable
fun UCaption(text: String, size: Int = 12, color: Color = U.ink3, modifier: Modifier = Modifier) {
    Text(text, modifier = modifier, style = U.sans(size, color = color))
}

/** A section label: upper-case mono. */
@Composable
fun Eyebrow(text: String, modifier: Modifier = Modifier) {
    Text(text.uppercase(), modifier = modifier, style = U.mono(11, FontWeight.Medium, tracking = 1.sp))
}

/** A small boxed tag; [flag] marks it in the accent. */
@Composable
fun UTag(text: String, flag: Boolean) {
    val shape = RoundedCornerShape(U.radiusSm)
    val tone = if (flag) U.accent else U.ink3
    Text(
        text,
        modifier = Modifier.border(1.dp, if (flag) U.accent else U.line2, shape).padding(horizontal = 6.dp, vertical = 2.dp),
        style = U.mono(10, FontWeight.Medium, tone),
    )
}

/** A warning note with a bar on its left. */
@Composable
fun UNote(text: String) {
    Text(
        text,
        modifier = Modifier.fillMaxWidth().background(U.warn).padding(start = 2.dp).background(U.bg2)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        style = U.sans(14, color = U.warn),
    )
}

/** [items] as rows in one bordered panel, with a line between rows. */
@Composable
fun <T> URows(items: List<T>, row: @Composable (T) -> Unit) {
    val shape = RoundedCornerShape(U.radiusLg)
    Column(Modifier.fillMaxWidth().clip(shape).background(U.bg2).border(1.dp, U.line, shape)) {
        items.forEachIndexed { i, item ->
            if (i > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(U.line))
            row(item)
        }
    }
}

/** A text button: [primary] fills it with the accent, otherwise it is outlined. */
@Composable
fun UButton(text: String, modifier: Modifier = Modifier, primary: Boolean = true, enabled: Boolean = true, onClick: () -> Unit) {
    val shape = RoundedCornerShape(U.radiusMd)
    val tone = when {
        !enabled -> U.ink4
        primary -> U.bg
        else -> U.ink
    }
    Box(
        modifier.heightIn(min = 48.dp).clip(shape)
            .background(if (primary && enabled) U.accent else U.bg3)
            .border(1.dp, if (primary && enabled) U.accent else U.line2, shape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 18.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, style = U.sans(15, FontWeight.SemiBold, tone))
    }
}
