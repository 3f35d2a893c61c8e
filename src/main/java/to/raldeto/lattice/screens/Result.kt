/*
 * Shows one finished round from the card that AppModel.resultCard builds, then offers the next
 * step. ResultScreen caches the card per round and draws each optional part only when the card
 * carries it. It picks one of three sets of replay buttons from the card's flags, and every replay
 * goes out through onStart as a TrialRequest. LockBar draws the lock value as a filled track with
 * a fixed tick at 80%.
 */
package to.raldeto.lattice.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import to.raldeto.lattice.app.AppModel
import to.raldeto.lattice.app.Tab
import to.raldeto.lattice.app.TrialRequest
import to.raldeto.lattice.copy.Copy
import to.raldeto.lattice.copy.L
import to.raldeto.lattice.design.Eyebrow
import to.raldeto.lattice.design.U
import to.raldeto.lattice.design.UButton
import to.raldeto.lattice.design.UCaption
import to.raldeto.lattice.design.UCard
import to.raldeto.lattice.design.UHeader
import to.raldeto.lattice.design.UModeTile
import to.raldeto.lattice.design.UNote
import to.raldeto.lattice.design.UTag
import to.raldeto.lattice.engine.Count

/** A finished round: its card from [AppModel.resultCard] and what to do next. */
@Composable
fun ResultScreen(model: AppModel, roundId: String, onStart: (TrialRequest) -> Unit) {
    // The card is recomputed when the round id, the rounds or the profile change; if resultCard
    // returns null, the screen draws nothing.
    val card = remember(roundId, model.rounds, model.profile) { model.resultCard(roundId) } ?: return

    ScreenColumn {
        val testId = card.testId
        UHeader(card.measure, card.heading)

        UCard(padding = 14.dp) {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    UModeTile(testId)
                    if (card.control) UTag(L.Folders.Tags.control, false)
                }
                // standout is a pair: its first part becomes the eyebrow and its second part the
                // accent line under it.
                card.standout?.let { (eyebrow, line) ->
                    Eyebrow(eyebrow)
                    Text(line, style = U.sans(16, FontWeight.SemiBold, U.accent))
                }
                card.headline?.let { Text(it, style = U.sans(16, FontWeight.SemiBold)) }
                card.value?.let { v ->
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Both texts align by baseline, so the size-44 number and the small unit
                        // sit on one line.
                        Text(v, style = U.sans(44, FontWeight.Bold), modifier = Modifier.alignByBaseline())
                        Text(card.unit, style = U.mono(14, color = U.ink2), modifier = Modifier.alignByBaseline())
                    }
                }
                card.range?.let { UCaption(it, color = U.ink2) }
                card.valueCaption?.let { UCaption(it, color = U.ink2) }
                card.lock?.let { LockBar(it) }
                if (card.lockExplained) UCaption(L.Result.lockTitle)
                card.message?.let { Text(it, style = U.sans(15, color = U.ink2)) }
                if (card.facts.isNotEmpty()) {
                    // Facts sit in one horizontally scrolling row, so any number of tags stays on
                    // a single line.
                    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        for (f in card.facts) UTag(f, false)
                    }
                }
            }
        }
        for (n in card.notes) UNote(n)
        for (c in card.captions) UCaption(c)
        model.introMessage?.let { UNote(it) }

        // What comes next: the tap check and Count's beginner rounds have their own choices.
        when {
            // tapActions is tested first, so a card with both flags gets only the run-again
            // button.
            card.tapActions -> {
                UButton(L.Modes.Srt.runAgain, Modifier.fillMaxWidth()) { onStart(TrialRequest(testId, false)) }
            }
            card.beginnerActions -> {
                UButton(L.Modes.Enum.beginnerAgain, Modifier.fillMaxWidth()) {
                    // The repeat passes Count.Beginner.variant as a third argument; the second
                    // button sends the same request without it.
                    onStart(TrialRequest(testId, false, Count.Beginner.variant))
                }
                UButton(L.Modes.Enum.tryStandard, Modifier.fillMaxWidth(), primary = false) {
                    onStart(TrialRequest(testId, false))
                }
            }
            else -> {
                // playRequest decides the replay. Its practice flag, then the card's counted flag,
                // choose the label, and that same request is what onStart receives.
                val again = model.playRequest(testId)
                UButton(
                    when {
                        again.practice -> L.Round.practice
                        card.counted -> L.Result.refine
                        else -> L.Result.tryAgain
                    },
                    Modifier.fillMaxWidth(),
                ) { onStart(again) }
                PracticeButton(again, onStart)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both buttons set model.tab before calling goHome and differ only in which tab they
            // set.
            UButton(L.Result.switchMode, primary = false) { model.tab = Tab.Tests; model.goHome() }
            UButton(L.Result.home, primary = false) { model.tab = Tab.Home; model.goHome() }
        }
    }
}

/** Signal Lock as a bar with the 80% mark. */
@Composable
private fun LockBar(lock: Int) {
    // Merging descendants gives the whole bar one spoken description from Copy.lockAria instead of
    // reading its parts one by one.
    Column(
        Modifier.semantics(mergeDescendants = true) { contentDescription = Copy.lockAria(lock) },
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Eyebrow(L.Result.signalLock, modifier = Modifier.weight(1f))
            Text(Copy.lockPct(lock), style = U.mono(12, FontWeight.Medium, U.ink))
        }
        Box(Modifier.fillMaxWidth().height(4.dp).background(U.line)) {
            // The fill width is the lock clamped to 0..100 and taken as a fraction: 65 fills 0.65
            // of the track, 130 fills all of it and -5 fills none.
            Box(Modifier.fillMaxWidth(lock.coerceIn(0, 100) / 100f).fillMaxHeight().background(U.accent))
            // This box is 80% wide and puts a 1.dp line at its right end, so the tick always marks
            // 80% of the track whatever the lock value.
            Box(Modifier.fillMaxWidth(0.8f).fillMaxHeight(), contentAlignment = Alignment.CenterEnd) {
                Box(Modifier.width(1.dp).fillMaxHeight().background(U.ink))
            }
        }
    }
}
