/*
 * Serializable parameters of one enumeration trial. kind is written to output even when left at
 * its default, while level is never written, so a decoded copy always has level null.
 */
package to.raldeto.lattice.engine

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class EnumParams(
  @EncodeDefault override val kind: String = "enum",
  val n: Int,
  val exposureFrames: Int,
  val maskFrames: Int,
  val positions: List<List<Double>>,
  val seed: String,
  val sanityTrial: Boolean,
  val seedUsed: String,
  val regionPx: PxSize,
  val diameterPx: Double,
  @EncodeDefault(EncodeDefault.Mode.NEVER) val level: String? = null,
) : TrialParams
