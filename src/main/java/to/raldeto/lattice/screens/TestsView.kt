/*
 * Renders the tests screen: a header counting the available tests, and chips that switch
 * model.folders.view between folder sections and one flat grid. In the flat grid, starred tests
 * come first. A session is requested when the screen first composes.
 */
package to.raldeto.lattice.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import to.raldeto.lattice.app.AppModel
import to.raldeto.lattice.app.availableTestIds
import to.raldeto.lattice.copy.Copy
import to.raldeto.lattice.design.U
import to.raldeto.lattice.design.UChip
import to.raldeto.lattice.design.UHeader
import to.raldeto.lattice.design.screenPadding

@Composable
fun TestsView(model: AppModel) {
    // Keyed on Unit, so this runs once when the screen enters composition and not on each
    // recomposition.
    LaunchedEffect(Unit) { model.ensureSession() }
    val tests = model.availableTestIds
    val view = model.folders.view

    Column(
        verticalArrangement = Arrangement.spacedBy(16.dp),
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(screenPadding),
    ) {
        UHeader(Copy.testsCount(tests.size), "Tests")
        Text(
            "Every test, in folders or one by one. Star the ones you come back to.",
            style = U.sans(15, color = U.ink2),
        )

        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            UChip("Folders", active = view == "folders") { model.folders.show("folders") }
            UChip("All tests", active = view == "all") { model.folders.show("all") }
        }

        // Any view value other than "all", including one these chips never set, shows the folder
        // sections.
        if (view == "all") {
            // Starred tests first, in favorites order, then the rest.
            val favoriteIds = model.folders.organization.favorites.filter { it in tests }
            // Favorites that are not available tests were dropped above, and starred ids are
            // excluded here, so each test appears once; tests [a, b, c] with favorites [c, x] give
            // the grid [c, a, b].
            val otherIds = tests.filter { it !in favoriteIds }
            TestTileGrid(model, ids = favoriteIds + otherIds, "", 16.dp)
        } else {
            TestsSection(model)
        }
    }
}
