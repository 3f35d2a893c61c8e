/*
 * Shows the Progress tab, which switches between the progress overview and a per-test history
 * screen depending on whether `model.progressDetail` is set. `openHistory` sets that field, and
 * the history screen's back handler clears it, so this one model field decides which screen is
 * shown. The history screen picks a test from those with history and loads that test's session
 * series and comparison from the model. It then renders a chart, a newest-first session table and
 * a comparison card. The chart scales values onto an axis whose ticks come from `axisTicks` and
 * are labelled by `axisLabel`.
 */
package to.raldeto.lattice.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp

import java.util.Locale

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.round
import kotlin.math.sqrt

import to.raldeto.lattice.app.AppModel
import to.raldeto.lattice.app.TestCatalog
import to.raldeto.lattice.app.TestInfo
import to.raldeto.lattice.app.WeekSummary
import to.raldeto.lattice.app.history
import to.raldeto.lattice.app.measuresWithHistory
import to.raldeto.lattice.copy.Copy
import to.raldeto.lattice.copy.chartTitle
import to.raldeto.lattice.copy.compareDiff
import to.raldeto.lattice.copy.compareNotEnough
import to.raldeto.lattice.copy.compareSide
import to.raldeto.lattice.copy.historyEmpty
import to.raldeto.lattice.copy.validOf
import to.raldeto.lattice.design.U
import to.raldeto.lattice.design.UCaption
import to.raldeto.lattice.design.UCard
import to.raldeto.lattice.design.UHeader
import to.raldeto.lattice.design.UModeChip
import to.raldeto.lattice.design.UNote
import to.raldeto.lattice.design.URows
import to.raldeto.lattice.design.UTag
import to.raldeto.lattice.design.Eyebrow
import to.raldeto.lattice.design.screenPadding
import to.raldeto.lattice.engine.Comparison
import to.raldeto.lattice.engine.ComparisonSide
import to.raldeto.lattice.engine.ModeId
import to.raldeto.lattice.engine.SessionPoint
import to.raldeto.lattice.engine.TLabel

/**
 * Recomposes whenever `progressDetail` changes: a non-null mode shows that test's history, and
 * null shows the overview.
 */
@Composable
fun ProgressTab(model: AppModel) {
    val detail = model.progressDetail
    if (detail != null) HistoryScreen(model, detail) else ProgressScreen(model)
}

/**
 * Opening history only sets `progressDetail`, and `ProgressTab` swaps screens on its next
 * recomposition.
 */
internal fun AppModel.openHistory(testId: String) {
    progressDetail = ModeId.fromRawValue(testId)
}

@Composable
fun HistoryScreen(model: AppModel, mode: ModeId) {
    // System back clears the detail, which returns `ProgressTab` to `ProgressScreen` rather than
    // leaving the tab.
    BackHandler { model.progressDetail = null }

    // The selection is keyed on `mode`, so opening a different test resets it. Chip taps change
    // only this local state, never `model.progressDetail`.
    var start by remember(mode) { mutableStateOf(mode) }

    // The list of tests with history is recomputed only when rounds or the active profile change.
    val tests = remember(model.rounds, model.profile?.id) { model.measuresWithHistory() }
    // If the chosen test has no history, the first test that does is shown instead. If no test has
    // history, `start` is kept so the header and the empty message still appear.
    val testId = if (start in tests) start else tests.firstOrNull() ?: start

    // When the catalog has no entry for the id, the screen draws nothing at all.
    val info = TestCatalog.byId(testId.rawValue) ?: return
    // The keys cover every model field the history depends on, so any change to sessions, rounds,
    // trials or settings rebuilds the series and comparison.
    val measure = remember(
        model.profile?.id, model.sessions, testId, model.rounds, model.trials,
        model.profile?.settings,
    ) { model.history(testId) }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(screenPadding),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        UHeader(info.measure, "History")

        // The selector appears only when there is more than one test to choose from.
        if (tests.size > 1) {
            Row(
                Modifier.horizontalScroll(rememberScrollState()).padding(1.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                for (t in tests) {
                    // A test missing from the catalog is labelled by its raw id. Tapping a chip
                    // sets `start`, which re-runs the fallback above.
                    UModeChip(TestCatalog.byId(t.rawValue)?.name ?: t.rawValue, t == testId, t) { start = t }
                }
            }
        }

        // With no sessions, only the empty message is shown; the chart, table and comparison
        // appear only when the series has entries.
        if (measure.series.isEmpty()) {
            UCard(padding = 14.dp) {
                Text(Copy.historyEmpty(info.name), style = U.sans(15, color = U.ink2))
            }
        } else {
            UCard(padding = 14.dp) {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Row(verticalAlignment = Alignment.Top) {
                        Eyebrow(
                            Copy.chartTitle(info.measure),
                            modifier = Modifier.weight(1f).alignByBaseline(),
                        )
                        // Both the title and the unit tag align on their text baseline, so they
                        // line up even though they have different heights.
                        Box(Modifier.alignByBaseline()) {
                            UTag(info.unit, false)
                        }
                    }
                    HistoryChart(measure.series, info.unit)
                }
            }

            SessionTable(measure.series, info)
            CompareCard(measure.comparison, testId, info)
        }
    }
}

