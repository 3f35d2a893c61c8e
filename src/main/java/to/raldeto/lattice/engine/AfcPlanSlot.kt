package to.raldeto.lattice.engine

/** A slot built by a round's plan: its kind plus attributes passed on to the trial params. */
data class AfcPlanSlot(val kind: AfcSlotKind, val attrs: Map<String, JSONValue>)
