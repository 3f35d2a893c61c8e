/*
 * Holds one trial's settings of kind "osm" as a serializable TrialParams.
 */
package to.raldeto.lattice.engine

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * EncodeDefault writes kind and staircaseIndex into encoded output even at their defaults, so an
 * unset staircaseIndex is emitted as null.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class OsmParams(
    @EncodeDefault
    override val kind: String = "osm",
    val trailFrames: Int,    val trailMs: Double,
    val ringFrames: Int,    val isCheck: Boolean,
    val isStaircase: Boolean,
    // Index used in staircase mode; null when not set.
    @EncodeDefault
    val staircaseIndex: Int? = null,
    val targetIndex: Int,    val gaps: List<GapDirection>,
    val rotationDeg: Double,
    val seed: String,
) : TrialParams
