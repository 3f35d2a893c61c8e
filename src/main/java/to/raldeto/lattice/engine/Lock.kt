/*
 * Converts a confidence-interval width into a 0–100 lock score using per-mode anchors, with
 * flicker anchors chosen by refresh class.
 */
package to.raldeto.lattice.engine

/** `80·(w0 − W)/(w0 − W_T)`, rounded (JS `Math.round`), clamped `[0,100]`. */
fun signalLockAnchored(ciWidth: Double, a: LockAnchor): Int {
    // The negated test also returns 0 when either anchor is NaN. Example: sifi with width 39.39
    // gives 80·13.48/26.96 = 40.
    if (!(a.w0 > a.wT)) return 0
    val raw = 80.0 * (a.w0 - ciWidth) / (a.w0 - a.wT)
    return jsRound(raw).coerceIn(0.0, 100.0).toInt()
}

fun lockFor(mode: ModeId, ciWidth: Double): Int =
    LockAnchors.all[mode]?.let { signalLockAnchored(ciWidth, it) } ?: 0

/**
 * An unknown refresh class uses the 60 anchor.
 */
fun flickerLock(ciWidth: Double, refreshClass: Int): Int =
    signalLockAnchored(ciWidth, LockAnchors.flicker[refreshClass] ?: LockAnchors.flickerFallback)
