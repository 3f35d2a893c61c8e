package to.raldeto.lattice.design

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import to.raldeto.lattice.copy.L

/** The app's background: [U.bg] with faint grid lines every 24 dp. */
fun Modifier.gridBackground(): Modifier = this.background(U.bg).drawBehind {
    val step = 24.dp.toPx()
    val c = U.line.copy(alpha = 0.35f)
    var x = 0f
    while (x < size.width) { drawLine(c, Offset(x, 0f), Offset(x, size.height), 1f); x += step }
    var y = 0f
    while (y < size.height) { drawLine(c, Offset(0f, y), Offset(size.width, y), 1f); y += step }
}

/** Top bar: back arrow when [onBack] is set, the app's name, and the status text when given. */
@Composable
fun LatticeAppBar(healthText: String?, healthOk: Boolean, onBack: (() -> Unit)?) {
    Row(
        Modifier.fillMaxWidth().height(52.dp).padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (onBack != null) {
            Box(
                Modifier.size(40.dp).clickable(role = Role.Button, onClick = onBack)
                    .semantics { contentDescription = L.Common.back },
                contentAlignment = Alignment.Center,
            ) {
                Canvas(Modifier.size(18.dp)) {
                    val w = 2.dp.toPx()
                    val y = size.height / 2
                    drawLine(U.ink, Offset(0f, y), Offset(size.width, y), w)
                    drawLine(U.ink, Offset(0f, y), Offset(size.width * 0.45f, 0f), w)
                    drawLine(U.ink, Offset(0f, y), Offset(size.width * 0.45f, size.height), w)
                }
            }
        }
        Text(L.Welcome.title, style = U.sans(17, FontWeight.SemiBold), modifier = Modifier.weight(1f))
        if (healthText != null) {
            val tone = if (healthOk) U.ok else U.warn
            Box(Modifier.size(6.dp).background(tone, CircleShape))
            Text(healthText, style = U.mono(11, FontWeight.Medium, tone, 0.8.sp))
        }
    }
}

/** Bottom tab bar; each tab shows its icon and label, the selected one in the accent. */
@Composable
fun LatticeTabBar(tabs: List<TabSpec>, selected: String, onSelect: (String) -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(U.bg2).border(1.dp, U.line)
            .semantics { contentDescription = L.Shell.nav }
            .padding(vertical = 6.dp),
    ) {
        for (tab in tabs) {
            val on = tab.id == selected
            val tone = if (on) U.accent else U.ink3
            Column(
                Modifier.weight(1f).selectable(selected = on, role = Role.Tab) { onSelect(tab.id) }
                    .padding(vertical = 6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Canvas(Modifier.size(20.dp)) { tabIcon(tab.icon, tone) }
                Text(tab.label, style = U.mono(10, FontWeight.Medium, tone, 0.5.sp))
            }
        }
    }
}

// Outline icons on a 20 px box: home, tests, progress, settings.
private fun DrawScope.tabIcon(icon: String, c: Color) {
    val s = size.width / 20f
    val st = Stroke(1.5f * s)
    fun p(x: Float, y: Float) = Offset(x * s, y * s)
    when (icon) {
        "home" -> {
            drawLine(c, p(3f, 9f), p(10f, 3f), st.width); drawLine(c, p(10f, 3f), p(17f, 9f), st.width)
            drawRect(c, p(5f, 9f), Size(10f * s, 8f * s), style = st)
        }
        "tests" -> for (x in listOf(3f, 11f)) for (y in listOf(3f, 11f)) drawRect(c, p(x, y), Size(6f * s, 6f * s), style = st)
        "progress" -> listOf(3f to 11f, 9f to 7f, 15f to 3f).forEach { (x, y) -> drawRect(c, p(x, y), Size(3f * s, (17f - y) * s), style = st) }
        else -> { drawCircle(c, 6f * s, p(10f, 10f), style = st); drawCircle(c, 2f * s, p(10f, 10f), style = st) }
    }
}
