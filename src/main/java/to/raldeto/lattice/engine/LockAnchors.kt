/*
 * Holds the fixed anchor pairs that the lock functions read. The per-mode map serves lockFor, and
 * the refresh-class map serves flickerLock. Both maps and the fallback are built once, when the
 * object is first used.
 */
package to.raldeto.lattice.engine

object LockAnchors {
    const val simVersion = "2026-10-14.m4-sim60"

    /**
     * The first two arguments are read as w0 and wT, so widths between 52.87 and 25.91 map onto
     * 0–80.
     */
    val sifi = LockAnchor(52.87, 25.91, 5, simVersion)

    /**
     * One instance serves both haptic modes, so left and right score identically.
     */
    val pulse = LockAnchor(29.43, 15.10, 4, "2026-10-17.pulse-sim60")

    /**
     * A mode missing from this map makes lockFor return 0. The FLICKER values equal the 60 entry
     * of the flicker map.
     */
    val all: Map<ModeId, LockAnchor> = mapOf(
        ModeId.SIFI to sifi,
        ModeId.ENUM to LockAnchor(4.108, 1.53, 8, simVersion),
        ModeId.BLINK to LockAnchor(0.6716, 0.2886, 10, "2026-10-15.d060-jeffreys-sim60"),
        ModeId.HOLD to LockAnchor(4.5, 2.8, 6, "2026-10-15.d063-k-sim60"),
        ModeId.INSPECT to LockAnchor(64.96, 26.45, 6, "2026-10-15.gh-sim60"),
        ModeId.GAP to LockAnchor(3.784, 1.958, 4, "2026-10-15.gap-sim60"),
        ModeId.FLICKER to LockAnchor(21.36, 11.89, 4, "2026-10-15.flicker-sim60"),
        ModeId.MERGE to LockAnchor(144.2, 46.5, 6, "2026-10-15.d30-merge-sim60"),
        ModeId.ORDER to LockAnchor(91.02, 20.75, 5, "2026-10-15.d30-order-sim60"),
        ModeId.PACE to LockAnchor(13.75, 7.19, 6, "2026-10-15.d30-pace-sim60"),
        ModeId.TRACE to LockAnchor(499.2, 342.9, 6, "2026-10-15.d30-trace-expdecay-sim60"),
        ModeId.SYNC to LockAnchor(10.0, 5.0, 4, "2026-10-15.d30-sync-sim60"),
        ModeId.BEAT to LockAnchor(19.28, 6.63, 6, "2026-10-15.d30-beat-sim60"),
        ModeId.BIND to LockAnchor(0.667, 0.321, 10, "2026-10-15.d30-bind-sim60"),
        ModeId.OSM to LockAnchor(277.1, 87.7, 8, "2026-10-15.mask-sim60"),
        ModeId.HAPTIC_LEFT to pulse,
        ModeId.HAPTIC_RIGHT to pulse
    )

    /**
     * Keyed by refresh class. Only these four classes get their own anchors.
     */
    val flicker: Map<Int, LockAnchor> = mapOf(
        60 to LockAnchor(21.36, 11.89, 4, "2026-10-15.flicker-sim60"),
        90 to LockAnchor(23.67, 11.45, 4, "2026-10-15.flicker-sim60"),
        120 to LockAnchor(21.94, 11.38, 4, "2026-10-15.flicker-sim60"),
        144 to LockAnchor(22.58, 11.37, 4, "2026-10-15.flicker-sim60")
    )

    /**
     * getValue throws if the 60 key is removed, and that error would surface when the object first
     * initialises.
     */
    internal val flickerFallback = flicker.getValue(60)
}