/**
 * The OpenType "tnum" feature gives digits equal widths, so values in stacked rows line up column
 * by column.
 */
private val tabular = "tnum"

/**
 * Replaces all child semantics with one spoken description that combines the days played (active
 * days out of the days listed) and the counted rounds.
 */
internal fun Modifier.daysCardSpoken(days: WeekSummary): Modifier = this.clearAndSetSemantics {
    contentDescription =
        "Days played: ${Copy.daysPlayed(days.activeDays, days.played.size)}, " +
            Copy.countedRounds(days.countedRounds)
}

/**
 * A session with no label is shown as a dash.
 */
private fun TLabel?.labelText(): String = when (this) {
    null -> "—"
    TLabel.BASELINE -> "Baseline"
    TLabel.MID -> "Mid"
    TLabel.POST -> "Post"
    TLabel.FOLLOWUP -> "Follow-up"
}

/**
 * Known state tags map to readable text. Any other value, or null, gives null, which
 * `listOfNotNull` then drops from the session caption.
 */
private fun String?.tagText(): String? = when (this) {
    "no-change" -> "no change"
    "insufficient" -> "not enough to tell"
    "state-shift" -> "state shift"
    "candidate-change" -> "candidate change"
    else -> null
}

private fun Double.fmt(unit: String): String = AppModel.fmtValue(this, unit)

@Composable
private fun SessionTable(series: List<SessionPoint>, info: TestInfo) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Eyebrow("Sessions")
        // Rows run in the reverse of the chart's left-to-right order.
        URows(series.asReversed()) { p ->
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text(p.session.date, style = U.mono(13, FontWeight.Medium, U.ink))
                    // The caption joins the label, the valid-rounds text and the readable state
                    // tag with middle dots. A missing tag leaves just the first two parts.
                    UCaption(
                        listOfNotNull(
                            p.session.tLabel.labelText(),
                            Copy.validOf(p.validRounds, p.rounds),
                            p.session.stateTag.tagText(),
                        ).joinToString(" · "),
                        size = 11,
                    )
                }
                // Sessions without a display estimate show only the date and caption, with no
                // value column.
                p.display?.let { r ->
                    Column(
                        horizontalAlignment = Alignment.End,
                        verticalArrangement = Arrangement.spacedBy(3.dp),
                    ) {
                        Text(
                            "${r.median.fmt(info.unit)} ${info.unit}",
                            style = U.sans(16, FontWeight.Bold).copy(fontFeatureSettings = tabular),
                        )
                        // `ci80[0]` and `ci80[1]` are the lower and upper ends of the 80% range,
                        // each formatted in the test's unit, followed by the lock percentage.
                        UCaption(
                            "${Copy.range(r.ci80[0].fmt(info.unit), r.ci80[1].fmt(info.unit))} · " +
                                Copy.lockPct(r.lock),
                            size = 11,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun CompareCard(comparison: Comparison?, testId: ModeId, info: TestInfo) {
    UCard(padding = 14.dp) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Eyebrow("Compare sessions")
            // A null comparison means there is nothing to compare, so the card shows how to label
            // sessions instead.
            when (comparison) {
                null -> Text(
                    "Label sessions on Home (Baseline, Mid, Post, Follow-up) to compare two of them.",
                    style = U.sans(14, color = U.ink2),
                )
                else -> {
                    // Both sides are listed for every non-null comparison kind. The part that
                    // follows depends on which kind it is.
                    CompareSide("Earlier", comparison.earlier, info)
                    CompareSide("Later", comparison.later, info)
                    when (comparison) {
                        is Comparison.Ok -> {
                            // Only a successful comparison shows a divider, the signed median
                            // difference with its 80% range, and the caveats about what that range
                            // covers.
                            val diff = comparison.diff
                            Box(Modifier.fillMaxWidth().height(1.dp).background(U.line))
                            Text(
                                Copy.compareDiff(
                                    signed(diff.median, info.unit),
                                    info.unit,
                                    diff.ci80[0].fmt(info.unit),
                                    diff.ci80[1].fmt(info.unit),
                                ),
                                style = U.sans(16, FontWeight.SemiBold).copy(fontFeatureSettings = tabular),
                            )
                            UCaption(
                                "Each side uses only its own sessions\u2019 rounds. The range " +
                                    "reflects measurement noise within those sessions only.",
                            )
                            UCaption("Not enough reference data to judge the reliability of this change.")
                        }
                        is Comparison.NotEnough -> UCaption(Copy.compareNotEnough(2), color = U.ink2)
                        is Comparison.Mismatch -> UNote(mismatchLine(testId))
                    }
                }
            }
        }
    }
}

/**
 * Only strictly positive values get a plus sign. Zero has no sign, and a negative value gets no
 * prefix here, so its minus comes only from `fmtValue`'s output.
 */
private fun signed(v: Double, unit: String): String =
    "${if (v > 0.0) "+" else ""}${AppModel.fmtValue(v, unit)}"

@Composable
private fun CompareSide(name: String, side: ComparisonSide, info: TestInfo) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // The name takes the leftover width, which pushes the estimate and the rounds caption to
        // the right edge.
        Text(name + ": " + side.label.labelText(), style = U.sans(14, FontWeight.Medium), modifier = Modifier.weight(1f).alignByBaseline())
        // A side with no estimate shows only its name and rounds caption.
        side.estimate?.let {
            Text(
                "${it.median.fmt(info.unit)} ${info.unit}",
                style = U.sans(14, FontWeight.SemiBold).copy(fontFeatureSettings = tabular),
                modifier = Modifier.alignByBaseline(),
            )
        }
        UCaption(Copy.compareSide(side.rounds, side.sessions), size = 11, modifier = Modifier.alignByBaseline())
    }
}

