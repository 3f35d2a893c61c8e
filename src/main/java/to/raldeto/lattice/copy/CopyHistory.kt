package to.raldeto.lattice.copy

/** The chart's title for a measure. */
fun Copy.chartTitle(measure: String): String = "$measure by session"

/** Shown while a mode has no counted rounds yet. */
fun Copy.historyEmpty(mode: String): String =
  "No counted rounds yet. Your history appears after your first valid $mode round."

/** "valid/total". */
fun Copy.validOf(v: Int, n: Int): String = "$v/$n"

/** One side of a comparison, e.g. "3 rounds in 2 sessions". */
fun Copy.compareSide(rounds: Int, sessions: Int): String =
  "$rounds ${if (rounds == 1) "round" else "rounds"} in $sessions " +
    if (sessions == 1) "session" else "sessions"

/**
 * min is printed as given and is never pluralised, so 1 reads "1 counted rounds".
 */
fun Copy.compareNotEnough(min: Int): String =
  "Not enough rounds in this session to compare. Each side needs $min counted rounds after warm-up."

/**
 * All values arrive as preformatted strings, so sign and precision are the caller's. For example
 * ("-12", "ms", "-20", "-4") gives "Change -12 ms (range -20 to -4)".
 */
fun Copy.compareDiff(d: String, unit: String, lo: String, hi: String): String =
  "Change $d $unit (range $lo to $hi)"
