@file:JvmName("AnswerKt")

package to.raldeto.lattice.engine

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive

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