/**
 * `MERGE` and `TRACE` share one message. Any mode not listed falls back to the same audio-path
 * text as `GAP`.
 */
private fun mismatchLine(mode: ModeId): String = when (mode) {
    ModeId.GAP -> "Different audio path from the baseline session — not compared."
    ModeId.FLICKER -> "Different display rate from the baseline session — not compared."
    ModeId.MERGE, ModeId.TRACE -> "Different screen type or display rate from the baseline session — not compared."
    ModeId.SYNC -> "Different device or input method from the baseline session — not compared."
    else -> "Different audio path from the baseline session — not compared."
}

/** Pooled estimate per session with its 80% band, grid lines at the sessions
 *  and value ticks, and axis labels. */
@Composable
fun HistoryChart(points: List<SessionPoint>, unit: String) {
    // Only the chart scales "pp" values by 100, so 0.25 is plotted at 25. The table and comparison
    // pass raw values to `fmtValue`.
    val scale = if (unit == "pp") 100.0 else 1.0
    // Sessions without an estimate are dropped but keep their series index as `id`. This leaves an
    // empty slot on the x axis where they would sit. The label is the last five characters of the
    // date.
    val pts = remember(points, unit) {
        points.mapIndexedNotNull { i, p ->
            p.display?.let { r ->
                ChartPoint(i, p.session.date.takeLast(5), r.median * scale, r.ci80[0] * scale, r.ci80[1] * scale)
            }
        }
    }
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // Converting 10dp to sp keeps axis text at 10dp regardless of the user's font scale, so labels
    // keep fitting the fixed-height chart.
    val axisStyle = remember(density) {
        TextStyle(color = U.ink3, fontSize = with(density) { 10.dp.toSp() }, fontFamily = FontFamily.Monospace)
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        UCaption("Pooled estimate at the end of each session. The band is the credible range.", size = 11)
        Canvas(Modifier.fillMaxWidth().height(180.dp)) {
            // If no session has an estimate, the canvas stays blank.
            if (pts.isEmpty()) return@Canvas
            val dataMin = pts.minOf { it.lo }
            val dataMax = pts.maxOf { it.hi }
            // The axis covers the lowest lower bound and the highest upper bound, so the whole
            // band fits.
            val ticks = axisTicks(dataMin, dataMax)
            // Ticks can sit outside the data range; y() maps them with the
            // same linear value->px map.
            val first = ticks.first()
            val last = ticks.last()
            // The largest index decides horizontal spacing, and indices from dropped sessions
            // still count.
            val lastId = pts.last().id

            val axisLabels = ticks.map { measurer.measure(it.axisLabel(), axisStyle) }
            val axisW = axisLabels.maxOf { it.size.width }.toFloat()
            val labelH = axisLabels.maxOf { it.size.height }.toFloat()
            // Half a label height of top margin keeps the highest tick label, which is centred on
            // its line, inside the canvas.
            val top = labelH / 2f
            val right = size.width - axisW - 4.dp.toPx() // room for y labels
            val bottom = size.height - labelH - 4.dp.toPx() // room for x labels

            // A lone point at index 0 is centred. Otherwise index 0 maps to the left edge and
            // `lastId` to `right`; for example, with `lastId` 4, index 2 lands at right/2.
            fun x(i: Int) = if (lastId == 0) right / 2f else right * i / lastId
            // The first tick maps to `bottom` and the last to `top`. With ticks 0..40, the value
            // 10 sits a quarter of the way up. `axisTicks` always returns at least two distinct
            // ticks, so the divisor is never zero.
            fun y(v: Double) = bottom - (bottom - top) * ((v - first) / (last - first)).toFloat()
            val stroke = 1.dp.toPx()

            // Horizontal grid + y labels.
            for ((i, t) in ticks.withIndex()) {
                val yy = y(t)
                drawLine(U.line, Offset(0f, yy), Offset(right, yy), strokeWidth = stroke)
                // Each label sits 4dp right of the plot and is vertically centred on its grid
                // line.
                drawText(axisLabels[i], topLeft = Offset(right + 4.dp.toPx(), yy - axisLabels[i].size.height / 2f))
            }
            // Vertical grid at each session with its date label below,
            // skipping labels that would overlap the last one drawn.
            var lastLabelEnd = -Float.MAX_VALUE
            for (pt in pts) {
                drawLine(U.line, Offset(x(pt.id), top), Offset(x(pt.id), bottom), strokeWidth = stroke)
                val lbl = measurer.measure(pt.label, axisStyle)
                val lx = (x(pt.id) - lbl.size.width / 2f)
                    .coerceIn(0f, maxOf(0f, size.width - lbl.size.width))
                // A label that would start within 4dp of the previous label's end is skipped. Its
                // grid line is still drawn.
                if (lx < lastLabelEnd + 4.dp.toPx()) continue
                drawText(lbl, topLeft = Offset(lx, bottom + 4.dp.toPx()))
                lastLabelEnd = lx + lbl.size.width
            }

            // Band, line, points.
            if (pts.size > 1) {
                // The polygon runs along the upper bounds left to right, then back along the lower
                // bounds right to left, and closes into the shaded 80% band.
                val band = Path().apply {
                    moveTo(x(pts[0].id), y(pts[0].hi))
                    for (p in pts.drop(1)) lineTo(x(p.id), y(p.hi))
                    for (p in pts.reversed()) lineTo(x(p.id), y(p.lo))
                    close()
                }
                drawPath(band, U.ink.copy(alpha = 0.12f))
                val line = Path()
                for ((i, p) in pts.withIndex()) {
                    if (i == 0) line.moveTo(x(p.id), y(p.median)) else line.lineTo(x(p.id), y(p.median))
                }
                drawPath(line, U.ink, style = Stroke(width = 1.5.dp.toPx()))
            }
            // The dot radius is given in dp and converted to pixels. Every point gets a dot,
            // including a lone one.
            val dot = sqrt(8.276057040778557).toFloat().dp.toPx()
            for (pt in pts) drawCircle(U.ink, dot, Offset(x(pt.id), y(pt.median)))
        }
    }
}

