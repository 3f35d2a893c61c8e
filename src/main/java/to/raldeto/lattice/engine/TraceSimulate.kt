package to.raldeto.lattice.engine

import kotlin.math.floor

/**
 * Simulated observers for the Trace mode.
 */

/**
 * Answers a Trace round at a delay-dependent accuracy [pc]: correct with
 * probability [pc], otherwise "unknown" (probability 0.1) or a uniformly
 * chosen incorrect non-cued digit.
 */
fun Trace.simAnswer(
  p: TraceParams,
  pc: Double,
  rng: Rng,
): TraceResponse {
  // p.cued is an index into p.digits, so the correct answer is the digit at that position.
  val cued = p.digits[p.cued]
  return when {
    // Each rng() call is a fresh draw, so "unknown" has overall probability (1 - pc) * 0.1. With
    // pc = 0.8 that is 0.02 unknown and 0.18 wrong.
    rng() < pc -> TraceResponse(Answer.Value(cued))
    rng() < 0.10 -> TraceResponse(Answer.Unknown)
    else -> {
      // Drops every entry equal to the cued digit. If nothing else remains, the indexing below
      // throws.
      val wrong = digits.filter { it != cued }
      // Scaling by size and flooring gives each wrong digit an equal share. The index stays in
      // range only while rng() is below 1.
      TraceResponse(Answer.Value(wrong[floor(rng() * wrong.size).toInt()]))
    }
  }
}

/**
 * A simulated observer whose trace "fades" exponentially:
 * `pc = plateau + (p0 - plateau) * exp(-delay / tau)`. [decay75] gives the
 * delay at which this curve crosses 0.75.
 */
fun Trace.decayObserver(
  p0: Double = 0.92,
  plateau: Double = 0.45,
  tau: Double = 250.0,
): (TraceParams, Rng) -> TraceResponse = { p, rng ->
  simAnswer(p, plateau + (p0 - plateau) * exp(-p.delayMs / tau), rng)
}

/** The exact delay at which [decayObserver]'s curve is 0.75 — a test's oracle. */
fun Trace.decay75(p0: Double = 0.92, plateau: Double = 0.45, tau: Double = 250.0): Double =
  -tau * log((0.75 - plateau) / (p0 - plateau))

/**
 * A simulated observer on the abrupt-cutoff hypothesis instead: near ceiling
 * below the cutoff [theta], falling toward chance above it.
 */
fun Trace.logisticObserver(
  theta: Double = 350.0,
  slope: Double = 90.0,
  upper: Double = 0.95,
): (TraceParams, Rng) -> TraceResponse = { p, rng ->
  simAnswer(p, pYes(p.delayMs, theta, slope, 1.0 / 8.0, upper, Direction.DECREASING), rng)
}

/** The exact delay at which [logisticObserver]'s curve is 0.75 — a test's oracle. */
fun Trace.logistic75(theta: Double = 350.0, slope: Double = 90.0, upper: Double = 0.95): Double =
  theta + slope * log(1.0 / ((0.75 - 1.0 / 8.0) / (upper - 1.0 / 8.0)) - 1.0)

/** A simulated Trace device at [refreshHz] on wired audio, with the given panel type (LCD by default). */
fun Trace.simDevice(refreshHz: Double = 60.0, panelType: PanelType? = null): DeviceInfo =
  DeviceInfo.simulated(refreshHz = refreshHz).copy(
    audioPath = AudioPath.WIRED,
    panelType = panelType ?: PanelType.LCD,
  )

/**
 * Simulates one Trace round, answering each trial with [observer]. A null
 * answer is recorded as an invalid "timeout" trial.
 */
fun simulateTraceRound(
  mode: TraceMode = traceMode,
  state: SimState,
  observer: (TraceParams, Rng) -> TraceResponse?,
  seed: String,
  rngSeed: Long,
  settings: ProfileSettings = ProfileSettings.default,
  refreshHz: Double = 60.0,
  practice: Boolean = false,
  panelType: PanelType? = null,
  /** A fixed `startedAt` timestamp; `null` (the default) keeps the normal behavior. */
  startedAt: String? = null,
  /** The session this round is attributed to. */
  sessionId: String = "s0",
): SimRound = simulateRound(mode, state, SimOptions(
  seed, rngSeed, settings, Trace.simDevice(refreshHz, panelType),
  practice, startedAt, sessionId,
)) { pl, rng, i ->
  val trace = pl.params.trace
  // Fails fast with IllegalArgumentException when the mode produced non-Trace params.
  require(trace != null) { "the Trace simulator was given ${pl.params.kind} params" }
  // The observer draws from the round's own stream, so a different observer shifts every later
  // draw.
  val response = observer(trace, rng)
  // Trial i starts at 1000 + 2500 * i ms, so trial 2 starts at 6000. Every answered trial gets a
  // fixed 700 ms response time.
  SimAnswer(
    response = response ?: TraceResponse(Answer.Timeout),
    rtMs = if (response == null) null else 700.0,
    valid = response != null,
    invalidReason = if (response == null) "timeout" else null,
    timing = simTiming(1000.0 + i * 2500.0, 100.0, 400.0, 900.0),
  )
}
