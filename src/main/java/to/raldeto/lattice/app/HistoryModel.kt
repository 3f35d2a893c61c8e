/*
 * AppModel extensions that assemble chart data per measure: one lists modes with usable history,
 * the other filters sessions to the current profile and passes them, with the mode's rounds and
 * trials, to the engine for a series, labels and a comparison.
 */
package to.raldeto.lattice.app

import to.raldeto.lattice.engine.ModeId
import to.raldeto.lattice.engine.ProfileSettings

/** Measures that have at least one valid non-practice round. */
fun AppModel.measuresWithHistory(): List<ModeId> =
  ModeId.entries.filter { mode ->
    rounds(mode).any { !it.isPractice && it.valid }
  }

/** Build a measure's history: engine session-series + T labels + comparison. */
fun AppModel.history(mode: ModeId): MeasureHistory {
  val mode2 = to.raldeto.lattice.engine.engineMode(mode)
  // A mode with no engine mode gets an empty history.
  if (mode2 == null) return MeasureHistory(emptyList(), emptyList(), null)
  val allSessions = sessions.filter { it.profileId == profile?.id }
  val modeRounds = rounds(mode)
  val modeTrials = trials(mode)
  val series = to.raldeto.lattice.engine.sessionSeries(
    mode2, allSessions, modeRounds, modeTrials, profile?.settings ?: ProfileSettings.default)
  if (series.isEmpty()) return MeasureHistory(series, emptyList(), null)
  val labels = to.raldeto.lattice.engine.labelsWithData(mode2, allSessions, modeRounds)
  val comparison =
    if (labels.size >= 2) {
      to.raldeto.lattice.engine.compareLabels(
        mode2, allSessions, modeRounds, modeTrials, labels.first(), labels.last())
    } else null
  return MeasureHistory(series, labels, comparison)
}
