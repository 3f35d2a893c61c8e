package to.raldeto.lattice.engine

import java.time.Instant
import kotlin.math.abs

/**
 * Session series: one point per session that has data, label-to-label comparisons and
 * the session tagging against a baseline session. Pure functions of already-loaded records.
 */

/** Fewest scoped rounds a comparison side needs before it gets an estimate. */
const val minRoundsPerSide = 2

/** Oldest-first, keeping the original order for equal start times. */
private fun <T : RoundRefStart> byStart(xs: List<T>): List<T> =
  stableSorted(xs) { a, b -> a.startedAt < b.startedAt }

/**
 * One point per session (oldest first) that has at least one valid non-practice round of [mode].
 * Each point pools every round of the mode started up to that session's last valid round.
 */
fun sessionSeries(
  mode: EngineMode,
  sessions: List<SessionRecord>,
  rounds: List<RoundRecord>,
  trials: List<TrialRecord>,
  settings: ProfileSettings,
  now: Instant = Instant.now(),
): List<SessionPoint> {
  val modeRounds = byStart(rounds.filter { it.mode == mode.id })
  val modeTrials = trials.filter { it.mode == mode.id }
  val out = mutableListOf<SessionPoint>()
  for (session in byStart(sessions)) {
    val counted = modeRounds.filter { it.sessionId == session.id && !it.isPractice }
    val valid = counted.filter { it.valid }
    // Rounds are sorted by start, so this is the session's latest valid round. Sessions without
    // one produce no point.
    val last = valid.lastOrNull() ?: continue
    // Pools every round of the mode started up to this point, from any session and with no
    // practice or validity filter. Each point is therefore cumulative.
    val upTo = modeRounds.filter { it.startedAt <= last.startedAt }
    out += SessionPoint(session, counted.size, valid.size, last.startedAt, mode.pool(upTo, modeTrials, settings, now))
  }
  return out
}

/** The valid, non-practice, non-burn-in rounds of [mode] that belong to one of [sessionIds]. */
fun scopedRounds(mode: EngineMode, rounds: List<RoundRecord>, sessionIds: Set<String>): List<RoundRecord> =
  rounds.filter {
    it.mode == mode.id && it.sessionId in sessionIds && it.valid && !it.isPractice && !it.burnIn
  }

/** The pooled estimate of [mode] from exactly one session's rounds; null when there is none. */
fun sessionScopedEstimate(
  mode: EngineMode,
  sessionId: String,
  rounds: List<RoundRecord>,
  trials: List<TrialRecord>,
  now: Instant = Instant.now(),
): PooledEstimate? = mode.scoped(scopedRounds(mode, rounds, setOf(sessionId)), trials, now)?.pooled

/**
 * Compares the sessions labelled [earlierLabel] with those labelled [laterLabel]. Sides whose rounds
 * carry different comparison keys ("*" matches anything) are a mismatch; a side with fewer than
 * [minRoundsPerSide] rounds has no estimate.
 */
fun compareLabels(
  mode: EngineMode,
  sessions: List<SessionRecord>,
  rounds: List<RoundRecord>,
  trials: List<TrialRecord>,
  earlierLabel: TLabel,
  laterLabel: TLabel,
  now: Instant = Instant.now(),
): Comparison {
  fun ids(label: TLabel): Set<String> = sessions.filter { it.tLabel == label }.map { it.id }.toSet()

  fun side(label: TLabel): Pair<ComparisonSide, ScopedEstimate?> {
    val sessionIds = ids(label)
    val scoped = scopedRounds(mode, rounds, sessionIds)
    // A side below the minimum never reaches mode.scoped and gets no estimate.
    val estimate = if (scoped.size >= minRoundsPerSide) mode.scoped(scoped, trials, now) else null
    return ComparisonSide(label, sessionIds.size, scoped.size, estimate?.pooled) to estimate
  }

  val (earlier, earlierEstimate) = side(earlierLabel)
  val (later, laterEstimate) = side(laterLabel)
  val keys = HashSet<String>()
  for (label in listOf(earlierLabel, laterLabel)) {
    // Keys come from the same scoped rounds the estimates use. Practice, invalid and burn-in
    // rounds cannot cause a mismatch.
    for (round in scopedRounds(mode, rounds, ids(label))) {
      mode.comparisonKey(round)?.let { keys.add(it) }
    }
  }
  // The wildcard is dropped so it never counts as a distinct key. With zero or one remaining key,
  // the sides are comparable.
  keys.remove("*")
  // The key check comes before the estimate check, so a mismatch is reported even when one side is
  // below minRoundsPerSide.
  if (keys.size > 1) return Comparison.Mismatch(earlier, later)
  if (earlierEstimate != null && laterEstimate != null) {
    return Comparison.Ok(earlier, later, marginalDifference(earlierEstimate.marginal, laterEstimate.marginal))
  }
  return Comparison.NotEnough(earlier, later)
}

/** The labels (in fixed order) that have at least one session with non-practice rounds of [mode]. */
fun labelsWithData(mode: EngineMode, sessions: List<SessionRecord>, rounds: List<RoundRecord>): List<TLabel> {
  // Unlike scopedRounds, this keeps invalid and burn-in rounds, so a label can appear here yet
  // have no estimate.
  val withRounds = rounds.filter { it.mode == mode.id && !it.isPractice }.map { it.sessionId }.toSet()
  // The order is fixed and independent of session order.
  return listOf(TLabel.BASELINE, TLabel.MID, TLabel.POST, TLabel.FOLLOWUP).filter { label ->
    sessions.any { it.tLabel == label && it.id in withRounds }
  }
}

