package to.raldeto.lattice.engine

/** Invalid reasons that mean no answer was given, as opposed to a mistimed one. */
val noAnswerReasons: Set<String> = setOf("timeout", "no-response")

/**
 * The engagement gate over one round's trials. Returns `["timing"]` or `["no-answer"]` when too many
 * counted invalid trials occurred, else an empty list. In practice rounds it fails only when no trial
 * was valid and some had no answer.
 * @param counts whether an invalid trial's reason counts toward this gate's threshold.
 */
fun invalidTrialGate(
    roundTrials: List<TrialRecord>,
    counts: (String) -> Boolean,
    maxInvalid: Int,
    practice: Boolean
): List<String> {
    // A null reason reaches counts as "", so counts decides whether reasonless invalid trials
    // count.
    val counted = roundTrials.filter { !it.valid && counts(it.invalidReason ?: "") }
    // Counted trials that had no answer at all.
    val noAnswer = counted.count {
        it.invalidReason in noAnswerReasons
    }

    // Mistimed trials alone past maxInvalid fail as "timing", in practice rounds too.
    if (counted.size - noAnswer > maxInvalid) return listOf("timing")

    if (practice) {
        if (roundTrials.isEmpty() || roundTrials.any { it.valid }) return emptyList()
        return if (noAnswer > 0) listOf("no-answer") else emptyList()
    }
    if (counted.size <= maxInvalid) return emptyList()
    // Ties go to "timing": with maxInvalid 3, two timeouts and two mistimed trials give "timing".
    return listOf(if (noAnswer > counted.size - noAnswer) "no-answer" else "timing")
}

/** A `counts` test that accepts exactly the given reasons. */
fun countsReasons(reasons: List<String>): (String) -> Boolean = { it in reasons }
