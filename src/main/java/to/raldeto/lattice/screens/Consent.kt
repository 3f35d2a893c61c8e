package to.raldeto.lattice.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import to.raldeto.lattice.app.AppModel
import to.raldeto.lattice.copy.L
import to.raldeto.lattice.design.Eyebrow
import to.raldeto.lattice.design.UButton
import to.raldeto.lattice.design.UHeader
import to.raldeto.lattice.design.URows
import to.raldeto.lattice.design.screenPadding

/** The consent paragraphs and privacy points; agreeing stores the profile and opens setup. */
@Composable
fun ConsentScreen(model: AppModel) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(screenPadding),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        UHeader(L.Consent.title, L.Welcome.title)
        URows(model.consentParagraphs, paddedParagraph)
        Eyebrow(L.Info.privacy)
        URows(model.privacyPoints, paddedCaption)
        UButton(L.Consent.accept, Modifier.fillMaxWidth()) { model.acceptConsent() }
    }
}
