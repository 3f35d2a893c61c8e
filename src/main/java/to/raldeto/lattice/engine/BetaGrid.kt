package to.raldeto.lattice.engine

import kotlin.math.abs
import kotlin.math.min

/**
 * Beta posterior by brute-force grid integration: the density is summed on a
 * uniform p-grid then normalised.
 */
fun betaGridPosterior(
    k: Double,
    n: Double,
    a: Double = 1.0,
    b: Double = 1.0,
    points: Int = 1001,
): RateEstimate {
    require(n >= 0 && k >= 0 && k <= n + 1e-9) { "bad counts" }
    // Beta(a,b) prior becomes Beta(a+k, b+n-k); e.g. k=3, n=10 with the default flat prior gives
    // A=4, B=8.
    val A = a + k
    val B = b + (n - k)
    // Work in log space, normalise by the max, then exponentiate, so that
    // extreme counts do not underflow to 0 and zero out total & weights.
    val logQ = DoubleArray(points)
    var maxLog = Double.NEGATIVE_INFINITY
    for (i in 0 until points) {
        // Cell midpoints never reach p=0 or p=1, so both logs stay finite; with 1001 points the
        // first is 0.5/1001.
        val p = (i + 0.5) / points
        val lp = (A - 1.0) * log(p) + (B - 1.0) * log(1.0 - p)
        logQ[i] = lp
        if (lp > maxLog) maxLog = lp
    }
    val q = DoubleArray(points)
    var total = 0.0
    for (i in 0 until points) {
        val w = exp(logQ[i] - maxLog)   // max term gets exp(0)=1, so total ≥ 1
        q[i] = w
        total += w
    }
    // From here q sums to 1, which the mean and gridQuantile rely on.
    for (i in 0 until points) q[i] /= total
    val grid = q.asList()
    fun quantile(q2: Double) = gridQuantile(grid, q2) { (it + 0.5) / points }
    val mean = (0 until points).sumOf { (it + 0.5) / points * q[it] }
    return RateEstimate(
        k = k, n = n, mean = mean,
        median = quantile(0.5),
        ci80 = listOf(quantile(0.10), quantile(0.90)),
        ci95 = listOf(quantile(0.025), quantile(0.975)),
        grid = grid, points = points,
    )
}

/** Smallest grid point whose cumulative prob ≥ q (discrete quantile). */
fun gridQuantile(grid: List<Double>, q: Double, valueAt: (Int) -> Double): Double {
    var cum = 0.0
    for (i in grid.indices) {
        cum += grid[i]
        if (cum >= q) return valueAt(i)
    }
    // Reached only when rounding leaves the cumulative sum just below q, as can happen at 0.975;
    // the top point is returned.
    return valueAt(grid.size - 1)
}

/** Independent difference: delta = theta_A - theta_B, small-grid convolution. */
fun rateDifference(A: RateEstimate, B: RateEstimate, coarse: Int = 201): DifferenceEstimate {
    val cellsA = coarsen(A, coarse)
    val cellsB = coarsen(B, coarse)
    // Index differences i-k run from -(coarse-1) to coarse-1, so 201 cells give 401 slots.
    val size = coarse * 2 - 1
    val out = DoubleArray(size)
    // cross-correlate: res[k + coarse - 1] = sum_i A[i] * B[i - k]
    for (i in 0 until coarse) {
        if (cellsA[i] == 0.0) continue
        for (k in 0 until coarse) {
            out[i - k + coarse - 1] += cellsA[i] * cellsB[k]
        }
    }
    // A slot maps back to (i-k)/coarse: with 201 cells slot 0 is -200/201 and slot 200 is 0.
    val posAt = { i: Int -> (i - (coarse - 1)).toDouble() / coarse }
    val q = out.asList()
    val qq = { test: Double -> gridQuantile(q, test, posAt) }
    var mean = 0.0
    for (i in 0 until size) mean += posAt(i) * out[i]
    return DifferenceEstimate(
        mean = mean, median = qq(0.5),
        ci80 = listOf(qq(0.10), qq(0.90)),
        ci95 = listOf(qq(0.025), qq(0.975)),
        grid = q, min = posAt(0), step = 1.0 / coarse,
    )
}

/** Coarsen a dense fine grid to m cells (grouped sum). */
private fun coarsen(r: RateEstimate, m: Int): DoubleArray {
    val out = DoubleArray(m)
    for (i in 0 until r.points) {
        // Each fine point lands in exactly one cell, so mass is kept; with 1001 points and 201
        // cells, point 1000 goes to cell 200.
        val cell = kotlin.math.floor(i.toDouble() / r.points * m).toInt()
        out[min(m - 1, cell)] += r.grid[i]
    }
    return out
}

