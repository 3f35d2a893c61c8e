package to.raldeto.lattice.engine

object Psychometric {
    /**
     * Both configs are DECREASING. Only lower is fixed; threshold, slope and upper each come from
     * a grid.
     */
    val sifi: PsychometricConfig = PsychometricConfig(
        thresholdGrid = gridRange(20.0, 250.0, 1.0),
        slopeGrid = listOf(5.0, 8.0, 12.0, 16.0, 22.0, 30.0, 40.0),
        upperGrid = listOf(0.7, 0.85, 0.97),
        lower = 0.03,
        direction = Direction.DECREASING,
    )

    /**
     * Enumeration thresholds step by 0.05, much finer than the 1.0 steps for sifi.
     */
    val enumeration: PsychometricConfig = PsychometricConfig(
        thresholdGrid = gridRange(3.0, 11.0, 0.05),
        slopeGrid = listOf(0.5, 0.8, 1.2, 1.8, 2.5),
        upperGrid = listOf(0.9, 0.97),
        lower = 0.15,
        direction = Direction.DECREASING,
    )
}

// =====================================================================
// Adaptive psychometric engine.
// Grid-posterior Bayesian update over (threshold, slope, upper) for a batch of
// weighted trials -> posterior median, mean and credible intervals.
//
// The engine is mode-agnostic. A mode supplies a PsychometricConfig -- its grids,
// priors, and the psychometric curve -- and the engine knows nothing else.
// =====================================================================

// ---- math routed through StrictMath.
internal fun exp(x: Double): Double = StrictMath.exp(x)
internal fun log(x: Double): Double = StrictMath.log(x)
internal fun pow(x: Double, y: Double): Double = StrictMath.pow(x, y)


// The shared sigmoid core, used when a config supplies no core of its own.
//   increasing: 1 / (1 + e^(-(x - threshold)/slope))
//   decreasing: 1 / (1 + e^((x - threshold)/slope))
// scaled into [lower, upper]; the exponent is clamped to [-40, 40].
fun pYes(x: Double, theta: Double, slope: Double, lower: Double, upper: Double, direction: Direction): Double {
    // z is the negated exponent, so the decreasing branch uses (x - theta) and the curve is 1/(1 +
    // e^z); clamping to ±40 keeps exp finite.
    var z = if (direction == Direction.DECREASING) (x - theta) / slope else (theta - x) / slope
    if (z > 40) z = 40.0
    if (z < -40) z = -40.0
    return lower + (upper - lower) * (1.0 / (1.0 + exp(z)))
}

/** P(yes) for a config: its custom core if present, else the default sigmoid. */
internal fun curveP(cfg: PsychometricConfig, x: Double, theta: Double, slope: Double, upper: Double): Double {
    val core = cfg.core
    // The custom core's result is scaled into [lower, upper] the same way as the default sigmoid.
    if (core != null) return cfg.lower + (upper - cfg.lower) * core(x, theta, slope)
    return pYes(x, theta, slope, cfg.lower, upper, cfg.direction)
}

