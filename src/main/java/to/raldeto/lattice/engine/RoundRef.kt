package to.raldeto.lattice.engine

/**
 * Minimal round reference: the round's id, start, validity and practice flag.
 */
interface RoundRef {
    val id: String
    /**
     * This matches RoundRefStart.startedAt, but RoundRef does not extend that interface.
     */
    val startedAt: String
    val valid: Boolean
    val isPractice: Boolean
}
