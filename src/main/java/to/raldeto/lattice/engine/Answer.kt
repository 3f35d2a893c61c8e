package to.raldeto.lattice.engine

import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive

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

/** Read a string [Answer]: a missing key is [Answer.Timeout], `null` is [Answer.Unknown]. */
public fun JsonObject.decodeStringAnswer(key: String): Answer<String> {
    val element = this[key]
    return when {
        // A missing key and an explicit null decode to different answers, so the key check must
        // come first.
        element == null -> Answer.Timeout
        element is JsonNull -> Answer.Unknown
        // Numbers, booleans, arrays and objects throw rather than being read as strings.
        element is JsonPrimitive && element.isString -> Answer.Value(element.content)
        else -> throw SerializationException("$key: expected a string or null, got $element")
    }
}

/** The encode mirror of [decodeStringAnswer]: a timeout writes no key. */
public fun JsonObjectBuilder.encodeStringAnswer(key: String, a: Answer<String>) {
    when (a) {
        Answer.Unknown -> put(key, JsonNull)
        // Writes no key, so decoding the result gives Timeout again.
        Answer.Timeout -> Unit
        is Answer.Value -> put(key, JsonPrimitive(a.value))
    }
}
