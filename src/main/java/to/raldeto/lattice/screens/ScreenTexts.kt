/*
 * Holds reusable composable lambdas for the screens' fixed texts: padded paragraphs and captions,
 * empty-state texts, and the numbered rows of the Methods page. The paragraph values take a string
 * and share 14.dp padding with sans 15 ink2 text. The two empty-state values have a ColumnScope
 * receiver and no padding of their own, so the card around them supplies it. methodSectionRow
 * reads its title and text from L.Methods.sections by index.
 */
package to.raldeto.lattice.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import to.raldeto.lattice.copy.L
import to.raldeto.lattice.design.U
import to.raldeto.lattice.design.UCaption

/**
 * Used for each privacy point on the About page, with 14.dp on all sides.
 */
internal val paddedParagraph: @Composable ((p: String) -> Unit) = { p: String ->
    Text(
        text = p,
        modifier = Modifier.padding(14.dp),
        style = U.sans(
            size = 15,
            color = U.ink2,
        ),
    )
}

/**
 * The ColumnScope receiver means this must be placed inside a Column.
 */
internal val starredEmptyText: @Composable (ColumnScope.() -> Unit) = {
    Text(
        text = "Star a test in Tests and it stays here, one tap from a round.",
        style = U.sans(
            size = 14,
            color = U.ink2,
        ),
    )
}

/**
 * Its horizontal 14.dp matches the paragraph padding, so captions and paragraphs share one left
 * edge.
 */
internal val paddedCaption: @Composable ((text: String) -> Unit) = { text: String ->
    UCaption(
        text = text,
        color = U.ink2, modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
    )
}

/**
 * Carries no padding of its own; in Progress it is the content of a Column inside a UCard with
 * 14.dp padding.
 */
internal val roundsEmptyText: @Composable (ColumnScope.() -> Unit) = {
    Text(
        text = "No counted rounds in this period yet. Play a round and it shows up here.",
        style = U.sans(size = 15, color = U.ink2),
    )
}

// Numbered method section: two-digit index beside its title and text.
internal val methodSectionRow: @Composable ((i: Int) -> Unit) = { i: Int ->
    val s = L.Methods.sections[i]
    Row(
        modifier = Modifier.padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Displays i + 1 padded to two digits, so i = 0 shows "01" and i = 11 shows "12". From i =
        // 99 it shows three digits. The fixed 22.dp width keeps the titles lined up across rows.
        Text(
            text = "%02d".format(i + 1),
            style = U.mono(
                size = 12,
                weight = FontWeight.Medium,
                color = U.accent,
            ),
            modifier = Modifier.width(22.dp).padding(top = 3.dp),
        )
        // Entries are read from L.Methods.sections[i] by key. SettingsScreen passes only indices
        // of that list, so the lookup of s stays in range.
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // A section without a "title" or "text" entry renders empty text instead of failing.
            Text(text = s["title"] ?: "", style = U.sans(size = 17, weight = FontWeight.SemiBold))
            Text(text = s["text"] ?: "", style = U.sans(size = 15, color = U.ink2))
        }
    }
}

/**
 * Styled the same as paddedParagraph and methodsTailParagraph, so all these paragraphs read alike.
 */
internal val methodsLeadParagraph: @Composable ((p: String) -> Unit) = { p: String ->
    Text(
        text = p,
        modifier = Modifier.padding(14.dp),
        style = U.sans(
            size = 15,
            color = U.ink2,
        ),
    )
}

/**
 * Closes the Methods page after the numbered sections, with the same padding and style as the lead
 * paragraph.
 */
internal val methodsTailParagraph: @Composable ((p: String) -> Unit) = { p: String ->
    Text(
        text = p,
        modifier = Modifier.padding(14.dp),
        style = U.sans(
            size = 15,
            color = U.ink2,
        ),
    )
}
