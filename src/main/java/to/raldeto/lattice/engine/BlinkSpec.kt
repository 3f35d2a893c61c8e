/*
 * Describes how a stream is laid out: its length, the range where T1 may fall, the lags after it,
 * and the two item pools.
 */
package to.raldeto.lattice.engine

data class BlinkSpec(
    val streamLength: Int,
    val t1PosMin: Int,
    val t1PosMax: Int,
    val shortLags: List<Int>,
    val longLag: Int,
    val distractors: String,
    val targets: String
) {
    companion object {
        /**
         * Default layout: 18 items, letters as distractors, digits as targets, and a long lag of
         * 8.
         */
        val standard = BlinkSpec(
            streamLength = 18,
            t1PosMin = 5,
            t1PosMax = 8,
            shortLags = Blink.shortLags,
            longLag = 8,
            distractors = "BCDFGHJKLMNPRSTVWXYZ",
            targets = "23456789"
        )
    }
}