/** Evenly spaced ticks across [lo, hi], zero included, on a 1/2/5 step. */
private fun axisTicks(lo: Double, hi: Double): List<Double> {
    // Widening the range to include zero keeps zero on the axis even when all values are positive
    // or all are negative.
    val min = minOf(lo, 0.0)
    var max = maxOf(hi, 0.0)
    // A flat range at zero gets a span of 1, so later steps never divide by or take the log of
    // zero.
    if (max - min <= 0.0) max = min + 1.0
    // Aims for about five intervals. For example, lo 0 and hi 37 give raw 7.4 and mag 1; 1, 2 and
    // 5 are all below 7.4, so the step is 10.
    val raw = (max - min) / 5
    val mag = 10.0.pow(floor(log10(raw)))
    val step = (listOf(1.0, 2.0, 5.0).firstOrNull { it * mag >= raw } ?: 10.0) * mag
    // Continuing that example, minI is 0 and maxI is ceil(3.7) = 4, giving ticks 0, 10, 20, 30,
    // 40. The outer ticks can lie beyond the data.
    val minI = floor(min / step).toInt()
    // Forcing at least minI + 1 guarantees two ticks and a non-zero span for `y()`.
    val maxI = maxOf(ceil(max / step).toInt(), minI + 1)
    return (minI..maxI).map { it * step }
}

/**
 * Whole values print without decimals, so 20.0 becomes "20". Others print with one decimal using a
 * US locale, which keeps a dot as the separator, so 2.5 stays "2.5".
 */
private fun Double.axisLabel(): String =
    if (this == round(this)) round(this).toLong().toString() else "%.1f".format(Locale.US, this)
