/*
 * Builds the home tab as one scrolling column of sections, all read from AppModel: an intro card
 * until a round has counted, the next test, the starred tests, the week's bars, then chips for
 * today's session label and notes. Every row and chip writes back through model calls (open,
 * setLabel, setNotes), so the screen keeps no state of its own and redraws from the model. TestRow
 * resolves each id through TestCatalog. DayBars and ScreenColumn are internal, so other screens in
 * the module can reuse them.
 */
package to.raldeto.lattice.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import to.raldeto.lattice.app.AppModel
import to.raldeto.lattice.app.TestCatalog
import to.raldeto.lattice.app.WeekSummary
import to.raldeto.lattice.app.tileName
import to.raldeto.lattice.copy.Copy
import to.raldeto.lattice.copy.L
import to.raldeto.lattice.design.Eyebrow
import to.raldeto.lattice.design.U
import to.raldeto.lattice.design.UCaption
import to.raldeto.lattice.design.UCard
import to.raldeto.lattice.design.UChip
import to.raldeto.lattice.design.UHeader
import to.raldeto.lattice.design.UModeTile
import to.raldeto.lattice.design.URows
import to.raldeto.lattice.design.screenPadding
import to.raldeto.lattice.engine.TLabel

/**
 * Null stands for no label, so the 'none' chip is a choice in its own right rather than a missing
 * value.
 */
private fun TLabel?.chipText(): String = when (this) {
    null -> L.Home.TLabels.none
    TLabel.BASELINE -> L.Home.TLabels.baseline
    TLabel.MID -> L.Home.TLabels.mid
    TLabel.POST -> L.Home.TLabels.post
    TLabel.FOLLOWUP -> L.Home.TLabels.followup
}

/** Home: the test up next, the starred tests, this week, and today's session. */
@Composable
fun TodayScreen(model: AppModel) {
    // Keyed on Unit, so ensureSessionStarted runs once each time the screen enters composition,
    // not on every recomposition. Until a session exists, session is null: the header count falls
    // back to 0 and the note chips are left out.
    LaunchedEffect(Unit) { ensureSessionStarted(model) }
    val next = model.nextTest
    val session = model.session
    val week = model.week

    ScreenColumn {
        // The header gets the label's chip text, or null without a session, and the number of
        // rounds in the session.
        UHeader(L.Today.title, Copy.briefTitle(session?.tLabel?.chipText(), session?.roundIds?.size ?: 0))

        // The purpose card shows only until the model reports a counted round.
        if (!model.hasCountedRound) {
            Eyebrow(L.Purpose.startHere)
            UCard(padding = 14.dp) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(L.Purpose.title, style = U.sans(16, FontWeight.SemiBold))
                    Text(L.Purpose.homeLine, style = U.sans(15, color = U.ink2))
                    for (point in L.Purpose.points) UCaption(point, size = 14, color = U.ink2)
                }
            }
        }

        Eyebrow(L.Today.upNext)
        UCard(padding = 14.dp) {
            Column {
                TestRow(model, next.id)
            }
        }

        Eyebrow(L.Folders.favorites)
        val favorites = model.favorites
        // With no favourites, the starredEmptyText content fills the column instead of an empty
        // list of rows.
        if (favorites.isEmpty()) {
            Column(content = starredEmptyText)
        } else {
            URows(favorites) { id -> TestRow(model, id) }
        }

        Eyebrow(L.Today.week)
        UCard(padding = 14.dp) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                DayBars(week)
                // Days played are given out of played.size, so the caption follows however many
                // days WeekSummary carries, e.g. activeDays 3 and seven entries.
                UCaption(Copy.daysPlayed(week.activeDays, week.played.size) + " · " + Copy.countedRounds(week.countedRounds), size = 11)
            }
        }

        Eyebrow(L.Home.tLabel)
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Null comes first, so the 'none' chip leads, then every TLabel in declaration order.
            // A chip is selected when it equals the session's label, so without a session the
            // 'none' chip shows as selected.
            for (l in listOf(null) + TLabel.entries) {
                UChip(l.chipText(), session?.tLabel == l) { model.setLabel(l) }
            }
        }

        Eyebrow(L.Home.notes)
        val notes = session?.notes
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            if (notes != null) {
                // Each chip flips one flag on a copy of the notes and hands the whole object to
                // setNotes, so the other two flags are kept as they were.
                UChip(L.Home.noteCaffeine, notes.caffeine) { model.setNotes(notes.copy(caffeine = !notes.caffeine)) }
                UChip(L.Home.noteSleep, notes.poorSleep) { model.setNotes(notes.copy(poorSleep = !notes.poorSleep)) }
                UChip(L.Home.noteExercise, notes.exercised) { model.setNotes(notes.copy(exercised = !notes.exercised)) }
            }
        }
    }
}

/** One test: its tile, name and status line; a tap opens its intro. */
@Composable
private fun TestRow(model: AppModel, testId: String) {
    // An id that TestCatalog does not know draws nothing rather than failing.
    val info = TestCatalog.byId(testId) ?: return
    // The clickable comes before the padding, so the whole padded row takes the tap, not only its
    // content.
    Row(
        Modifier.fillMaxWidth().clickable { model.open(testId) }.padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        UModeTile(testId, size = 40.dp)
        // weight(1f) gives the text column all the width left after the 40 dp tile and the 12 dp
        // gap.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(info.tileName, style = U.sans(16, FontWeight.SemiBold))
            UCaption(model.statusLine(testId), size = 11)
        }
    }
}

/** One bar a day, played days in the accent colour, each day's label (if any) under its bar. */
@Composable
internal fun DayBars(week: WeekSummary, gap: Dp = 6.dp) {
    Row(horizontalArrangement = Arrangement.spacedBy(gap)) {
        // One bar for each entry in played. Labels are read by index with getOrNull, so a shorter
        // labels list leaves later bars unlabelled instead of throwing.
        for ((i, played) in week.played.withIndex()) {
            Column(
                Modifier.weight(1f),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(6.dp)
                        .clip(RoundedCornerShape(U.radiusSm))
                        .background(if (played) U.accent else U.line2),
                )
                week.labels.getOrNull(i)?.let { Text(it, style = U.mono(10)) }
            }
        }
    }
}

/** A tab's scrolling body, as every screen here lays it out. */
@Composable
internal fun ScreenColumn(content: @Composable ColumnScope.() -> Unit) {
    // verticalScroll comes before padding, so the padding scrolls with the content instead of
    // staying fixed around it.
    Column(
        verticalArrangement = Arrangement.spacedBy(16.dp),
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(screenPadding),
        content = content,
    )
}
