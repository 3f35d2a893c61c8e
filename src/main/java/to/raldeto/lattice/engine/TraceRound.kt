/*
 * Builds the two-alternative round spec for the Trace task from Trace's settings. It also exposes
 * that spec as Trace.roundSpec, along with a shared traceMode instance. Each trial turns the
 * staircase's target delay into whole frames and draws a fresh digit array from the trial seed.
 */
package to.raldeto.lattice.engine

private val traceRoundSpec = AfcRoundSpec(
    grid = { frameMs -> Trace.delayGrid(frameMs) },
    startLevel = Trace.startMs,
    harderIsUp = true,
    downRule = Trace.downRule,
    counts = AfcCounts(stair = Trace.counts.stair, checks = Trace.counts.check),
    checkLevel = Trace.checkDelayMs,
    practiceLevels = Trace.practiceDelayMs,
    itiMs = ItiRange(min = Trace.itiMs, max = Trace.itiMs),
    params = { targetMs, kind, seed, frameIdx, frameMs, _ ->
        val frames = jsRound(targetMs / frameMs).toInt()
        val stim = Trace.generateTrial(seed)
        TraceParams(
            delayMs = toFixed(frames * frameMs, 3),
            delayFrames = frames,
            digits = stim.digits,
            cued = stim.cued,
            seed = seed,
            isCheck = kind == AfcSlotKind.CHECK,
            isStaircase = kind == AfcSlotKind.STAIRCASE,
            staircaseIndex = frameIdx,
            exposureFrames = framesFor(Trace.arrayMs, frameMs),
            cueFrames = framesFor(Trace.cueMs, frameMs),
        )
    },
    correct = { params, response ->
        val tp = params.trace
        val tr = response.trace
        if (tp == null || tr == null) null else Trace.correct(tp, tr)
    },
)

val traceMode: TraceMode = TraceMode()

/**
 * Every read returns the same private spec instance.
 */
val Trace.roundSpec: AfcRoundSpec
    get() = traceRoundSpec
