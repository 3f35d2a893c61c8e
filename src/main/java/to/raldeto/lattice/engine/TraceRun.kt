package to.raldeto.lattice.engine

import kotlin.math.max

private val traceGlyphBox = PxSize(0.9, 1.1)
private val traceAcceptedKeys: List<String> = Trace.digits + "?"

/** Drawing constants for the fixation line and the glyphs. */
val Trace.fixationLineWidthPx: Double get() = 2.0
val Trace.glyphFontWeight: Int get() = 700

/** Cap-to-font-size ratio used when the font's own metric is unusable. */
val Trace.fallbackCapRatio: Double get() = 0.72

/** Glyph cap height in px for a given small-viewport-height unit. */
fun Trace.capHeight(svh: Double): Double = svh * 5.0

/**
 * The frame schedule of one trial: the exposure frames (digits, then holds), the delay
 * frames (blank, then holds) and the cue frames (cue, then holds).
 */
fun Trace.framePlan(p: TraceParams): List<Trace.Frame> {
    val frames = ArrayList<Trace.Frame>()
    // Each phase's first frame draws its content and the rest hold it. Exposure 3, delay 2, cue 1
    // gives DIGITS, HOLD, HOLD, BLANK, HOLD, CUE. A phase with zero frames adds nothing, not even
    // its first frame.
    repeat(p.exposureFrames) { frames.add(if (it == 0) Trace.Frame.DIGITS else Trace.Frame.HOLD) }
    repeat(p.delayFrames) { frames.add(if (it == 0) Trace.Frame.BLANK else Trace.Frame.HOLD) }
    repeat(p.cueFrames) { frames.add(if (it == 0) Trace.Frame.CUE else Trace.Frame.HOLD) }
    return frames
}

/** The index in [framePlan] where the cue frames start — after the exposure
 * and delay frames. */
fun Trace.cueFrameIndex(p: TraceParams): Int = p.exposureFrames + p.delayFrames

/** A glyph's centre in cap-height units: column-centred on the 4-wide grid, row above/below the
 * fixation line. */
fun Trace.centre(index: Int): XY {
    val col = index % 4
    val row = index / 4
    // Columns sit at x = -3, -1, 1, 3 and rows at y = -1.2, 1.2. So index 5 (column 1, row 1) is
    // at (-1, 1.2). Indices 8 and up fall below the second row.
    return XY((col - 1.5) * 2.0, (row - 0.5) * 2.4)
}

/** The fixed bounding box of one glyph. */
val Trace.glyphBox: PxSize get() = traceGlyphBox

/**
 * The px font size that renders a digit with visual cap height [cap]. `capRatio` is the
 * font's own cap-height metric; a missing, 0 or NaN value falls back to [fallbackCapRatio].
 */
fun Trace.fontPx(cap: Double, capRatio: Double?): Double {
    val ratio = capRatio ?: 0.0
    // Only null, 0 and NaN take the fallback; any other value, negative included, is used as
    // given. With cap 36 and the fallback, the font size is 50px.
    val raw = if (ratio == 0.0 || ratio.isNaN()) fallbackCapRatio else ratio
    return cap / raw
}

/**
 * The cue bar: a 3px tall rectangle just below the cued glyph. [digitWidth] is the width
 * of one digit at the same size.
 */
fun Trace.cueBar(cued: Int, cx: Double, fixY: Double, cap: Double, digitWidth: Double): Trace.Rect {
    val pos = centre(cued)
    // Centre, plus half a cap to the glyph's bottom, plus a 0.35-cap gap. For cap 20 in row 1: 24
    // + 10 + 7, so 41px below fixY.
    val y = fixY + pos.y * cap + cap / 2.0 + cap * 0.35
    return Trace.Rect(cx + pos.x * cap - digitWidth / 2.0, y, digitWidth, 3.0)
}

/**
 * The onset time: 500ms after the synced time, rounded to whole frames.
 */
fun Trace.onsetTime(syncTs: Double, frameMs: Double): Double =
    syncTs + jsRound(500.0 / frameMs) * frameMs

/**
 * The response window: it opens at the later of [onsetTs] + 250ms and [offsetTs] + 100ms
 * and closes 3s after that.
 */
fun Trace.responseWindow(onsetTs: Double, offsetTs: Double): ResponseWindow {
    // With onset 1000 and offset 1200, the window opens at max(1250, 1300) = 1300 and closes at
    // 4300.
    val base = max(onsetTs + 250.0, offsetTs + 100.0)
    return ResponseWindow(base, base + 3000.0)
}

/** Every item onset of the trial: the digits' onset, plus the cue's when there is one. */
fun Trace.itemOnsets(onsetTs: Double, cueOnsetTs: Double?): List<Double> =
    if (cueOnsetTs == null) listOf(onsetTs) else listOf(onsetTs, cueOnsetTs)

/** The keys that answer a trial: the digits and `?`. */
val Trace.acceptedKeys: List<String> get() = traceAcceptedKeys

/**
 * The answer for a key: a digit reports itself; `?` is an explicit Unknown; no key
 * is a Timeout.
 */
fun Trace.response(key: String?): TraceResponse = TraceResponse(
    when (key) {
        null -> Answer.Timeout
        "?" -> Answer.Unknown
        else -> Answer.Value(key)
    },
)

/**
 * Why a trial is invalid: a dropped frame (checked first), or no answer.
 * Otherwise the answered trial stands.
 */
fun Trace.invalidReason(dropped: Boolean, answered: Boolean): String? = when {
    // This check comes first, so a dropped trial that also has no answer reports "dropped-frame".
    dropped -> "dropped-frame"
    !answered -> "timeout"
    else -> null
}
