package to.raldeto.lattice.engine

/** A round reference that only carries the round's start. */
interface RoundRefStart {
    /**
     * This is the only member. RoundRef declares its own startedAt and is not a subtype of this.
     */
    val startedAt: String
}
