/*
 * Casting accessors that return the specific subtype, or null when the value holds a different
 * subtype.
 */
package to.raldeto.lattice.engine

val TrialParams.gap: GapParams? get() = this as? GapParams
val TrialParams.flicker: FlickerParams? get() = this as? FlickerParams
val TrialParams.haptic: HapticParams? get() = this as? HapticParams
val TrialResponse.oneTwo: OneTwoResponse? get() = this as? OneTwoResponse
val RoundSummary.twoEvent: TwoEventRoundSummary? get() = this as? TwoEventRoundSummary
