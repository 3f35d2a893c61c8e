/*
 * Helpers shared by the engine tests. Two answer factories build SimAnswer values with one fixed
 * timing, simRounds runs rounds one after another on a single SimState, and assertScoredRound
 * checks a finalized round. Because simRounds derives its seeds from the state, repeated calls on
 * one state keep producing new seeds.
 */
package to.raldeto.lattice.engine

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue

/**
 * Shared driver for engine tests: rounds planned by a mode's controller and answered by a
 * simulated observer through [simulateRound], which finalizes them with [finalizeRound].
 */

/** Turns an observer `(params, rng) -> response` into a valid, timed answer for [simulateRound]. */
fun answering(observer: (TrialParams, Rng) -> TrialResponse): (TrialPlan, Rng, Int) -> SimAnswer =
    { plan, rng, _ ->
        SimAnswer(observer(plan.params, rng), 600.0, true, null, simTiming(0.0, 500.0, 900.0, 1500.0))
    }

/** Every trial times out (no answer), as a round the player walked away from. */
fun timingOut(mode: ModeId): (TrialPlan, Rng, Int) -> SimAnswer = { _, _, _ ->
    SimAnswer(TrialResponse.timedOut(mode), null, false, "timeout", simTiming(0.0, 500.0, 900.0, 1500.0))
}

/** Runs [rounds] rounds of [mode] on [state] (one session), each with its own seeds. */
fun simRounds(
    mode: EngineMode,
    rounds: Int,
    answer: (TrialPlan, Rng, Int) -> SimAnswer,
    state: SimState = SimState(),
    sessionId: String = "s0",
    practice: Boolean = false,
): List<SimRound> = List(rounds) {
    // Seeds come from how many rounds the state already holds. On a state with two rounds, the
    // next one uses "seed2" and rng seed 102.
    val n = state.rounds.size
    simulateRound(mode, state, SimOptions(seed = "seed$n", rngSeed = 100L + n,
        sessionId = sessionId, practice = practice), answer)
}

/** A finalized round is closed, carries its trials and summary, and counts as valid. */
fun assertScoredRound(r: SimRound) {
    val round = r.finalized.round
    assertTrue("invalid: ${round.invalidReasons}", round.valid)
    assertNotNull(round.endedAt)
    assertNotNull(round.summary)
    // The round lists its trial ids in the same order as the simulated trials.
    assertEquals(r.trials.map { it.id }, round.trialIds)
    assertTrue(r.trials.all { it.roundId == round.id })
}
