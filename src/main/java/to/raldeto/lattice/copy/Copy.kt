/*
 * Holds the app's fixed user-visible strings as constants and builds every interpolated phrase
 * through functions, so call sites pass only numbers, names or preformatted strings. Count phrases
 * use the singular wording only when the count is exactly one. The private rounds helper supplies
 * that wording to the pooled, today, session and counted-round lines. The version label reads
 * AppChannel on each call, so it follows the current build mode, while the other members keep no
 * state and return the same text for the same input. Decimal formatting goes through
 * String.format, which uses the default locale.
 */
package to.raldeto.lattice.copy

import kotlin.math.roundToInt
import to.raldeto.lattice.platform.AppChannel

/**
 * The one source for user-visible copy. Anything interpolating numbers or names is a
 * FUNCTION here, never a template at a call site, so the exact wording sits in one place.
 * Dev-badge words travel with the badge helpers ([version], [devTagLabel]); the
 * build-mode decision stays in [AppChannel].
 */
object Copy {
  // ── terms ──────────────────────────────────────────────────────────────────
  const val displayTitle = "Display"
  const val measureAgain = "Measure again"
  const val statusSetup = "SETUP NEEDED"

  const val devTag = "DEV"
  const val devTagLabel = "Dev build"

  const val notOnAndroidYet = "Not on Android yet"

  const val displayBelowMax = "The screen is running below its top rate (battery saver or heat). Timing uses the measured rate."

  // ── Android build notices ──────────────────────────────────────────────────
  const val androidNoNetwork =
    "This Android build has no network access at all: nothing leaves the phone."
  const val androidEarly =
    "This is an early Android build. The ten tests that need only the screen can be played. The six sound tests and Pulse are still to come."

  // ── chrome labels ──────────────────────────────────────────────────────────
  fun version(v: String) = if (AppChannel.isDev()) "Version $v · Dev" else "Version $v"
  fun stepOf(i: Int, n: Int) = "Step $i of $n"
  fun range(lo: String, hi: String) = "range $lo–$hi"
  fun pooledShort(n: Int) = "pooled over $n ${rounds(n)}"
  fun roundsPooled(n: Int) = "$n valid ${rounds(n)} pooled"
  fun roundsToday(n: Int) = "$n ${rounds(n)} today"
  /**
   * A null label falls back to today's wording, and the round count is always appended: label
   * "Morning" with n = 1 gives "Morning session · 1 round so far".
   */
  fun briefTitle(label: String?, n: Int) = (if (label == null) "Today’s session" else "$label session") + " · $n ${rounds(n)} so far"
  fun lockPct(p: Int) = "Lock $p%"
  fun lockAria(p: Int) = "Signal Lock $p percent; 80 means the range is as narrow as this measure is designed to get"
  fun playMode(name: String) = "Play $name (30 s)"
  /**
   * Follows the same singular rule as rounds, so 0 gives "0 tests" and only 1 gives "1 test".
   */
  fun testsCount(n: Int) = "$n ${if (n == 1) "test" else "tests"}"
  fun daysPlayed(n: Int, of: Int) = "$n of $of days"
  fun countedRounds(n: Int) = "$n counted ${rounds(n)}"
  fun roundsInPeriod(n: Int) = "$n ${rounds(n)}"
  fun measuresPlayed(n: Int) = "$n ${if (n == 1) "measure" else "measures"}"
  fun bestRoundLine(v: String, unit: String, date: String) = "Best round $v $unit · $date"
  fun fromTo(a: String, b: String, unit: String) = "$a → $b $unit"

  // ── display ────────────────────────────────────────────────────────────────
  fun statusDisplay(hz: Int) = "DISPLAY · $hz Hz"
  /**
   * The measured rate keeps two decimals while the ceiling is rounded to a whole number: 59.934
   * and 120.4 give "59.93 Hz measured · up to 120 Hz on this screen".
   */
  fun displayLine(measured: Double, max: Double) = "Display: ${"%.2f".format(measured)} Hz measured · up to ${max.roundToInt()} Hz on this screen"
  fun displayDetail(frameMs: Double, jitterMs: Double, samples: Int) =
    "Frame period ${"%.3f".format(frameMs)} ms · jitter ${"%.3f".format(jitterMs)} ms · $samples intervals"
  fun refreshTooLow(hz: Int) =
    "Your display is running at $hz Hz, which is too slow for accurate timing. Turn off battery saver / low power mode and try again."
  fun warmUp(i: Int, n: Int) = "Warm-up round $i of $n — not counted toward your baseline"
  fun thisRoundShort(median: String, unit: String) = "This round alone: $median $unit"

