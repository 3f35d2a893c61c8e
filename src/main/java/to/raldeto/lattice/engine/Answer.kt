package to.raldeto.lattice.engine

import kotlinx.serialization.Serializable

/**
 * A recorded answer:
 * - [Value] is an answer given, written as the bare value.
 * - [Unknown] is an answer that could not be read, written as `null`.
 * - [Timeout] is no answer at all; no key is written for it.
 */
@Serializable(with = AnswerSerializer::class)
public sealed interface Answer<out T> {
    /** An answer given. */
    public data class Value<T>(public override val value: T) : Answer<T>

    /** An answer that could not be read. Crosses the wire as `null`. */
    public data object Unknown : Answer<Nothing> {
        public override val value: Nothing? get() = null
    }

    /** No answer — absence, not data. */
    public data object Timeout : Answer<Nothing> {
        public override val value: Nothing? get() = null
    }

    /**
     * Unknown counts as answered; only Timeout does not.
     */
    public val answered: Boolean get() = this !is Timeout
    /**
     * Null for both Unknown and Timeout, so use `answered` or the type to tell them apart.
     */
    public val value: T?

    public companion object
}
