/*
 * Shows the welcome picture, title and line in a scrolling column, and moves the route to Consent
 * when the start button is pressed. Its LaunchedEffect is keyed on Unit, so awaitMeasuredDisplay
 * starts once each time the screen enters composition and is cancelled when the screen leaves.
 */
package to.raldeto.lattice.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import to.raldeto.lattice.app.AppModel
import to.raldeto.lattice.app.Route
import to.raldeto.lattice.copy.L
import to.raldeto.lattice.design.TestPicture
import to.raldeto.lattice.design.U
import to.raldeto.lattice.design.UButton
import to.raldeto.lattice.design.registrationCorners
import to.raldeto.lattice.design.screenPadding

/** First screen of a new profile: what the app does, then on to Consent. */
@Composable
fun WelcomeScreen(model: AppModel) {
    // The display is measured while the user reads, so setup can show the rate at once.
    LaunchedEffect(Unit) { awaitMeasuredDisplay(model) }
    // This is the same scroll-then-pad column as ScreenColumn, with 20 dp gaps.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(screenPadding),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        // The picture keeps a 1.6:1 box across the full width, so its height follows the screen: a
        // 320 dp wide column gives a 200 dp tall picture.
        TestPicture("sifi", Modifier.fillMaxWidth().aspectRatio(1.6f).registrationCorners())
        Text(L.Welcome.title, style = U.sans(30, FontWeight.Bold))
        Text(L.Welcome.line, style = U.sans(16, color = U.ink2))
        // Assigning the route is this screen's only action; it stores nothing itself.
        UButton(L.Welcome.start, Modifier.fillMaxWidth()) { model.route = Route.Consent }
    }
}
