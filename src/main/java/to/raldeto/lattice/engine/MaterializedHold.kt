package to.raldeto.lattice.engine

/** A materialized hold trial: its params together with its points. */
data class MaterializedHold(val params: HoldParams, val points: List<XY>)