  // ── measure-card annotations ───────────────────────────────────────────────
  fun checks(k: Int, n: Int) = "check trials $k/$n"
  fun exactCount(k: Int, n: Int) = "$k of $n counted exactly"

  /**
   * shortPct is the short-gap accuracy and longPct the long-gap one, both as whole percents.
   */
  fun blinkEarly(shortPct: Int, longPct: Int) = "Blink depth needs about 10 rounds to settle. So far: " +
    "second-target accuracy $shortPct% at short gap, $longPct% at long gap."
  fun blinkFirstRight(k: Int, n: Int) = "first number right in $k of $n"
  fun blinkThisRoundRough(v: String) = "This round alone: $v pp (very rough)"

  fun bindEarly(feature: Int, swap: Int) = "Binding cost needs about 10 rounds to settle. " +
    "So far: a new color or shape spotted $feature% of the time, two colors swapped $swap%."
  fun bindHonesty(fHits: Int, fN: Int, sHits: Int, sN: Int, checkOk: Boolean?) =
    "feature $fHits/$fN · swap $sHits/$sN" + when (checkOk) {
      // A null checkOk drops the check segment entirely instead of showing 0/1.
      true -> " · check 1/1"; false -> " · check 0/1"; null -> ""
    }

  // flicker, tap and sync lines
  fun flickerFrameNote(frameMs: String) = "±1 frame (${frameMs} ms on this display)"
  fun tapCardLine(median: Int, lapses: Int) = "Tap check: $median ms · $lapses slow ${if (lapses == 1) "tap" else "taps"}"
  fun tapEarlyTaps(n: Int) = "$n early ${if (n == 1) "tap" else "taps"} — they don’t count."
  fun syncMeanAsyncLine(signedMs: Double): String {
    // Rounds the magnitude half up before choosing the wording, so -2.5 becomes a 3 ms lead, while
    // anything under 0.5 in either direction rounds to 0 and takes the on-average branch before
    // the sign is looked at.
    val abs = Math.floor(Math.abs(signedMs) + 0.5).toInt()
    return when {
      abs == 0 -> "taps land on the clicks on average"
      signedMs < 0 -> "taps lead the clicks by $abs ms on average"
      else -> "taps follow the clicks by $abs ms on average"
    }
  }
  /**
   * The block plural follows total and the beat plural follows missed, so valid 1, total 1, missed
   * 0 reads "1/1 valid block · 0 missed beats".
   */
  fun syncBlocks(valid: Int, total: Int, missed: Int) =
    "$valid/$total valid ${if (total == 1) "block" else "blocks"} · $missed missed ${if (missed == 1) "beat" else "beats"}"

  // equivalents and reveals
  fun paceMsEquivalent(ms: String) = "≈ $ms ms on a 300 ms interval"
  fun beatMsEquivalent(ms: String) = "≈ $ms ms on a 500 ms beat"
  /**
   * Only 2 and 3 get their own ordinals, and every other value, 1 or 5 included, yields "4th";
   * beatReveal and beatGapLabel both inherit this.
   */
  fun beatOrdinal(k: Int) = when (k) { 2 -> "2nd"; 3 -> "3rd"; else -> "4th" }
  fun beatReveal(k: Int) = "The ${beatOrdinal(k)} gap was the long one"
  fun beatGapLabel(k: Int) = "${beatOrdinal(k)} gap"
  fun maskReveal(dir: String) = "The gap was $dir"
  fun countReveal(n: Int) = "There were $n"
  fun blinkReveal(a: String, b: String) = "The numbers were $a and $b"
  fun traceReveal(d: String) = "The marked digit was $d"
  fun mergeCell(row: Int, column: Int) = "Row $row column $column"

  /**
   * Singular only for exactly 1, so zero and negative counts take the plural.
   */
  private fun rounds(n: Int) = if (n == 1) "round" else "rounds"
}