/** Arithmetic of two independent difference estimates: delta_combined = delta_1 - delta_2. */
fun subtractDifferences(A: DifferenceEstimate, B: DifferenceEstimate): DifferenceEstimate {
    require(abs(A.step - B.step) <= 1e-12) { "grids must share a step" }
    val na = A.grid.size
    val nb = B.grid.size
    val n = na + nb - 1
    val out = DoubleArray(n)
    // c[i+nb-1-j] += pa[i]*pb[j]
    for (i in 0 until na) {
        if (A.grid[i] == 0.0) continue
        for (j in 0 until nb) {
            // Slot i+(nb-1-j) holds A value i minus B value j, shifted so the most negative
            // difference sits at slot 0.
            out[i + (nb - 1 - j)] += A.grid[i] * B.grid[j]
        }
    }
    // The lowest difference is A's lowest value minus B's highest.
    val gridMin = A.min - (B.min + (nb - 1) * B.step)
    val posAt = { i: Int -> gridMin + i * A.step }
    val q = out.asList()
    val qq = { test: Double -> gridQuantile(q, test, posAt) }
    var mean = 0.0
    for (i in 0 until n) mean += posAt(i) * out[i]
    return DifferenceEstimate(
        mean = mean, median = qq(0.5),
        ci80 = listOf(qq(0.10), qq(0.90)),
        ci95 = listOf(qq(0.025), qq(0.975)),
        grid = q, min = gridMin, step = A.step,
    )
}

/** Sums the weights of successful items and of all items. */
fun weightedCounts(items: List<WeightedItem>): WeightedCounts =
    WeightedCounts(
        k = items.sumOf { if (it.success) it.weight else 0.0 },
        n = items.sumOf { it.weight },
    )

/** Marginal of later - earlier for two independent scalar marginals (grids on
 *  the same step): convolution. */
fun marginalDifference(earlier: ScopedMarginal, later: ScopedMarginal): DifferenceSummary {
    val ga = earlier.grid
    val gb = later.grid
    val na = ga.size
    val nb = gb.size
    require(na >= 2 && nb >= 2) { "grid too small" }
    // The step comes from the first two points, so both grids are taken as uniform.
    val step = ga[1] - ga[0]
    require(abs((gb[1] - gb[0]) - step) <= 1e-9) { "grids must share a step" }
    // Slot m holds later index j minus earlier index i with j-i = m-(na-1), plus the difference of
    // the two shifts.
    val posAt = { i: Int -> gb[0] + later.shift - ga[0] - earlier.shift + (i - (na - 1)) * step }
    val n = na + nb - 1
    val out = DoubleArray(n)
    for (i in 0 until na) {
        val pi = earlier.marginal[i]
        if (pi == 0.0) continue
        for (j in 0 until nb) {
            out[j - i + na - 1] += later.marginal[j] * pi
        }
    }
    var totalMass = 0.0
    var mean = 0.0
    for (i in 0 until n) { totalMass += out[i]; mean += out[i] * posAt(i) }
    // Dividing by the total keeps the mean and quantiles right when the inputs are not normalised.
    mean /= totalMass
    val q = { test: Double ->
        var cum = 0.0
        var answer = posAt(n - 1)
        for (i in 0 until n) {
            cum += out[i] / totalMass
            if (cum >= test) { answer = posAt(i); break }
        }
        answer
    }
    return DifferenceSummary(mean, q(0.5), listOf(q(0.10), q(0.90)), listOf(q(0.025), q(0.975)))
}

/** Build a derived-statistic marginal over the (threshold, slope, upper) posterior
 *  grid: evaluate the statistic at each grid point, deposit its posterior mass
 *  into its bin. Points whose statistic is undefined or non-finite are left out
 *  and the rest is renormalised; null when no mass remains. */
fun derivedHistogram(
    joint: JointPosterior,
    cfg: PsychometricConfig,
    fn: (Double, Double, Double) -> Double?,
    min: Double,
    max: Double,
    step: Double,
): ScopedMarginal? {
    // Bins sit at min, min+step, ..., max; min=0, max=1, step=0.1 gives 11 bins.
    val nResp = jsRound((max - min) / step).toInt()
    val out = DoubleArray(nResp + 1)
    var inScope = 0.0
    val th = cfg.thresholdGrid
    val sl = cfg.slopeGrid
    val up = cfg.upperGrid
    for (t in 0 until joint.nT) {
        for (s in 0 until joint.nS) {
            for (u in 0 until joint.nU) {
                // Flat layout with threshold outermost and upper innermost.
                val w = joint.post[(joint.nS * t + s) * joint.nU + u]
                if (w == 0.0) continue
                val v = fn(th[t], sl[s], up[u]) ?: continue
                if (!v.isFinite()) continue
                // Values beyond min or max pile into the end bins and still count as in scope.
                val bin = kotlin.math.min(nResp, kotlin.math.max(0, jsRound((v - min) / step).toInt()))
                out[bin] += w
                inScope += w
            }
        }
    }
    if (inScope <= 0) return null
    // Mass of skipped points is excluded, so the kept bins sum to 1.
    for (i in 0..nResp) out[i] /= inScope
    return ScopedMarginal(
        (0..nResp).map { toFixed(min + it * step, 6) },
        out.asList(),
        0.0,
    )
}
