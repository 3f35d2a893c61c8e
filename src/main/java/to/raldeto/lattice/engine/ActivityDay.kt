package to.raldeto.lattice.engine

/** Activity for one date: `counted` and `played` trial counts. */
data class ActivityDay(val date: String, val counted: Int, val played: Int)
