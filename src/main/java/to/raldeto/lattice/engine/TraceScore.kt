package to.raldeto.lattice.engine

private val traceDecayPairs: List<Trace.DecayPair> = run {
    val out = ArrayList<Trace.DecayPair>()
    // Strict ">" drops pairs with p0 equal to plateau. This keeps p0 minus plateau nonzero in
    // levelAt's log.
    for (plateau in Trace.decay.plateaus) for (p0 in Trace.decay.p0s) if (p0 > plateau) out.add(Trace.DecayPair(plateau, p0))
    out
}

/**
 * Every (plateau, p₀) decay hypothesis, with p₀ strictly above its plateau.
 */
val Trace.decayPairs: List<Trace.DecayPair>
    get() = traceDecayPairs

private val traceDecayPosterior: PsychometricConfig = run {
    val plateaus = traceDecayPairs.map { it.plateau }
    val p0s = traceDecayPairs.map { it.p0 }
    PsychometricConfig(
        thresholdGrid = gridRange(Trace.decay.tauMin, Trace.decay.tauMax, Trace.decay.tauStep),
        slopeGrid = traceDecayPairs.indices.map(Int::toDouble),
        upperGrid = doubleArrayOf(1.0).toList(),
        lower = 0.0,
        direction = Direction.DECREASING,
        priorThreshold = { f -> 1.0 / f },
        // Accuracy decays exponentially from p0 to the plateau with time constant tau.
        core = { x, tau, pairIndex ->
            val i = pairIndex.toInt()
            plateaus[i] + (p0s[i] - plateaus[i]) * exp(-x / tau)
        },
    )
}

/**
 * The decay model's posterior: time constants on the level grid, one decay pair per
 * slope-grid index.
 */
val Trace.decayPosterior: PsychometricConfig get() = traceDecayPosterior

/**
 * The delay at which accuracy falls to [p] for time constant [tau] and the given decay pair:
 * 0 if the pair starts at or below [p], null if its plateau never falls to [p].
 */
fun Trace.levelAt(tau: Double, pairIndex: Int, p: Double): Double? {
    val pair = decayPairs[pairIndex]
    // This check runs before the plateau one, so a pair already at or below p returns 0, not null.
    if (pair.p0 <= p) return 0.0
    if (pair.plateau >= p) return null
    // With tau 500, plateau 0.5, p0 0.9 and p 0.75: ln(0.25 / 0.4) ≈ -0.470, which gives ≈ 235ms.
    return -tau * log((p - pair.plateau) / (pair.p0 - pair.plateau))
}

/** Whether the reported digit is the cued one; null for a timeout, false for `?`. */
fun Trace.correct(p: TraceParams, r: TraceResponse): Boolean? =
    when (val reported = r.reported) {
        Answer.Timeout -> null
        Answer.Unknown -> false
        is Answer.Value -> reported.value == p.digits[p.cued]
    }

internal fun tracePoint(t: TrialRecord): ThresholdPoint? {
    val p = t.params.trace ?: return null
    if (!t.valid) return null
    val resp = t.response.trace ?: return null
    // A timeout yields no point; `?` is kept as an incorrect answer.
    val cr = Trace.correct(p, resp) ?: return null
    return ThresholdPoint(p.delayMs, cr, p.isCheck)
}

private val traceLogisticSpec: ThresholdSpec = ThresholdSpec(
    mode = ModeId.TRACE,
    cfg = Trace.posterior,
    level = logisticLevel(Trace.family),
    hist = HistSpec(0.0, 2000.0, 5.0),
    point = ::tracePoint,
)

/** The threshold fit over the logistic posterior. */
val Trace.logisticSpec: ThresholdSpec get() = traceLogisticSpec

private val traceDecaySpec: ThresholdSpec = ThresholdSpec(
    mode = ModeId.TRACE,
    cfg = traceDecayPosterior,
    level = ::decayLevel,
    hist = HistSpec(0.0, 2000.0, 5.0),
    point = ::tracePoint,
    extras = ::decayFit,
)

/**
 * The threshold fit over the decay posterior, with the posterior-mean plateau and
 * accuracy at zero delay as extra fit fields.
 */
val Trace.decaySpec: ThresholdSpec
    get() = traceDecaySpec

/** The delay at which the decay pair's accuracy reaches 75%. */
internal fun decayLevel(tau: Double, pairIndex: Double, unused: Double): Double? =
    Trace.levelAt(tau, pairIndex.toInt(), 0.75)

private fun decayFit(fit: DerivedFit, unused: List<TrialRecord>): Map<String, Double?> {
    val j = fit.joint
    var totalW = 0.0
    var plat = 0.0
    var p0sum = 0.0
    for (i in 0 until j.nT) for (s in 0 until j.nS) for (u in 0 until j.nU) {
        // The s axis indexes the decay pairs.
        val w = j.post[(j.nS * i + s) * j.nU + u]
        // The sums are weighted by raw posterior mass and divided by totalW below, so the
        // posterior need not be normalised.
        plat += w * traceDecayPairs[s].plateau
        p0sum += w * traceDecayPairs[s].p0
        totalW += w
    }
    // Posterior means; null when the posterior has no mass.
    return mapOf(
        "plateau" to if (totalW == 0.0) null else plat / totalW,
        "accuracyAtZero" to if (totalW == 0.0) null else p0sum / totalW,
    )
}

/** The threshold spec of the selected model. */
val Trace.spec: ThresholdSpec
    get() = if (model == Trace.Model.LOGISTIC) logisticSpec else decaySpec
