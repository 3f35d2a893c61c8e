package to.raldeto.lattice.engine

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/** Optional confound flags for a session, plus free text. All fields are always encoded. */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class SessionNotes(
    @EncodeDefault val caffeine: Boolean = false,       // caffeine taken
    @EncodeDefault val poorSleep: Boolean = false,      // poor sleep last night
    @EncodeDefault val exercised: Boolean = false,      // exercised before
    @EncodeDefault val text: String = "",               // free text (optional)
)
