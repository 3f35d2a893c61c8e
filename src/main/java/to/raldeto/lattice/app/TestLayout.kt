package to.raldeto.lattice.app

import java.time.Duration
import java.time.Instant

/**
 * Turns the user's [TestOrganization] plus local usage signals into the
 * ordered list of folders to display.
 *
 * The auto-folders are computed, not stored: they surface and vanish
 * as usage changes, and they self-adjust as tests leave the catalog.
 *
 * Keyed by plain test-id strings, not the domain type.
 */
data class TestLayout(val folders: List<Folder>) {

    data class Folder(
        val id: String,
        val name: String,
        val kind: Kind,
        val itemIds: List<String>,
    ) {
        /** True for computed folders, false for the user's own. */
        val isAuto: Boolean get() = kind !is Kind.Mine
    }

    sealed interface Kind {
        /** Auto: the user's favorites, shown once they have any. */
        data object AutoFavorites : Kind
        /** Auto: tried within [recentWindow], most recent first. */
        data object AutoRecent : Kind
        /** Auto: never tried. */
        data object AutoNew : Kind
        /** A user folder in a stored [FolderColor]. */
        data class Mine(val color: FolderColor) : Kind
    }

    companion object {
        /** How far back "Recently tried" reaches. */
        val recentWindow: Duration = Duration.ofDays(30)
        const val favoritesId = "__favorites__"
        const val recentId = "__recent__"
        const val newId = "__new__"

        /**
         * Builds the layout. [available] is the test ids the engine
         * knows about; [lastTried] each id's most recent run. Folder
         * order: Favorites, Recently tried, New to you, then the
         * user's own by sort order, then name. An auto-folder is
         * omitted while empty.
         */
        fun build(
            available: List<String>,
            lastTried: Map<String, Instant>,
            organization: TestOrganization,
            now: Instant = Instant.now(),
        ): TestLayout {
            // Set form for the membership checks on favorites and folder items.
            val avail = available.toSet()
            // Inclusive window: a run exactly 30 days before now counts, one 30 days and a second
            // earlier does not. A timestamp after now gives a negative duration and also counts.
            val recent = available
                .filter { lastTried[it]?.let { t -> Duration.between(t, now) <= recentWindow } == true }
                .sortedByDescending { lastTried[it] }
            // Disjoint from recent. An id last tried more than 30 days ago lands in neither
            // auto-folder.
            val untried = available.filter { lastTried[it] == null }

            val out = buildList {
                // Keeps the user's favorite order and drops ids the engine no longer lists.
                organization.favorites.filter { it in avail }.takeIf { it.isNotEmpty() }?.let {
                    add(Folder(favoritesId, "Favorites", Kind.AutoFavorites, it))
                }
                if (recent.isNotEmpty()) {
                    add(Folder(recentId, "Recently tried", Kind.AutoRecent, recent))
                }
                if (untried.isNotEmpty()) {
                    add(Folder(newId, "New to you", Kind.AutoNew, untried))
                }
                // User folders are always added, even when filtering leaves them empty, unlike the
                // auto-folders.
                for (f in organization.folders.sortedWith(compareBy({ it.sortOrder }, { it.name }))) {
                    add(Folder(f.id, f.name, Kind.Mine(f.color), f.itemIds.filter { it in avail }))
                }
            }
            return TestLayout(out)
        }
    }
}
