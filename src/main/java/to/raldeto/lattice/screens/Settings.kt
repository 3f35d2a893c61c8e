/*
 * Runs the Settings tab as three pages held in local state: the main list, About and Methods.
 * SettingsScreen switches between them and sends system back to the main list. SettingsMain gets a
 * callback to change page, starts setup again through the model's route, and guards profile reset
 * behind two confirmations counted in its own state. About lists the model's privacy points and
 * the version, and Methods renders each numbered section by index.
 */
package to.raldeto.lattice.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import to.raldeto.lattice.app.AppModel
import to.raldeto.lattice.app.Route
import to.raldeto.lattice.app.Tab
import to.raldeto.lattice.copy.Copy
import to.raldeto.lattice.copy.L
import to.raldeto.lattice.design.Eyebrow
import to.raldeto.lattice.design.U
import to.raldeto.lattice.design.UButton
import to.raldeto.lattice.design.UCard
import to.raldeto.lattice.design.UHeader
import to.raldeto.lattice.design.URows
import to.raldeto.lattice.platform.AppChannel

private enum class SettingsPage { Main, About, Methods }

/** Settings: device setup, reset, and the About and Methods pages. */
@Composable
fun SettingsScreen(model: AppModel) {
    // Held with remember rather than saved state, so each time SettingsScreen enters composition
    // it opens on Main.
    var page by remember { mutableStateOf(SettingsPage.Main) }
    // Back from About or Methods returns to the settings list.
    BackHandler(enabled = page != SettingsPage.Main) { page = SettingsPage.Main }

    ScreenColumn {
        when (page) {
            SettingsPage.Main -> SettingsMain(model) { page = it }
            SettingsPage.About -> {
                UButton(L.Common.back, primary = false) { page = SettingsPage.Main }
                UHeader(L.Info.about, L.Info.title)
                Eyebrow(L.Info.privacy)
                URows(model.privacyPoints) { p -> paddedParagraph(p) }
                paddedCaption(Copy.version(AppChannel.appVersion))
            }
            SettingsPage.Methods -> {
                UButton(L.Common.back, primary = false) { page = SettingsPage.Main }
                UHeader(L.Methods.title, L.Info.title)
                methodsLeadParagraph(L.Methods.intro)
                // The rows are indices rather than sections, because methodSectionRow looks each
                // section up by number and shows it as 01, 02 and so on.
                URows(L.Methods.sections.indices.toList()) { i -> methodSectionRow(i) }
                methodsTailParagraph(L.Methods.closing)
            }
        }
    }
}

/**
 * Shows the settings list and the reset flow; onPage changes the page state held by
 * SettingsScreen.
 */
@Composable
private fun SettingsMain(model: AppModel, onPage: (SettingsPage) -> Unit) {
    // 0: no question open; 1 and 2: the first and second reset confirmation.
    var resetStep by remember { mutableIntStateOf(0) }

    UHeader(L.Settings.title, Copy.version(AppChannel.appVersion))

    // Each row is a label paired with its action, and the whole padded row is the tap target
    // because clickable comes before padding.
    URows(
        listOf(
            L.Settings.rerunSetup to {
                // Setup returns Home when it finishes, so the Home tab is the one waiting.
                model.tab = Tab.Home
                model.route = Route.Setup
            },
            L.Info.about to { onPage(SettingsPage.About) },
            L.Methods.link to { onPage(SettingsPage.Methods) },
        ),
    ) { (text, action) ->
        Text(
            text,
            style = U.sans(16, FontWeight.Medium),
            modifier = Modifier.fillMaxWidth().clickable(onClick = action).padding(horizontal = 14.dp, vertical = 14.dp),
        )
    }

    // Reset takes three taps: this button, then the card's Reset at step 1, then again at step 2.
    // Cancel at either step returns to 0.
    if (resetStep == 0) {
        UButton(L.Settings.reset, Modifier.fillMaxWidth(), primary = false) { resetStep = 1 }
    } else {
        UCard(padding = 14.dp) {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(
                    if (resetStep == 1) L.Settings.resetConfirm1 else L.Settings.resetConfirm2,
                    style = U.sans(16, FontWeight.SemiBold),
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    UButton(L.Settings.reset) {
                        if (resetStep == 1) {
                            resetStep = 2
                        } else {
                            // Only the second confirmation reaches resetProfile; the step returns
                            // to 0 and the tab switches to Home.
                            resetStep = 0
                            model.resetProfile()
                            model.tab = Tab.Home
                        }
                    }
                    UButton(L.Common.cancel, primary = false) { resetStep = 0 }
                }
            }
        }
    }
}
