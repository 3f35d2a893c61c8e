package to.raldeto.lattice.engine

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Only "different" maps to true in response().
 */
private val bindAcceptedKeys = listOf("same", "different")

/** Path operations for a shape on a square of side `s` centered at (x,y). */
fun Bind.shapePath(shape: String, x: Double, y: Double, s: Double): List<Bind.PathOp>? {
    val h = s / 2.0
    return when (shape) {
        "diamond" -> listOf(Bind.PathOp.Move(x, y - h), Bind.PathOp.Line(x + h, y), Bind.PathOp.Line(x, y + h),
                            Bind.PathOp.Line(x - h, y), Bind.PathOp.Close)
        "triangle" -> listOf(Bind.PathOp.Move(x, y - h), Bind.PathOp.Line(x + h * 0.95, y + h * 0.8),
                             Bind.PathOp.Line(x - h * 0.95, y + h * 0.8), Bind.PathOp.Close)
        "square" -> listOf(Bind.PathOp.Rect(x - h * 0.88, y - h * 0.88, s * 0.88, s * 0.88))
        "circle" -> listOf(Bind.PathOp.Move(x + h, y), Bind.PathOp.Arc(x, y, h, 0.0, 2.0 * PI))
        "cross" -> {
            // Two bars a third of the side thick, each spanning the full side.
            val t = s / 3.0
            listOf(Bind.PathOp.Rect(x - t / 2.0, y - h, t, s), Bind.PathOp.Rect(x - h, y - t / 2.0, s, t))
        }
        "star" -> buildList {
            // Ten vertices 36° apart alternate radius h and 0.45h, starting at -90°, straight
            // above the centre when y grows downward.
            for (i in 0 until 10) {
                val a = -PI / 2.0 + i * PI / 5.0
                val r = if (i % 2 != 0) h * 0.45 else h
                val px = x + cos(a) * r
                val py = y + sin(a) * r
                add(if (i == 0) Bind.PathOp.Move(px, py) else Bind.PathOp.Line(px, py))
            }
            add(Bind.PathOp.Close)
        }
        else -> null
    }
}

/** Lifecycle frames across memory (+hold) and retention (+blank). */
fun Bind.framePlan(memoryFrames: Int, retentionFrames: Int): List<Bind.Frame> =
    buildList {
        // Only the first frame of each phase differs; e.g. 3 and 2 frames give MEMORY, HOLD, HOLD,
        // BLANK, HOLD.
        repeat(memoryFrames) { add(if (it == 0) Bind.Frame.MEMORY else Bind.Frame.HOLD) }
        repeat(retentionFrames) { add(if (it == 0) Bind.Frame.BLANK else Bind.Frame.HOLD) }
    }

/** Normalised (x,y) to pixels around the horizontal centre `cx` and `fixY`. */
fun Bind.toPx(item: BindItem, cx: Double, fixY: Double, region: PxSize): XY =
    XY(cx + item.x * region.w - region.w / 2.0, fixY + item.y * region.h - region.h / 2.0)

/** The item's fill colour: its hex value, or the colour name if unmapped. */
fun Bind.fill(item: BindItem): String = colorHex[item.color] ?: item.color

/** onset = sync + round(500/frame)*frame. */
fun Bind.onsetTime(syncTs: Double, frameMs: Double): Double = syncTs + jsRound(500.0 / frameMs) * frameMs

/** A fixed 3000 ms response window from test onset. */
fun Bind.responseWindow(testOnsetTs: Double): ResponseWindow =
    ResponseWindow(testOnsetTs, testOnsetTs + 3000.0)

/** Keys that count as responses. */
val Bind.acceptedKeys: List<String> get() = bindAcceptedKeys

/**
 * A null key means no answer and gives null; "different" gives true, any other key false.
 */
fun Bind.response(key: String?): BindResponse =
    BindResponse(if (key != null) key == "different" else null)

/** The invalidity reason from device evidence, or null when valid. */
fun Bind.invalidReason(dropped: Boolean, answered: Boolean): String? =
    when {
        // A dropped frame takes precedence over a timeout when both apply.
        dropped -> "dropped-frame"
        !answered -> "timeout"
        else -> null
    }

/** The practice-note key for a practice kind. */
fun Bind.practiceNoteKey(kind: String): String =
    when (kind) { "swap" -> "practiceSwap"; "feature" -> "practiceFeature"; else -> "practiceSame" }
