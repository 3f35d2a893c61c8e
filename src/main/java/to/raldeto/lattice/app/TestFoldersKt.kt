@file:JvmName("TestFoldersKt")

package to.raldeto.lattice.app

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.HashMap
import to.raldeto.lattice.copy.Copy
import to.raldeto.lattice.copy.notTriedCount
import to.raldeto.lattice.copy.pulseHandShort
import to.raldeto.lattice.copy.pulseName
import to.raldeto.lattice.copy.triedAgo

/**
 * The two haptic tests share one name, so their tiles add the hand instead.
 */
val TestInfo.tileName: String
  get() = when (id) {
    "haptic-left" -> "${Copy.pulseName} · ${Copy.pulseHandShort(true)}"
    "haptic-right" -> "${Copy.pulseName} · ${Copy.pulseHandShort(false)}"
    else -> name
  }

/** The tests this phone can actually run. */
val AppModel.availableTestIds: List<String>
  get() = TestCatalog.all.filter { isAvailable(it.id) }.map { it.id }

/** When the active profile last ran each test. */
val AppModel.lastTried: Map<String, Instant>
  get() {
    val activeId = profile?.id
    return HashMap<String, Instant>().apply {
      // Only rounds whose profile matches the active one count. Rounds with an unparsable start
      // time are skipped, and each test keeps its latest start.
      rounds
        .filter { it.profileId == activeId }
        .forEach { round ->
          runCatching { Instant.parse(round.startedAt) }.getOrNull()?.let { tried ->
            put(round.mode.rawValue, maxOf(tried, get(round.mode.rawValue) ?: tried))
          }
        }
    }
  }

val AppModel.testLayout: TestLayout
  get() = TestLayout.build(availableTestIds, lastTried, folders.organization)

fun AppModel.folderMeta(f: TestLayout.Folder): String = when (f.kind) {
  TestLayout.Kind.AutoFavorites -> "The tests you starred"
  TestLayout.Kind.AutoRecent -> "Last 30 days"
  TestLayout.Kind.AutoNew -> Copy.notTriedCount(f.itemIds.size)
  is TestLayout.Kind.Mine -> {
    val tried = lastTried
    // Tests never tried are ignored, so one tried test is enough to date the folder.
    val lastUsed = f.itemIds.mapNotNull { tried[it] }.maxOrNull()
    when {
      f.itemIds.isEmpty() -> "Empty"
      lastUsed == null -> "Not tried yet"
      else -> Copy.triedAgo(
        ChronoUnit.DAYS.between(
          lastUsed.atZone(ZoneId.systemDefault()).toLocalDate(),
          LocalDate.now(),
        ).toInt(),
      )
    }
  }
}
