package to.raldeto.lattice.engine

import kotlin.math.PI
import kotlin.math.sqrt

/** Standard normal deviate via Box-Muller on top of [Rng]'s uniform;
 *  one deviate per call (the sine half is discarded). */
fun Sync.gauss(rng: Rng): Double {
    val u1 = rng()
    val u2 = rng()
    // 1 - u1 keeps the log argument above zero if u1 is 0. StrictMath gives the same cosine on
    // every platform, so seeded runs repeat.
    return sqrt(-2 * log(1.0 - u1)) * StrictMath.cos(2.0 * PI * u2)
}

/** Simulate one sync block. Each paced click is either missed (with
 *  [Sync.Tapper.missRate]) or answered at click + nma plus Gaussian jitter,
 *  sometimes followed by a double tap 60 ms later. Continuation taps then
 *  accumulate the IOI plus drift and clock noise, with lag-1-differenced
 *  motor noise. */
fun Sync.tapBlock(
    p: SyncParams, t0: Double, rng: Rng,
    o: Sync.Tapper = Sync.Tapper(),
): SyncResponse {
    val sched = List(p.pacedClicks) { t0 + it * p.ioiMs }
    val taps = mutableListOf<Double>()
    for (click in sched) {
        // The order of draws is fixed: miss, jitter, double. A missed click skips the later draws,
        // which changes all following values.
        if (rng() < o.missRate) continue
        val tap = click + o.nma + o.sd * gauss(rng)
        taps.add(tap)
        if (rng() < o.doubleRate) taps.add(tap + 60.0)
    }
    // pacedClicks must be at least 1, or this index is out of range.
    val lastClickMs = sched[sched.size - 1]
    // Continuation starts after the later of the last tap and half an IOI past the last click.
    // With last click 10000 and IOI 500, that is at least 10250.
    var T = maxOf(taps.lastOrNull() ?: 0.0, lastClickMs + p.ioiMs * 0.5)
    var e = o.motorSd * gauss(rng)
    repeat(p.continuationTaps) {
        val eNew = o.motorSd * gauss(rng)
        // Adding eNew - e gives each interval differenced motor noise, while clock noise and drift
        // build up across taps.
        T += p.ioiMs + o.drift + o.clockSd * gauss(rng) + eNew - e
        e = eNew
        taps.add(T)
    }
    return SyncResponse(tapPerfMs = taps, clickPerfMs = sched)
}

/** Run one simulated Sync round. Block i starts at 10 s + i * 20 s; blocks
 *  whose index is in [unscheduled] get the unscheduled-audio outcome.
 *  [methods] = per-block input methods; a missing entry or null falls back
 *  to [inputMethod]. */
fun simulateSyncRound(
    state: SimState, tapper: Sync.Tapper, seed: String, rngSeed: Long,
    settings: ProfileSettings = ProfileSettings.default,
    practice: Boolean = false, startedAt: String? = null,
    sessionId: String = "s0", inputMethod: InputMethod = InputMethod.KEY,
    unscheduled: Set<Int> = emptySet(),
    methods: List<InputMethod>? = null,
): SimRound {
    val opts = SimOptions(
        seed = seed, rngSeed = rngSeed, settings = settings,
        device = DeviceInfo.simulated(60.0),
        practice = practice, startedAt = startedAt, sessionId = sessionId,
        roundIdPrefix = "sy", replaceInvalid = true,
    )
    return simulateRound(syncMode, state, opts) { plan, stRng, i ->
        val p = plan.params.sync ?: throw IllegalArgumentException("the Sync simulator was given ${plan.params.kind} params")
        // Blocks are 20 s apart, so block 2 starts at 50,000 ms.
        val t0 = 10_000.0 + i * 20_000.0
        if (i in unscheduled) {
            val o = Sync.unscheduledOutcome(p, t0)
            // Unscheduled blocks are never valid and carry no input method.
            SimAnswer(o.response, null, false, o.invalidReason,
                o.timing, null)
        } else {
            val resp = Sync.tapBlock(p, t0, stRng, tapper)
            val score = Sync.scoreBlock(resp.clickPerfMs, resp.tapPerfMs)
            SimAnswer(resp, null, score.valid, score.reasons.firstOrNull(),
                TimingInfo(0.0, 0.0, 0.0, 0, null, false,
                    audioScheduledPerfMs = resp.clickPerfMs, avOffsetEstMs = 0.0),
                methods?.getOrElse(i) { inputMethod } ?: inputMethod)
        }
    }
}
