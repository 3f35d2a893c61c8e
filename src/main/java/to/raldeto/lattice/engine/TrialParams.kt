/*
 * Common type for every trial's parameters; JSON decoding picks the concrete type from its kind
 * tag.
 */
package to.raldeto.lattice.engine

import kotlinx.serialization.Serializable

@Serializable(with = TrialParamsSerializer::class)
sealed interface TrialParams {
  /**
   * TrialParamsSerializer matches this tag; an unlisted value fails to decode.
   */
  val kind: String
}
