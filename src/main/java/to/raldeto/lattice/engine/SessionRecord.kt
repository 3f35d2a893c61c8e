package to.raldeto.lattice.engine

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * Immutable record of one session.
 *
 * Optional fields marked with a plain `@EncodeDefault` are always written;
 * `sessionScoped` and `stateTagDetail` are omitted when null.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class SessionRecord(
    val id: String,
    val profileId: String,
    val date: String,
    override val startedAt: IsoTimestamp,
    @EncodeDefault val lastRoundAt: IsoTimestamp? = null,
    @EncodeDefault val tLabel: TLabel? = null,
    val notes: SessionNotes,
    @EncodeDefault val control: SrtRoundSummary? = null,
    /** Device snapshot for this session; null when the field is absent. */
    @EncodeDefault val device: DeviceInfo? = null,
    /** Pooled state per class at the end of the session. */
    val pooledAtEnd: Map<String, PooledEstimate>,
    /** Per-class estimate limited to the rounds of this session. */
    @EncodeDefault(EncodeDefault.Mode.NEVER) val sessionScoped: Map<String, PooledEstimate>? = null,
    @EncodeDefault val stateTag: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val stateTagDetail: StateTagDetail? = null,
    val roundIds: List<String>,
) : RoundRefStart