// === Session tagging ===

/** Relative SRT thresholds for the state-tag decision. */
val stateThresholds = StateThresholds(0.1, 0.05)

/**
 * Relative SRT move plus at least one measure outside the baseline's range. Missing SRT values or a
 * changed input method make the comparison insufficient.
 */
fun classifySessionChange(
  srtBaselineMs: Double?,
  srtNowMs: Double?,
  inputMethodBaseline: InputMethod?,
  inputMethodNow: InputMethod?,
  measures: List<MeasureComparison>,
): SessionChange {
  if (srtBaselineMs == null || srtNowMs == null) return SessionChange(StateTag.INSUFFICIENT, null, emptyList())
  // This only applies when both methods are known. A null on either side does not block the
  // comparison.
  if (inputMethodBaseline != null && inputMethodNow != null && inputMethodBaseline != inputMethodNow) {
    return SessionChange(StateTag.INSUFFICIENT, null, emptyList())
  }
  // For example, 500 ms at baseline and 540 ms now gives srtRel 0.08.
  val srtRel = (srtNowMs - srtBaselineMs) / srtBaselineMs
  val moved = measures
    .filter { outsidePreviousRange(it.baseline, it.now) }
    .map { it.mode }
  // Order matters. With no moved measure the tag is NO_CHANGE whatever the SRT does. An SRT move
  // between the two thresholds is also NO_CHANGE.
  return when {
    moved.isEmpty() -> SessionChange(StateTag.NO_CHANGE, srtRel, moved)
    abs(srtRel) > stateThresholds.srtShift -> SessionChange(StateTag.STATE_SHIFT, srtRel, moved)
    abs(srtRel) <= stateThresholds.srtStable -> SessionChange(StateTag.CANDIDATE_CHANGE, srtRel, moved)
    else -> SessionChange(StateTag.NO_CHANGE, srtRel, moved)
  }
}

/** The modes whose session-scoped estimates are compared when tagging. */
val taggedMeasures = listOf(ModeId.SIFI, ModeId.ENUM, ModeId.BLINK, ModeId.HOLD, ModeId.INSPECT, ModeId.OSM)

/** Valid, non-practice, non-burn-in rounds of the tagged modes in one session. */
fun countedMeasureRounds(sessionId: String, rounds: List<RoundRecord>): Int =
  rounds.count {
    it.sessionId == sessionId && it.mode in taggedMeasures && it.valid && !it.isPractice && !it.burnIn
  }

/**
 * The tagging baseline: the earliest baseline-labelled session; else the earliest session with an SRT
 * median and at least 2 counted measure rounds. Null when no session qualifies.
 */
fun baselineSession(sessions: List<SessionRecord>, rounds: List<RoundRecord>): SessionRecord? {
  val ordered = byStart(sessions)
  // A baseline-labelled session wins even without an SRT median or counted rounds.
  return ordered.firstOrNull { it.tLabel == TLabel.BASELINE }
    ?: ordered.firstOrNull { it.control?.medianRtMs != null && countedMeasureRounds(it.id, rounds) >= 2 }
}

/**
 * Scores [current] against [baseline]. The baseline itself, and sessions with neither a control nor
 * counted measure rounds, get no tag. Without any comparable measure the tag is insufficient.
 */
fun tagSession(current: SessionRecord, baseline: SessionRecord?, rounds: List<RoundRecord>): SessionTag {
  // The baseline gets a null tag, so retagAll clears any earlier tag stored on it.
  if (baseline == null || baseline.id == current.id) return SessionTag(null, null)
  // A session with a control but no counted rounds is still tagged.
  if (current.control == null && countedMeasureRounds(current.id, rounds) <= 0) return SessionTag(null, null)
  val measures = mutableListOf<MeasureComparison>()
  for (mode in taggedMeasures) {
    val base = baseline.sessionScoped?.get(mode.rawValue)
    val cur = current.sessionScoped?.get(mode.rawValue)
    if (base != null && cur != null) measures += MeasureComparison(mode, base, cur)
  }
  val cc = classifySessionChange(
    srtBaselineMs = baseline.control?.medianRtMs,
    srtNowMs = current.control?.medianRtMs,
    inputMethodBaseline = baseline.control?.inputMethod,
    inputMethodNow = current.control?.inputMethod,
    measures = measures,
  )
  // classifySessionChange returns NO_CHANGE for an empty measure list. Here that case becomes
  // INSUFFICIENT instead.
  val tag = if (cc.tag != StateTag.INSUFFICIENT && measures.isEmpty()) StateTag.INSUFFICIENT else cc.tag
  return SessionTag(tag, StateTagDetail(baseline.id, cc.srtRel, cc.moved))
}

/**
 * Retags every session against the resolved baseline. Returns ONLY the sessions whose tag or detail
 * differs, as updated copies; unchanged sessions are left out.
 */
fun retagAll(sessions: List<SessionRecord>, rounds: List<RoundRecord>): List<SessionRecord> {
  val baseline = baselineSession(sessions, rounds)
  val out = mutableListOf<SessionRecord>()
  for (r in sessions) {
    val tag = tagSession(r, baseline, rounds)
    val raw = tag.tag?.rawValue
    // Data-class equality on the detail decides whether a copy is emitted.
    if (r.stateTag != raw || r.stateTagDetail != tag.detail) {
      out += r.copy(stateTag = raw, stateTagDetail = tag.detail)
    }
  }
  return out
}
