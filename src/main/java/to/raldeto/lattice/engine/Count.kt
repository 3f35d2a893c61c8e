package to.raldeto.lattice.engine

// Everything in this file is pure: it only computes layouts, plans and values.
// Randomness comes from seeded Rngs, so a fixed seed reproduces the same dot
// positions, mask frames, round plan and keypad layout.

object Count {

  // region sizing + presentation colors
  const val regionWFracVw: Double = 0.60
  const val regionHFracSvh: Double = 0.50
  const val regionMaxWPx: Double = 560.0
  const val itemDiameterFrac: Double = 0.03
  const val minSpacingDiameters: Double = 2.5
  const val fixationClearanceDiameters: Double = 1.0
  const val foreground: String = "#ffffff"
  const val background: String = "#202020"

  // timing windows + mechanism constants
  const val responseEnableAfterTendMs: Double = 100.0
  const val responseTimeoutMs: Double = 3000.0
  const val placeMaxAttempts: Int = 400
  const val placeMaxRetries: Int = 20
  const val fixationMs: Double = 500.0
  const val practiceRevealMs: Double = 600.0
  const val maskMs: Double = 200.0
  const val itiMs: Double = 400.0
  const val exposureTargetMs: Double = 50.0
  const val maskRerandomEveryFrames: Int = 2
  const val maxInvalidTrials: Int = 2
  const val maxReplacementTrials: Int = 2

  // round composition
  const val trialsPerRound: Int = 9
  /**
   * This count plus the single sanity slot makes up trialsPerRound.
   */
  const val staircaseTrials: Int = 8
  const val sanityN: Int = 4

  // staircase bounds
  const val nMin: Int = 4
  const val nMax: Int = 10
  const val startN: Int = 5
  val laterStartClamp: Clamp = Clamp(4, 8)

  // burn-in
  const val burnInRounds: Int = 3
  const val firstRoundStartN: Int = 4
  const val sanityMissesToVoid: Int = 2
  const val sanityWindow: Int = 3

  // response format
  val keypad: List<String> = listOf("3", "4", "5", "6", "7", "8", "9", "10", "11", "?")
  const val reportAt: Double = 0.7

  // posterior
  val posterior: PsychometricConfig = Psychometric.enumeration
  const val upRule: Int = 1
  const val downRule: Int = 2

  val timingReasons: List<String> = listOf("dropped-frame", "timeout")

  // practice stage
  val practiceNs: List<Int> = listOf(4, 5, 6)

  // Beginner variant
  object Beginner {
    const val nMin: Int = 3
    const val nMax: Int = 7
    const val startN: Int = 3
    const val trials: Int = 8
    const val revealMs: Double = 900.0
    const val itemDiameterFrac: Double = 0.05
    const val exposureTargetMs: Double = 150.0
    const val variant: String = "beginner"
  }

  // invalid reasons that allow a replacement trial: timing invalids + "timeout"
  val replaceableReasons: Set<String> = timingInvalidReasons + "timeout"

  // valid N values
  val grid: List<Int> = (nMin..nMax).toList()

  val beginnerGrid: List<Int> = Beginner.nMin.rangeTo(Beginner.nMax).toList()

  // ── Pure logic: types ───────────────────────────────────────────────────────

  data class Clamp(val lo: Int, val hi: Int)

  // A dot center relative to the region center.
  data class Point(val x: Double, val y: Double)

  // One planned slot of a round; n is set only for the sanity slot.
  data class PlannedTrial(val index: Int, val kind: SlotKind, val n: Int?, val seed: String)

  enum class SlotKind(val rawValue: String) {
    STAIRCASE("staircase"),
    SANITY("sanity"),
    PRACTICE("practice"),
    BEGINNER("beginner"),
  }

  data class PlacementSpec(
    val n: Int,
    val region: PxSize,
    val diameter: Double,       // item diameter, px
    val minSpacing: Double,     // min center-to-center distance, px
    val fixationClearance: Double, // min center-to-fixation-center distance, px
    val maxAttempts: Int = placeMaxAttempts,
  )

  data class MaskLayout(
    val block: Double,
    val cols: Int,
    val rows: Int,
    val distinct: Int,
    val width: Double,
    val height: Double,
  ) {
    // Mask frame centered on the fixation point.
    fun origin(cx: Double, fixY: Double) = XY(cx - width / 2, fixY - height / 2)
  }

  data class Materialized(val params: EnumParams, val points: List<Point>)

  sealed interface FrameOp {
    data class Mask(val k: Int) : FrameOp
    data object Items : FrameOp
    data object Hold : FrameOp
  }

  data class ResponseWindow(val enableAt: Double, val timeoutAt: Double)

