/*
 * Holds one pooled estimate as a serializable record: median and mean, two credible intervals, the
 * pooling settings used, and nullable named extras.
 */
package to.raldeto.lattice.engine

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class PooledEstimate(
    val median: Double,
    val mean: Double,
    /** 80% credible interval. */
    val ci80: List<Double>,
    /** 95% credible interval. */
    val ci95: List<Double>,
    val lock: Int,
    val validRounds: Int,
    val effectiveN: Double,
    val decay: Double,
    /** Median without decay weighting. */
    @EncodeDefault
    val unweightedMedian: Double? = null,
    val extras: Map<String, Double?>,
    val computedAt: String,
    @EncodeDefault
    val normsVersion: String? = null,
)
