/*
 * Scores Sync tapping blocks and pools them into round-level estimates. poolBlocks centres each
 * block's asynchronies on that block's own mean, weights the deviations and passes them to
 * sigmaPosterior. syncBlocksOf selects non-practice Sync trials and attaches a weight from a
 * caller-supplied function. pooled runs the pooling twice: once with recency weights for the
 * posterior, and once with weight 1 on poolable rounds, whose median is reported alongside.
 * summarize, validate and comparisonKey work on a single round, using the same block scores.
 */
package to.raldeto.lattice.engine

import java.time.Instant
import kotlin.math.sqrt

/** Scores one submitted Sync block from its click and tap timestamps. */
fun Sync.blockScore(r: SyncResponse): Sync.BlockScore = scoreBlock(r.clickPerfMs, r.tapPerfMs)

/** Pooled Sync state from block asynchrony deviations around each block's
 *  own mean, weighted per block. */
fun Sync.poolBlocks(blocks: List<Sync.WeightedBlock>): Sync.Pool {
    // dfE accumulates weighted degrees of freedom, (n - 1) * w per block, so sdPoint and the
    // posterior both divide by it rather than by the raw sample count.
    var valid = 0; var dfE = 0.0; var meanSum = 0.0; var meanW = 0.0
    var driftSum = 0.0; var driftW = 0.0; var clockVar = 0.0; var motorVar = 0.0; var wkW = 0.0
    var ssTot = 0.0
    val deviations = mutableListOf<Sync.Sample>()
    for (b in blocks) {
        val (s, w) = b
        // A block with one asynchrony has zero deviation around its own mean and zero degrees of
        // freedom, so blocks need at least two. Blocks with non-positive weight or an invalid
        // score are dropped and do not count toward blocks.
        if (!s.valid || w <= 0 || s.asynchronies.size < 2) continue
        valid += 1
        val n = s.asynchronies.size.toDouble()
        val mean = s.asynchronies.sum() / n
        for (x in s.asynchronies) {
            val d = x - mean
            deviations.add(Sync.Sample(d, w))
            ssTot += d * d * w
        }
        // The mean asynchrony is weighted by n * w, so it counts taps rather than blocks. For
        // example, (n=4, mean 10, w=1) and (n=2, mean -20, w=1) give (40 - 40) / 6 = 0.
        dfE += (n - 1) * w; meanSum += mean * w * n; meanW += n * w
        // Drift and the clock/motor variances are averaged only over the blocks that report them,
        // each with its own weight total.
        s.continuation.driftMsPerInterval?.let { driftSum += it * w; driftW += w }
        val cv = s.wk.clockVar; val mv = s.wk.motorVar
        if (cv != null && mv != null) { clockVar += cv * w; motorVar += mv * w; wkW += w }
    }
    // Every average is null when its weight total is zero, so an empty or fully filtered block
    // list yields nulls, blocks = 0 and whatever sigmaPosterior returns for no deviations.
    return Sync.Pool(
        posterior = sigmaPosterior(deviations, df = dfE),
        meanAsync = if (meanW == 0.0) null else meanSum / meanW,
        drift = if (driftW == 0.0) null else driftSum / driftW,
        wkClockSd = if (wkW == 0.0) null else sqrt(clockVar / wkW),
        wkMotorSd = if (wkW == 0.0) null else sqrt(motorVar / wkW),
        blocks = valid,
        sdPoint = if (dfE > 0) sqrt(ssTot / dfE) else null,
    )
}

private fun syncBlocksOf(
    trials: List<TrialRecord>,
    weight: (String) -> Double?,
): List<Sync.WeightedBlock> {
    val out = mutableListOf<Sync.WeightedBlock>()
    for (t in trials) {
        if (t.params.sync == null) continue
        val r = t.response.sync ?: continue
        if (t.isPractice) continue
        // A null weight excludes the trial's round entirely. This is how callers restrict pooling
        // to chosen rounds.
        val w = weight(t.roundId) ?: continue
        out.add(Sync.WeightedBlock(Sync.blockScore(r), w))
    }
    return out
}

private fun syncToPooled(
    pool: Sync.Pool,
    validRounds: Int,
    decay: Double,
    unweighted: Double?,
    now: Instant,
): PooledEstimate? {
    // Without a posterior there is no estimate, and the caller gets null.
    val post = pool.posterior ?: return null
    return PooledEstimate(
        median = post.median,
        mean = post.mean,
        ci80 = post.ci80,
        ci95 = post.ci95,
        lock = lockFor(ModeId.SYNC, post.ci80[1] - post.ci80[0]),
        validRounds = validRounds,
        effectiveN = post.effectiveN,
        decay = decay,
        unweightedMedian = unweighted,
        extras = linkedMapOf(
            "meanAsync" to pool.meanAsync,
            "drift" to pool.drift,
            "wkClockSd" to pool.wkClockSd,
            "wkMotorSd" to pool.wkMotorSd,
            "blocks" to pool.blocks.toDouble(),
            "sdPoint" to pool.sdPoint,
        ),
        computedAt = isoString(now),
        normsVersion = "0-none",
    )
}

