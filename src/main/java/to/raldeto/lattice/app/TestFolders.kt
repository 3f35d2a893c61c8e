package to.raldeto.lattice.app

import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.HashMap
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import to.raldeto.lattice.copy.Copy
import to.raldeto.lattice.copy.notTriedCount
import to.raldeto.lattice.copy.pulseHandShort
import to.raldeto.lattice.copy.pulseName
import to.raldeto.lattice.copy.triedAgo
import to.raldeto.lattice.platform.Store

/**
 * How the user collects the tests.
 *
 * Folder structure and favorites both live here and are saved to disk on every change.
 */
class TestFolders(private val store: Store, private val prefs: SharedPreferences) {

  /**
   * Loaded once, when the object is built; edit is the only way it changes.
   */
  var organization by mutableStateOf(load())
    private set

  var trail by mutableStateOf<String?>(null)

  /** Whether the Tests screen shows the folders or the tests. Survives the app closing. */
  var view by mutableStateOf(prefs.getString(viewKey, "folders") ?: "folders")
    private set

  fun show(view: String) {
    this.view = view
    // The state changes at once; apply() writes the preference in the background.
    prefs.edit().putString(viewKey, view).apply()
  }

  fun setFavorite(testId: String, on: Boolean) = edit { it.setFavorite(testId, on) }

  fun toggleFavorite(testId: String) = setFavorite(testId, !organization.isFavorite(testId))

  fun addFolder(name: String, color: FolderColor, itemIds: List<String>): String {
    edit { it.addFolder(name, color, itemIds) }
    return organization.folders.last().id
  }

  fun restoreStarting() = edit { TestOrganization.starting }

  /**
   * The whole organization is rewritten to disk on every change, after the in-memory state is
   * updated.
   */
  fun edit(change: (TestOrganization) -> TestOrganization) {
    organization = change(organization)
    store.save(TestOrganization.serializer(), organization, fileName)
  }

  /** Disk first. The favorites that used to sit in their own file migrate into this one, and that
   *  file is removed. A fresh install starts with the starting layout; an existing one is
   *  preserved as it was. */
  private fun load(): TestOrganization {
    val saved = store.load(TestOrganization.serializer(), fileName)
    val legacy = store.load(ListSerializer(String.serializer()), oldFavoritesName)
    if (legacy == null) return saved ?: TestOrganization.starting
    val base = saved ?: TestOrganization.starting
    // Existing favorites keep their order, and legacy ones not already present follow, each once:
    // [a, b] plus [b, c, c] gives [a, b, c].
    val migrated = base.copy(base.favorites + legacy.distinct().filterNot { it in base.favorites })
    store.save(TestOrganization.serializer(), migrated, fileName)
    // The merged result is saved before the old file is deleted, so the legacy favorites are never
    // held only in memory.
    store.delete(oldFavoritesName)
    return migrated
  }

  private companion object {
    const val fileName = "folders"
    const val oldFavoritesName = "favorites"
    const val viewKey = "lattice.tests.view"
  }
}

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
