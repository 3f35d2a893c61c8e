/*
 * Holds arbitrary JSON as a closed Kotlin tree and converts it to and from kotlinx.serialization's
 * JsonElement, recursing through arrays and objects. JSONValueSerializer uses these conversions,
 * so the tree is written as ordinary JSON. Typed accessors return null on a case mismatch, which
 * lets callers chain lookups such as v["a"]?.int. Every number passes through Double, so integers
 * are not kept as a separate case.
 */
package to.raldeto.lattice.engine

import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

/**
 * Schema-free, recursive JSON value.
 *
 * A JSON-shaped sum with four scalar cases and two collections. `Num` is a
 * single `Double`; there is no separate integer case.
 */
@Serializable(with = JSONValueSerializer::class)
sealed interface JSONValue {
    data object Null : JSONValue
    data class Bool(val value: Boolean) : JSONValue
    data class Num(val value: Double) : JSONValue
    data class Str(val value: String) : JSONValue
    data class Arr(val items: List<JSONValue>) : JSONValue
    data class Obj(val fields: Map<String, JSONValue>) : JSONValue

    /**
     * Each accessor yields null instead of failing when the case does not match, so a Str holding
     * "5" gives null from number.
     */
    val number get() = (this as? Num)?.value
    /**
     * Truncates toward zero, so Num(2.9) gives 2 and Num(-2.9) gives -2.
     */
    val int get() = number?.toInt()
    val string get() = (this as? Str)?.value
    val bool get() = (this as? Bool)?.value
    val array get() = (this as? Arr)?.items
    /**
     * A JSON null that is present gives Null, while a missing key or a non-object receiver gives
     * Kotlin null.
     */
    operator fun get(key: String): JSONValue? = (this as? Obj)?.fields?.get(key)

    companion object {
        fun num(v: Int?): JSONValue = if (v == null) Null else Num(v.toDouble())
        fun num(v: Double?): JSONValue = if (v == null) Null else Num(v)
        fun nums(v: List<Double>): JSONValue = Arr(v.map { Num(it) })
        fun str(v: String?): JSONValue = if (v == null) Null else Str(v)

        fun <T> from(serializer: SerializationStrategy<T>, v: T): JSONValue =
            fromElement(latticeJson.encodeToJsonElement(serializer, v))

        fun fromElement(e: JsonElement): JSONValue = when (e) {
            is JsonNull -> Null
            is JsonArray -> Arr(e.map { fromElement(it) })
            is JsonObject -> Obj(e.mapValues { fromElement(it.value) })
            is JsonPrimitive -> when {
                // Quoted text is checked first, so the string "true" stays Str and does not become
                // Bool.
                e.isString -> Str(e.content)
                else -> {
                    val b = e.booleanOrNull
                    val d = e.doubleOrNull
                    when {
                        b != null -> Bool(b)
                        // A literal 3 becomes Num(3.0), and whole numbers above 2^53 may lose
                        // precision.
                        d != null -> Num(d)
                        else -> throw IllegalArgumentException("not a JSON value: ${e.content}")
                    }
                }
            }
        }

        // Num is written from its Double, so Num(3.0) comes out as 3.0, not 3.
        fun toElement(v: JSONValue): JsonElement = when (v) {
            JSONValue.Null -> JsonNull
            is JSONValue.Bool -> JsonPrimitive(v.value)
            is JSONValue.Num -> JsonPrimitive(v.value)
            is JSONValue.Str -> JsonPrimitive(v.value)
            is JSONValue.Arr -> JsonArray(v.items.map { toElement(it) })
            is JSONValue.Obj -> JsonObject(v.fields.mapValues { toElement(it.value) })
        }
    }
}
