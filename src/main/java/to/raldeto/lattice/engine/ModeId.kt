/*
 * Names each launcher mode by a fixed string, used both as its serialized form and for lookup from
 * a raw string.
 */
package to.raldeto.lattice.engine

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The launcher modes, each serialized as its raw value.
 */
@Serializable
enum class ModeId(val rawValue: String) {
    /**
     * Each entry's SerialName and rawValue hold the same string; changing one alone makes the
     * serialized value differ from what fromRawValue accepts.
     */
    @SerialName("sifi") SIFI("sifi"),
    @SerialName("enum") ENUM("enum"),
    @SerialName("blink") BLINK("blink"),
    @SerialName("srt") SRT("srt"),
    @SerialName("hold") HOLD("hold"),
    @SerialName("inspect") INSPECT("inspect"),
    @SerialName("gap") GAP("gap"),
    @SerialName("flicker") FLICKER("flicker"),
    @SerialName("osm") OSM("osm"),
    @SerialName("merge") MERGE("merge"),
    @SerialName("order") ORDER("order"),
    @SerialName("pace") PACE("pace"),
    @SerialName("trace") TRACE("trace"),
    @SerialName("sync") SYNC("sync"),
    @SerialName("bind") BIND("bind"),
    @SerialName("beat") BEAT("beat"),
    @SerialName("haptic-left") HAPTIC_LEFT("haptic-left"),
    @SerialName("haptic-right") HAPTIC_RIGHT("haptic-right");

    companion object {
        /**
         * The match is exact and case-sensitive; an unknown string yields null rather than
         * throwing, unlike valueOf.
         */
        fun fromRawValue(raw: String): ModeId? = entries.firstOrNull { it.rawValue == raw }
    }
}
