package to.raldeto.lattice.engine

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable

/**
 * Summary of a scored round. Dispatch is content-based: the `kind`
 * discriminator picks the concrete variant (see [RoundSummarySerializer]).
 */
@Serializable(with = RoundSummarySerializer::class)
sealed interface RoundSummary {
    /** Discriminator — picks the concrete summary variant on decode. */
    val kind: String
}