/** Normalized joint posterior over the 3D grid: log-prior (threshold only) + Σ weight·log L. */
internal fun computeJointPosterior(obs: List<Observation>, cfg: PsychometricConfig): JointPosterior {
    val thresholds = cfg.thresholdGrid.toDoubleArray()
    val slopes = cfg.slopeGrid.toDoubleArray()
    val uppers = cfg.upperGrid.toDoubleArray()
    val nt = thresholds.size
    val ns = slopes.size
    val nu = uppers.size
    /**
     * Every grid must be non-empty; the flat index arithmetic and the max search below rely on ith.
     */
    if (nt <= 0 || ns <= 0 || nu <= 0) throw IllegalArgumentException("empty grid")

    val size = nt * ns * nu
    val logPost = DoubleArray(size)
    val prior = cfg.priorThreshold
    if (prior != null) {
        for (ith in 0 until nt) {
            // The 1e-12 floor turns a zero prior into a finite log (about -27.6), so such
            // thresholds stay on the grid instead of becoming -Infinity.
            val lp = log(maxOf(prior(thresholds[ith]), 1e-12))
            for (isz in 0 until ns) {
                val base = (ith * ns + isz) * nu
                for (ium in 0 until nu) logPost[base + ium] = logPost[base + ium] + lp
            }
        }
    }

    var weightSum = 0.0
    for (o in obs) {
        val w = o.weight
        // Trials with zero or negative weight add nothing and are left out of effectiveN, but
        // obs.size still counts them.
        if (w <= 0) continue
        weightSum += w
        for (ith in 0 until nt) {
            for (isz in 0 until ns) {
                for (ium in 0 until nu) {
                    var pv = curveP(cfg, o.x, thresholds[ith], slopes[isz], uppers[ium])
                    // Clamping keeps log finite; one trial costs at most w·log(1e-6) ≈ -13.8·w.
                    if (pv < 1e-6) pv = 1e-6
                    if (pv > 0.999999) pv = 0.999999
                    val idx = (ith * ns + isz) * nu + ium
                    logPost[idx] = logPost[idx] + w * (if (o.yes) log(pv) else log(1 - pv))
                }
            }
        }
    }

    /**
     * Subtracting the max before exp keeps the largest term at exactly 1, so zsum is at least 1
     * and normalizing never divides by zero.
     */
    var mx = Double.NEGATIVE_INFINITY
    for (v in logPost) if (v > mx) mx = v
    val post = DoubleArray(size)
    var zsum = 0.0
    for (i in 0 until size) { post[i] = exp(logPost[i] - mx); zsum += post[i] }
    for (i in 0 until size) post[i] = post[i] / zsum
    return JointPosterior(post, nt, ns, nu, weightSum, obs.size)
}

fun computePosterior(obs: List<Observation>, cfg: PsychometricConfig): PosteriorResult {
    val thrGrid = cfg.thresholdGrid
    val slopeGrid = cfg.slopeGrid
    val upperGrid = cfg.upperGrid
    val j = computeJointPosterior(obs, cfg)
    val nt = j.nT
    val ns = j.nS
    val nu = j.nU

    // marginal over threshold (the 1D profile the median is read from)
    val marg = DoubleArray(nt)
    // Starting at -1 makes the first point win; on ties the earliest flat index is kept as the MAP
    // point.
    var bestI = 0; var bestVal = -1.0
    for (i in 0 until nt) for (isz in 0 until ns) for (ium in 0 until nu) {
        val v = j.post[(i * ns + isz) * nu + ium]
        marg[i] += v
        if (v > bestVal) { bestVal = v; bestI = (i * ns + isz) * nu + ium }
    }
    var mean = 0.0
    for (i in 0 until nt) mean += thrGrid[i] * marg[i]
    val margList = marg.toList()
    // ci80 spans 10–90% and ci95 spans 2.5–97.5%.
    return PosteriorResult(
        thresholdGrid = thrGrid,
        thresholdMarginal = margList,
        median = quantileFromMarginal(thrGrid, margList, 0.5),
        mean = mean,
        ci80 = Pair(quantileFromMarginal(thrGrid, margList, 0.10), quantileFromMarginal(thrGrid, margList, 0.90)),
        ci95 = Pair(quantileFromMarginal(thrGrid, margList, 0.025), quantileFromMarginal(thrGrid, margList, 0.975)),
        slopeMAP = slopeGrid[(bestI / nu) % ns],
        upperMAP = upperGrid[bestI % nu],
        nObs = obs.size,
        effectiveN = j.effectiveN,
    )
}

/**
 * Interpolates inside the cell between midpoints to the neighbours. Example: grid [1,2,3], marg
 * [0.2,0.5,0.3], q=0.5 gives frac 0.6 and 1.5 + 0.6·1.0 = 2.1.
 */
