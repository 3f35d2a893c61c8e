/*
 * Casts that expose enumeration records from the general engine types, giving null for any other
 * subtype.
 */
package to.raldeto.lattice.engine

val TrialParams.enumeration: EnumParams? get() = this as? EnumParams

val TrialResponse.enumeration: EnumResponse? get() = this as? EnumResponse

val RoundSummary.enumeration: EnumRoundSummary? get() = this as? EnumRoundSummary
