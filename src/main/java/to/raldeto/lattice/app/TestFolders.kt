package to.raldeto.lattice.app

import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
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