internal fun quantileFromMarginal(grid: List<Double>, marg: List<Double>, q: Double): Double {
    var cum = 0.0
    for (i in grid.indices) {
        val prevCum = cum
        cum = marg[i] + prevCum
        if (cum >= q) {
            if (i == 0 || marg[i] == 0.0) return grid[i]
            val frac = (q - prevCum) / marg[i]
            val lo = (grid[i - 1] + grid[i]) / 2
            val hi = if (i == grid.size - 1) grid[i] else (grid[i] + grid[i + 1]) / 2
            return lo + frac * (hi - lo)
        }
    }
    // Reached only when rounding leaves the total mass below q.
    return grid[grid.size - 1]
}

// Posterior of a quantity derived from the grid. fn(thr, slope, upper) returns the
// quantity or null/NaN/Inf to EXCLUDE that grid point. Returns null if nothing
// survived or no posterior mass is left.

fun derivedQuantity(
    joint: JointPosterior,
    cfg: PsychometricConfig,
    fn: (Double, Double, Double) -> Double?,
): DerivedResult? {
    val thrGrid = cfg.thresholdGrid
    val slopeGrid = cfg.slopeGrid
    val upperGrid = cfg.upperGrid
    val vals = ArrayList<Double>()
    val wts = ArrayList<Double>()
    var excludedMass = 0.0
    for (i in 0 until joint.nT) for (isz in 0 until joint.nS) for (ium in 0 until joint.nU) {
        val w = joint.post[(i * joint.nS + isz) * joint.nU + ium]
        // Zero-mass points skip fn and do not count as excluded.
        if (w == 0.0) continue
        val qv = fn(thrGrid[i], slopeGrid[isz], upperGrid[ium])
        if (qv == null || !qv.isFinite()) {
            excludedMass += w
        } else {
            vals.add(qv)
            wts.add(w)
        }
    }
    /**
     * Surviving weights are renormalized by this mass, and the excluded mass is returned as
     * droppedMass.
     */
    val survived = 1.0 - excludedMass
    if (vals.isEmpty() || survived <= 0) return null
    val order = stableSorted(vals.indices.toList()) { a, b -> vals[a] < vals[b] }
    var mean = 0.0
    for (k in vals.indices) mean += vals[k] * wts[k] / survived
    return DerivedResult(
        median = weightedQuantile(order, wts, survived, vals, 0.5),
        mean = mean,
        ci80 = listOf(weightedQuantile(order, wts, survived, vals, 0.10), weightedQuantile(order, wts, survived, vals, 0.90)),
        ci95 = listOf(weightedQuantile(order, wts, survived, vals, 0.025), weightedQuantile(order, wts, survived, vals, 0.975)),
        droppedMass = excludedMass,
    )
}

// Level whose P(yes) = p, for an arbitrary (theta, slope, upper, lower, direction):
// the exact inversion of the default sigmoid.
// Returns null when p lies outside (lower, upper).
fun levelAtProbabilityFor(theta: Double, slope: Double, upper: Double, lower: Double, direction: Direction, p: Double): Double? {
    if (p <= lower || p >= upper) return null
    // r = (upper - lower)/(p - lower) - 1 is always positive after the guard. With lower 0, upper
    // 1, p 0.75: r = 1/3, and an increasing curve gives theta + 1.0986·slope.
    val r = 1.0 / ((p - lower) / (upper - lower)) - 1.0
    val lr = log(r)
    return if (direction == Direction.DECREASING) theta + lr * slope else theta - lr * slope
}

/** Recency weight of a trial: full weight for the current round, decay^roundsAgo for older ones. */
fun recencyWeight(roundsAgo: Int, decay: Double = 0.85): Double =
    if (roundsAgo <= 0) 1.0 else pow(decay, roundsAgo.toDouble())

/**
 * Returns the first sorted value whose cumulative weight reaches q, with no interpolation.
 */
private fun weightedQuantile(order: List<Int>, wts: List<Double>, survived: Double, vals: List<Double>, q: Double): Double {
    var cum = 0.0
    for (idx in order) {
        cum += wts[idx] / survived
        if (cum >= q) return vals[idx]
    }
    return vals[order[order.size - 1]]
}
