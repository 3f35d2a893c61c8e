/*
 * Checks that round, trial and session records come back equal after encoding to latticeJson and
 * decoding again. It also checks that unset optional session fields are omitted from the output
 * and that an unknown params kind makes decoding fail. The round and trial lists come from one
 * simulated round each of three modes, all in one SimState, so the lists mix several params kinds.
 */
package to.raldeto.lattice.engine

import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test

/** Rounds, trials and sessions as the store writes them survive a trip through latticeJson. */
class RecordsJsonTest {
    /**
     * Encodes to a string and decodes with the same serializer; the assertions then compare the
     * result by data-class equality.
     */
    private fun <T> roundTrip(serializer: kotlinx.serialization.KSerializer<T>, value: T): T =
        latticeJson.decodeFromString(serializer, latticeJson.encodeToString(serializer, value))

    @Test
    fun recordsSurviveAJsonRoundTrip() {
        val state = SimState()
        simRounds(beatMode, 1, answering(Beat.observer()), state)
        simRounds(paceMode, 1, answering(Pace.observer()), state)
        simRounds(orderMode, 1, answering(Order.observer()), state)

        assertEquals(state.rounds, roundTrip(ListSerializer(RoundRecord.serializer()), state.rounds))
        assertEquals(state.trials, roundTrip(ListSerializer(TrialRecord.serializer()), state.trials))

        // The !! asserts that the three simulated rounds left a pooled estimate, which is then
        // reused as the session's order estimate.
        val pooled = state.pooled!!
        val session = SessionRecord(
            id = "s0", profileId = "p0", date = "2026-01-01", startedAt = simStartedAt(0), tLabel = TLabel.MID,
            notes = SessionNotes(caffeine = true, text = "late"),
            control = SrtRoundSummary(medianRtMs = 310.0, lapses = 1, falseStarts = 0, inputMethod = InputMethod.TOUCH),
            device = DeviceInfo.simulated(120.0), pooledAtEnd = mapOf("order" to pooled),
            sessionScoped = mapOf("order" to pooled), stateTag = "no-change",
            stateTagDetail = StateTagDetail("b", 0.02, listOf(ModeId.ORDER)), roundIds = state.rounds.map { it.id },
        )
        assertEquals(session, roundTrip(SessionRecord.serializer(), session))
        // Unset optional session fields are left out rather than written as null.
        val bare = latticeJson.encodeToJsonElement(SessionRecord.serializer(),
            session.copy(sessionScoped = null, stateTagDetail = null)).jsonObject
        // Neither key may appear in the encoded object, not even with a null value.
        assertFalse("sessionScoped" in bare || "stateTagDetail" in bare)
    }

    @Test
    fun unknownKindsAreRejected() {
        val trial = latticeJson.encodeToJsonElement(TrialRecord.serializer(),
            SimState().also { simRounds(beatMode, 1, answering(Beat.observer()), it) }.trials[0]).jsonObject
        // Only the kind field of params is replaced, and the rest of the trial is left valid, so
        // the decode failure can come only from the unknown kind.
        val params = JsonObject(trial.getValue("params").jsonObject + ("kind" to JsonPrimitive("nope")))
        val bad = JsonObject(trial + ("params" to params))
        // Decoding must throw SerializationException rather than fall back to some other kind.
        assertThrows(SerializationException::class.java) {
            latticeJson.decodeFromJsonElement(TrialRecord.serializer(), bad)
        }
    }
}
