/*
 * Enumerates four audio-clock method values, each serialized under a SerialName equal to its
 * rawValue, so JSON text and rawValue always match.
 */
package to.raldeto.lattice.engine

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class AudioClockMethod(val rawValue: String) {
    @SerialName("outputTimestamp") OUTPUT_TIMESTAMP("outputTimestamp"),
    @SerialName("currentTimeMinusLatency") CURRENT_TIME_MINUS_LATENCY("currentTimeMinusLatency"),
    @SerialName("hostTime") HOST_TIME("hostTime"),
    @SerialName("none") NONE("none");
}
