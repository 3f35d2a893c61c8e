/*
 * Names the haptic output drivers. Each SerialName equals its rawValue, so the serialized form and
 * rawValue carry the same string.
 */
package to.raldeto.lattice.engine

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Haptic driver identifier. Wire format kebab-case. */
@Serializable
enum class HapticDriverId(val rawValue: String) {
    @SerialName("vibration-api")
    VIBRATION_API("vibration-api"),

    @SerialName("native-bridge")
    NATIVE_BRIDGE("native-bridge"),

    @SerialName("audio-chassis")
    AUDIO_CHASSIS("audio-chassis"),

    @SerialName("none")
    NONE("none"),

    @SerialName("core-haptics")
    CORE_HAPTICS("core-haptics"),
}
