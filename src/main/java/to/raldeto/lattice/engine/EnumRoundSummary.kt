/*
 * Holds one round's enumeration summary: span estimate, trial and correct counts, report errors
 * and an optional wrapped sanity outcome, serialized by EnumRoundSummarySerializer.
 */
package to.raldeto.lattice.engine

import kotlinx.serialization.Serializable

@Serializable(with = EnumRoundSummarySerializer::class)
data class EnumRoundSummary(
    override val kind: String = "enum",
    val roundSpanMedian: Double?,
    val roundSpanCi80: List<Double>?,
    val trials: Int,
    val correct: Int,
    val meanAbsError: Double?,
    val signedError: Double?,
    val sanityCorrect: Null<Boolean?>?
) : RoundSummary
