/*
 * Holds a serializable profile record: identity, timestamps, settings, flags and a cache of pooled
 * estimates keyed by string.
 */
package to.raldeto.lattice.engine

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class ProfileRecord(
    val id: String,
    val createdAt: String,
    @EncodeDefault
    val consentAt: String? = null,
    val appVersionAtCreation: String,
    @EncodeDefault
    val studyCode: String? = null,
    val settings: ProfileSettings,
    val flags: Flags,
    val cache: Cache
) {
    @Serializable
    data class Flags(
        val sifiWeakIllusion: Boolean
    )

    @Serializable
    data class Cache(
        val pooled: Map<String, PooledEstimate>
    )
}