  // ── Positioning ─────────────────────────────────────────────────────────────

  // Place n item centers uniformly inside the region; returns null if a dot cannot be
  // placed within maxAttempts. The same seed reproduces the same positions.
  fun placeDots(seed: String, spec: PlacementSpec): List<Point>? {
    val rng = rngFromSeed(seed)
    val r = spec.diameter / 2
    /**
     * Shrinking by the radius keeps each whole dot inside the region, not just its center.
     */
    val shiftX = spec.region.w / 2 - r
    val shiftY = spec.region.h / 2 - r
    val placed = mutableListOf<Point>()
    /**
     * Distances are compared squared, so no square root is needed; with spacing 30 px, a gap under
     * 900 squared px clashes.
     */
    val sep2 = spec.minSpacing * spec.minSpacing
    val fix2 = spec.fixationClearance * spec.fixationClearance
    repeat(spec.n) {
      var ok = false
      for (attempt in 0 until spec.maxAttempts) {
        val x = (rng() * 2 - 1) * shiftX
        val y = (rng() * 2 - 1) * shiftY
        // Candidates too close to the fixation point are dropped, and each one still uses up an
        // attempt.
        if (x * x + y * y < fix2) continue
        var clash = false
        for (p in placed) {
          val dx = p.x - x
          val dy = p.y - y
          if (dx * dx + dy * dy < sep2) { clash = true; break }
        }
        if (!clash) {
          placed.add(Point(x, y)); ok = true; break
        }
      }
      // One dot that fails after maxAttempts voids the whole layout; partial placements are never
      // returned.
      if (!ok) return null
    }
    return placed
  }

  // The placed points together with the seed that produced them.
  data class Placed(val points: List<Point>, val seedUsed: String)

  fun placeDotsRobust(seed: String, spec: PlacementSpec, maxRetries: Int = placeMaxRetries): Placed? {
    // Tries up to maxRetries seeds; the first is the trial's own seed, later ones are "seed#i".
    for (i in 0 until maxOf(0, maxRetries)) {
      // Retry seeds come from the trial seed alone, so the retry that succeeds can be reproduced
      // from seedUsed. A maxRetries of zero or less returns null without trying.
      val s = if (i == 0) seed else "$seed#$i"
      val pts = placeDots(s, spec)
      if (pts != null) return Placed(pts, s)
    }
    return null
  }

  // ── Keypad ──────────────────────────────────────────────────────────────────

  // Answer values 3..11, optionally shuffled, followed by null for "?".
  fun keypadValues(shuffle: Rng? = null): List<Int?> {
    // The answers run one below nMin to one above nMax, so with 4 and 10 that is 3..11: nine
    // values plus "?" gives ten keys.
    val vals = (nMin - 1..(nMax + 1)).toList()
    val body = if (shuffle != null) shuffled(shuffle, vals) else vals
    return body + listOf(null) // "?"
  }

  // ── Concealment mask ────────────────────────────────────────────────────────

  // Mask frames: each holds cols*rows cells, each 0 or 1 with equal chance.
  fun maskFrames(seed: String, cols: Int, rows: Int, frames: Int): List<ByteArray> {
    // The ":mask" suffix keeps the mask stream apart from the placement stream of the same trial
    // seed.
    val rng = rngFromSeed("$seed:mask")
    return (0 until frames).map {
      // Cells take one draw each, frame by frame in order, so changing cols, rows or frames shifts
      // every later value.
      ByteArray(cols * rows) { if (rng() < 0.5) 0 else 1 }
    }
  }

  // ── Round plan assembly ─────────────────────────────────────────────────────
  // One sanity slot at a seeded random index; every other slot is a staircase trial.

  fun planRound(roundSeed: String, staircaseTrials: Int = Count.staircaseTrials, sanityN: Int = Count.sanityN): List<PlannedTrial> {
    // Sanity slot index drawn between 2 and staircaseTrials.
    val sanityIndex = randInt(rngFromSeed("$roundSeed:plan"), 2, staircaseTrials)
    val plan = ArrayList<PlannedTrial>()
    // The round has staircaseTrials plus one slots: 8 + 1 = 9, the same as trialsPerRound.
    for (i in 0 until staircaseTrials + 1) {
      val isSanity = i == sanityIndex
      val kind = if (isSanity) SlotKind.SANITY else SlotKind.STAIRCASE
      // The slot seed depends only on the index, so moving the sanity slot does not change the dot
      // layouts of the other slots.
      val seed = "$roundSeed:$i" // placement seed = roundSeed + ":" + index
      plan.add(PlannedTrial(i, kind, if (isSanity) sanityN else null, seed))
    }
    return plan
  }

}
