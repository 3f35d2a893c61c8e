/*
 * Draws the Progress tab from one period summary that AppModel builds for the chosen span of 7 or
 * 30 days. ProgressScreen reads model.progressDays and asks model.period for that span. It then
 * lays out a days-played card and one row per measure. The span chips call model.showProgressDays.
 * Each MeasureLine opens its measure's history on tap and, given two or more estimates, draws a
 * TrendLine scaled to that row's own lowest and highest value.
 */
package to.raldeto.lattice.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import to.raldeto.lattice.app.AppModel
import to.raldeto.lattice.app.MeasureRow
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
import to.raldeto.lattice.design.UTag

/** The Progress tab's overview: days played and each measure over the last 7 or 30 days. */
@Composable
fun ProgressScreen(model: AppModel) {
    val days = model.progressDays
    val summary = model.period(days)
    val week = summary.days

    ScreenColumn {
        // Any span other than 7 takes the month eyebrow here and the 2.dp bars below, while the
        // month chip is active only at exactly 30.
        UHeader(L.Progress.title, if (days == 7) L.Progress.eyebrowWeek else L.Progress.eyebrowMonth)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            UChip(L.Progress.week, days == 7) { model.showProgressDays(7) }
            UChip(L.Progress.month, days == 30) { model.showProgressDays(30) }
        }

        UCard(padding = 14.dp) {
            Column(Modifier.daysCardSpoken(week), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Eyebrow(L.Progress.daysTitle)
                Text(Copy.daysPlayed(week.activeDays, week.played.size), style = U.sans(20, FontWeight.Bold))
                DayBars(week, if (days == 7) 6.dp else 2.dp)
                UCaption(Copy.countedRounds(week.countedRounds), size = 11)
            }
        }

        Eyebrow(L.Progress.measuresTitle)
        if (summary.measures.isEmpty()) {
            UCard(padding = 14.dp) {
                // roundsEmptyText has a ColumnScope receiver, so it is passed as the content of a
                // Column rather than called directly.
                Column(content = roundsEmptyText)
            }
        } else {
            URows(summary.measures) { row -> MeasureLine(model, row) }
            UCaption(L.Progress.rangeNote)
        }
    }
}

/** One measure: value, how it moved, rounds; a tap opens its history. */
@Composable
private fun MeasureLine(model: AppModel, row: MeasureRow) {
    // clickable comes before padding, so the padded area is part of the tap target.
    Row(
        Modifier.fillMaxWidth().clickable { model.openHistory(row.testId) }.padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        UModeTile(row.testId)
        // weight(1f) lets the text column take the width left over, which pushes the value column
        // to the right edge.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(row.measure, style = U.sans(15, FontWeight.SemiBold))
                if (row.control) UTag(L.Folders.Tags.control, false)
            }
            UCaption(row.line, size = 11)
            row.best?.let { UCaption(it, size = 11) }
        }
        Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(row.value ?: L.Progress.noNumber, style = U.sans(15, FontWeight.Bold))
            UCaption(Copy.roundsInPeriod(row.rounds), size = 11)
            // At least two points are needed: TrendLine divides by series.size - 1 and calls min
            // and max, which throw on an empty list.
            if (row.series.size >= 2) TrendLine(row.series)
        }
    }
}

/** The row's estimates in order as a small polyline, lowest at the bottom. */
@Composable
private fun TrendLine(series: List<Double>) {
    Canvas(Modifier.size(56.dp, 18.dp)) {
        val lo = series.min()
        // All-equal estimates give a span of 0, so 1.0 is used instead; every point then maps to
        // the bottom edge and the line lies flat.
        val span = (series.max() - lo).takeIf { it > 0 } ?: 1.0
        // x spreads the points evenly from the left edge to the right edge, and y puts the lowest
        // value at the bottom. For [2.0, 4.0, 3.0] the values are lo 2 and span 2, so the points
        // sit at heights h, 0 and h/2 and at x positions 0, half the width and the full width.
        val pts = series.mapIndexed { i, v ->
            Offset(size.width * i / (series.size - 1), size.height * (1 - ((v - lo) / span).toFloat()))
        }
        for ((a, b) in pts.zipWithNext()) drawLine(U.accent, a, b, strokeWidth = 1.5.dp.toPx())
    }
}
