package to.raldeto.lattice.engine

/** A round's validity together with the bias and sensitivity rates behind it. */
class TwoEventGate(val validity: Validity, val biasRate: Double?, val sensitivityRate: Double?)
