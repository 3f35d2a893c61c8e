/*
 * Holds SRT trial parameters; EncodeDefault writes kind "srt" into serialized output even though
 * it equals the default.
 */
package to.raldeto.lattice.engine

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable

@Serializable
data class SrtParams(@EncodeDefault override val kind: String = "srt", val foreperiodMs: Double, val seed: String) : TrialParams
