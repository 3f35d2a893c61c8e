/*
 * Reads the string "kind" tag from serialized JSON and exposes typed views of params, responses
 * and summaries through safe casts; the two kind sets are empty, so no kind is marked unreadable.
 */
package to.raldeto.lattice.engine

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Trial-parameter kinds this build cannot read: none. */
internal val unavailableParamsKinds: Set<String> = emptySet()

/** Summary kinds this build cannot read: none. */
internal val unavailableSummaryKinds: Set<String> = emptySet()

// --- small helpers --------------------------------------------------------------

internal fun kindOf(element: JsonElement, what: String): String {
    val kind = (element as? JsonObject)?.get("kind") as? JsonPrimitive
    // A non-object element, a missing "kind" or a non-string kind such as {"kind": 3} all raise
    // SerializationException, with `what` naming the element.
    if (kind == null || !kind.isString)
        throw SerializationException("$what without a kind")
    return kind.content
}

/**
 * Each view yields null instead of throwing when the value is a different subtype.
 */
val TrialParams.merge: MergeParams?   get() = this as? MergeParams
val TrialResponse.merge: MergeResponse? get() = this as? MergeResponse
val RoundSummary.srt: SrtRoundSummary? get() = this as? SrtRoundSummary
val RoundSummary.threshold: ThresholdRoundSummary? get() = this as? ThresholdRoundSummary
