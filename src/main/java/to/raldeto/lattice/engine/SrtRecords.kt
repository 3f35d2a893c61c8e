/*
 * Casting accessors give the SRT variant, or null when the value is another type.
 */
package to.raldeto.lattice.engine

val TrialParams.srt: SrtParams? get() = this as? SrtParams
val TrialResponse.srt: SrtResponse? get() = this as? SrtResponse
