package to.raldeto.lattice.app

import to.raldeto.lattice.engine.ModeId
import to.raldeto.lattice.engine.PooledEstimate
import to.raldeto.lattice.engine.isNewBest

/**
 * Standout note for a test's results screen: it frames the session against typical adult
 * ranges and the person's own pooled history.
 */
sealed interface Standout {
    val eyebrow: String
        get() = when (this) {
            is Typical -> "Beyond the typical range"
            is Best -> "Your best yet"
            Locked -> "Locked in"
        }

    val line: String
        get() = when (this) {
            is Typical -> text
            is Best -> text
            Locked -> "Locked in: your range is now as narrow as this measure is designed to get."
        }

    /** This session's 80% CI is beyond the typical adult range for the measure. */
    data class Typical(val text: String) : Standout

    /** A new personal best. */
    data class Best(val text: String) : Standout

    /** The lock score just reached 80. */
    data object Locked : Standout

    companion object {
        /**
         * The single highest-ranked note, or `null` (no card). Called with the **prior** session's pooled estimate as [prev]
         * (typical needs a baseline that wasn't already beyond; lock diffs against it) and the session's own pooled estimate as [now].
         *
         * Nothing is shown unless [postBurnIn] is set, nor when [isControl] is set. [weakIllusion] suppresses the SIFI `Typical` note.
         */
        fun pick(
            mode: ModeId,
            prev: PooledEstimate?,
            now: PooledEstimate,
            postBurnIn: Boolean,
            weakIllusion: Boolean,
            isControl: Boolean,
        ): Standout? {
            // These gates come first, so a control or pre-burn-in session never yields a card,
            // whatever the estimates say.
            if (!postBurnIn || isControl) return null
            // BLINK and BIND only count estimates flagged with `extras["settled"] == 1`.
            fun settledOf(e: PooledEstimate) = if (e.extras["settled"] == 1.0) e else null
            val settledRequired = mode == ModeId.BLINK || mode == ModeId.BIND
            // This returns before any check, so an unsettled current estimate blocks all three
            // notes.
            if (settledRequired && settledOf(now) == null) return null // no settled estimate this session → suppress
            val nowE = now
            // For BLINK and BIND an unsettled prior becomes null and counts as no baseline:
            // Typical may still fire, Locked cannot.
            val prevE = if (settledRequired) prev?.let(::settledOf) else prev

            // Typical — this session's interval is beyond the typical adult range and, with no prior or a prior that wasn't beyond.
            typicalEdge(mode)?.let { (x, lo) ->
                if (mode == ModeId.SIFI && weakIllusion) return@let
                // Only a first crossing counts: a null prior is treated as not beyond, and a prior
                // already beyond suppresses the note. Typical outranks Best and Locked.
                typicalLine(mode)?.let { line ->
                    if (nowE.beyond(x, lo) && if (prevE != null) !prevE.beyond(x, lo) else true) return Typical(line)
                }
            }

            // Best / Locked. OSM gets no best note.
            bestLine(mode)?.let { line -> if (mode != ModeId.OSM && isNewBest(prevE, nowE, mode, postBurnIn)) return Best(line) }
            // This needs a prior below 80, so a first session that is already at 80 or above never
            // shows Locked.
            if (nowE.lock >= 80 && prevE != null && prevE.lock < 80) return Locked
            return null
        }

        /** The edge of the typical adult range per measure and whether "beyond" means below it. */
        private fun typicalEdge(m: ModeId): Pair<Double, Boolean>? = when (m) {
            // The whole 80% CI must clear the edge: SIFI ci80 [45, 58] is beyond 60, but [55, 65]
            // is not.
            ModeId.SIFI -> 60.0 to true // beyond if CI sits BELOW 60
            ModeId.ENUM -> 6.0 to false // beyond if CI sits ABOVE 6 items
            ModeId.BLINK -> 0.2 to true
            ModeId.HOLD -> 4.0 to false
            ModeId.INSPECT -> 40.0 to true
            else -> null
        }

        /** Does [this] sit entirely past the typical edge [x] (below it iff [lo])? */
        private fun PooledEstimate.beyond(x: Double, lo: Boolean): Boolean = if (lo) ci80[1] < x else ci80[0] > x

        private fun typicalLine(m: ModeId): String? = when (m) {
            ModeId.SIFI -> "Wow — your binding window is tighter than most untrained adults show (about 60–120 ms)."
            ModeId.ENUM -> "Wow — you count more at a glance than most untrained adults (about 4–6 items)."
            ModeId.BLINK -> "Wow — your blink is shallower than most untrained adults show (about 20–40 pp)."
            ModeId.HOLD -> "Wow — you hold more than most adults (about 3–4 items)."
            ModeId.INSPECT -> "Wow — you’re really fast at this: quicker than the 40–100 ms most adults need."
            else -> null
        }

        /**
         * Modes without a line here never get a Best note, even on a new best.
         */
        private fun bestLine(m: ModeId): String? = when (m) {
            ModeId.SIFI -> "Wow — your tightest binding window yet."
            ModeId.ENUM -> "Wow — your biggest count span yet."
            ModeId.BLINK -> "Wow — your shallowest blink yet."
            ModeId.HOLD -> "Wow — the most items you’ve held yet."
            ModeId.INSPECT -> "Wow — your fastest inspection time yet."
            ModeId.ORDER -> "Wow — your finest order threshold yet."
            ModeId.PACE -> "Wow — your finest pace threshold yet."
            ModeId.BEAT -> "Wow — your finest beat threshold yet."
            ModeId.SYNC -> "Wow — your steadiest tapping yet."
            ModeId.HAPTIC_LEFT, ModeId.HAPTIC_RIGHT -> "Wow — your finest pulse window yet."
            else -> null
        }
    }
}
