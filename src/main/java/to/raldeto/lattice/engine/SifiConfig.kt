package to.raldeto.lattice.engine

/** Build the 14-slot trial sequence for the SIFI round: two leading 1F2B slots, then seven more
 *  1F2B slots with five shuffled 2F2B/1F1B slots placed into five of the eight gaps around them. */
fun buildRoundSlots(rng: Rng): List<SifiSlot> {
    // Take 5 of the 8 gap positions and sort them, so middle slots go in gap order. The 5 must
    // equal the middle list's size (3 + 2). With fewer entries middle[m++] goes out of range; with
    // more, some are never placed.
    val middleIdx = shuffled(rng, (0..7).toList()).take(5).sorted()
    val middle = shuffled(
        rng,
        List(Sifi.trialsTwoFlash) { SifiSlot.TWO_FLASH_TWO_BEEPS } +
                List(Sifi.trialsCatch1F1B) { SifiSlot.ONE_FLASH_ONE_BEEP },
    )

    val slots = arrayListOf(SifiSlot.ONE_FLASH_TWO_BEEPS, SifiSlot.ONE_FLASH_TWO_BEEPS)
    var m = 0
    // Gap i comes before the i-th of seven further 1F2B slots. Gap 7 comes after the last one and
    // adds none, giving 2 + 7 + 5 = 14 slots.
    for (i in 0..7) {
        if (i in middleIdx) slots.add(middle[m++])
        if (i < 7) slots.add(SifiSlot.ONE_FLASH_TWO_BEEPS)
    }
    return slots
}

/** Build the 6-trial practice: 1F1B · 2F2B easy · 1F1B · 2F2B standard · then two 1F2B. */
fun buildPracticeSlots(): List<PracticeSlot> = listOf(
    PracticeSlot(SifiSlot.ONE_FLASH_ONE_BEEP, PracticeGap.NONE),
    PracticeSlot(SifiSlot.TWO_FLASH_TWO_BEEPS, PracticeGap.EASY),
    PracticeSlot(SifiSlot.ONE_FLASH_ONE_BEEP, PracticeGap.NONE),
    PracticeSlot(SifiSlot.TWO_FLASH_TWO_BEEPS, PracticeGap.STANDARD),
    PracticeSlot(SifiSlot.ONE_FLASH_TWO_BEEPS, PracticeGap.STANDARD),
    PracticeSlot(SifiSlot.ONE_FLASH_TWO_BEEPS, PracticeGap.STANDARD),
)

/** ITI per trial — uniform in the ITI range, rounded, one per trial. */
fun buildItis(rng: Rng, n: Int): List<Double> =
    List(n) { jsRound(randUniform(rng, Sifi.itiMinMs, Sifi.itiMaxMs)) }
