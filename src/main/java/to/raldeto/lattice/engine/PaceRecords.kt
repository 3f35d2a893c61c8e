/*
 * Downcasts generic trial params and responses to pace types, giving null for any other type.
 */
package to.raldeto.lattice.engine

val TrialParams.pace: PaceParams? get() = this as? PaceParams
val TrialResponse.pace: PaceResponse? get() = this as? PaceResponse
