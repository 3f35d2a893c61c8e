package to.raldeto.lattice.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import to.raldeto.lattice.app.AppModel
import to.raldeto.lattice.copy.L
import to.raldeto.lattice.design.Eyebrow
import to.raldeto.lattice.design.UButton
import to.raldeto.lattice.design.UHeader
import to.raldeto.lattice.design.URows

/** The consent paragraphs and privacy points; agreeing stores the profile and opens setup. */
@Composable
fun ConsentScreen(model: AppModel) {
    ScreenColumn {
        UHeader(L.Consent.title, L.Welcome.title)
        URows(model.consentParagraphs, paddedParagraph)
        Eyebrow(L.Info.privacy)
        URows(model.privacyPoints, paddedCaption)
        UButton(L.Consent.accept, Modifier.fillMaxWidth()) { model.acceptConsent() }
    }
}
