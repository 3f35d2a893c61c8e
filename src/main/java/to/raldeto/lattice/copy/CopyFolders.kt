package to.raldeto.lattice.copy

/** "N not tried yet" — folder summary. */
fun Copy.notTriedCount(n: Int): String = "$n not tried yet"

/** "Tried …" from a day count. */
fun Copy.triedAgo(days: Int): String = when {
  // Zero and negative day counts both read "Tried today".
  days <= 0 -> "Tried today"
  days == 1 -> "Tried yesterday"
  else -> "Tried ${days}d ago"
}

/** The name of the Pulse test. */
val Copy.pulseName: String get() = "Pulse"

/** "Left hand" or "Right hand". */
fun Copy.pulseHandShort(left: Boolean): String = if (left) "Left hand" else "Right hand"
