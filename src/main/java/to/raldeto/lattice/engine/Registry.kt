/*
 * Maps each ModeId to its EngineMode, with null for the two haptic ids, and groups some ids into
 * two status sets. The when has no else branch, so any new ModeId value needs a branch here.
 */
package to.raldeto.lattice.engine

// =====================================================================
// Mode registry.
// =====================================================================

/** The engine mode for an id; haptic ids have none. */
fun engineMode(id: ModeId): EngineMode? = when (id) {
    // Builds a new SifiMode on every call.
    ModeId.SIFI -> SifiMode()
    ModeId.MERGE -> mergeMode
    ModeId.HOLD -> holdMode
    ModeId.INSPECT -> inspectMode
    ModeId.OSM -> osmMode
    ModeId.ORDER -> orderMode
    ModeId.PACE -> paceMode
    ModeId.BEAT -> beatMode
    ModeId.TRACE -> traceMode
    ModeId.BIND -> bindMode
    ModeId.BLINK -> blinkMode
    ModeId.SRT -> srtMode
    ModeId.ENUM -> enumMode
    ModeId.FLICKER -> flickerMode
    ModeId.GAP -> gapMode
    ModeId.SYNC -> syncMode
    // Callers must handle null for both haptic ids.
    ModeId.HAPTIC_LEFT, ModeId.HAPTIC_RIGHT -> null
}

val pendingValidationModes: Set<ModeId> = setOf(ModeId.HOLD, ModeId.INSPECT, ModeId.OSM)

/**
 * This set shares no id with pendingValidationModes.
 */
val experimentalModes: Set<ModeId> = setOf(
    ModeId.ORDER, ModeId.PACE, ModeId.BEAT, ModeId.MERGE, ModeId.TRACE, ModeId.BIND, ModeId.SYNC,
)
