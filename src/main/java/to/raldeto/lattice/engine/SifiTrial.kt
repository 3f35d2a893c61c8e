package to.raldeto.lattice.engine

// ─── SIFI ──────────────────────────────────────────────────────────────

/** One SIFI trial: its record, parameters and response. */
internal class SifiTrial(val t: TrialRecord, val p: SifiParams, val r: SifiResponse)