/** Pool Sync estimates across rounds: recency-weighted posterior, with the
 *  unweighted median alongside. */
fun Sync.pooled(
    rounds: List<RoundRecord>, trials: List<TrialRecord>, settings: ProfileSettings,
    now: Instant = Instant.now(),
): PooledEstimate? {
    val roundW = roundWeights(rounds, settings.recencyDecay)
    val idSet = poolableRounds(rounds).map { it.id }.toSet()
    // These unit weights cover only poolable rounds. Only this pool's posterior median is used, as
    // the unweighted comparison.
    val poolRaw = poolBlocks(syncBlocksOf(trials) { id -> if (id in idSet) 1.0 else null })
    // Only rounds with an entry in roundW contribute to the weighted pool. validRounds, however,
    // is still counted from the poolable set.
    val poolW = poolBlocks(syncBlocksOf(trials) { id -> roundW[id] })
    return syncToPooled(poolW, idSet.size, settings.recencyDecay, poolRaw.posterior?.median, now)
}

/** Sync's mode-specific extras: the σ-grid marginal over asynchrony-SD σ. */
fun Sync.scoped(
    rounds: List<RoundRecord>, trials: List<TrialRecord>, now: Instant = Instant.now(),
): ScopedEstimate? {
    val idSet = poolableRounds(rounds).map { it.id }.toSet()
    val pool = poolBlocks(syncBlocksOf(trials) { id -> if (id in idSet) 1.0 else null })
    // Decay is reported as 1.0 because every round here carries equal weight.
    val est = syncToPooled(pool, idSet.size, 1.0, pool.posterior?.median, now) ?: return null
    val marg = pool.posterior ?: return null
    return ScopedEstimate(est, ScopedMarginal(sigmaGrid, marg.p, 0.0))
}

/** Summary computed at round end: SD point estimate, mean asynchrony, block
 *  counts, missed/double counts, continuation intervals and the dominant
 *  input method. */
fun Sync.summarize(roundTrials: List<TrialRecord>): SyncRoundSummary {
    val live = roundTrials.filter { it.params.sync != null && it.response.sync != null && !it.isPractice }
    val scores = live.mapNotNull { it.response.sync }.map { blockScore(it) }
    val pool = poolBlocks(scores.map { Sync.WeightedBlock(it, 1.0) })
    // The most frequent input method wins. sortedByDescending is stable, so on a tie the method
    // grouped first, which is the one seen first, is kept.
    val m = live.filter { it.inputMethod != null }.groupBy { it.inputMethod!! }
        .mapValues { it.value.size }.entries.sortedByDescending { it.value }.firstOrNull()?.key
    return SyncRoundSummary(
        asyncSdMs = pool.sdPoint,
        meanAsyncMs = pool.meanAsync,
        blocks = live.size,
        blocksValid = scores.count { it.valid },
        missedBeats = scores.sumOf { it.missed },
        doubleTaps = scores.sumOf { it.doubles },
        continuationTaps = scores.sumOf { it.continuation.intervals.size + (if (it.continuation.intervals.isNotEmpty()) 1 else 0) },
        inputMethod = m,
    )
}

/** Sync validity rule: a round whose blocks were all left unscheduled fails
 *  on timing; otherwise a non-practice round needs at least one valid block
 *  that also scores valid. */
fun Sync.validate(input: ValidateInput): Validity {
    input.aborted?.let { return Validity(listOf(it)) }
    val blocks = input.roundTrials.filter { it.params.sync != null }
    // Timing failure requires every Sync block to be unscheduled. It is checked before the
    // practice exit, so practice rounds can also fail on timing.
    if (blocks.isNotEmpty() && blocks.all { it.invalidReason == "audio-not-scheduled" })
        return Validity(listOf("timing"))
    if (input.practice) return Validity(emptyList())
    // A block counts only if the trial is marked valid and its rescored response is valid too.
    val pooled = blocks.any { t ->
        if (!t.valid) return@any false
        val r = t.response.sync ?: return@any false
        blockScore(r).valid
    }
    return if (pooled) Validity(emptyList()) else Validity(listOf("blocks"))
}

/** Comparison class for charts: input method and user agent. */
fun Sync.comparisonKey(round: RoundRecord): String {
    // Rounds with no summary or no input method share the "unknown" class for their user agent.
    val im = round.summary?.sync?.inputMethod?.rawValue ?: "unknown"
    return "$im|${round.device.userAgent}"
}
