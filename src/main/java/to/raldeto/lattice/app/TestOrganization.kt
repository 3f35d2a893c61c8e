/*
 * Holds favorite test ids and folders grouping test ids as an immutable serializable value: each
 * change returns a new copy, which callers must keep. Folders are matched by id, and new folders
 * get a sort order from the existing ones. Default-valued lists are still written when encoded.
 */
package to.raldeto.lattice.app

import java.util.UUID
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/** The user's favorite tests and test folders. Folder ids and sort orders are kept across renames. */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class TestOrganization(
    @EncodeDefault val favorites: List<String> = emptyList(),
    @EncodeDefault val folders: List<TestFolder> = emptyList(),
) {
    fun isFavorite(id: String): Boolean = id in favorites

    /**
     * Removes every copy of the id first, then appends it when on, so favoriting again moves it to
     * the end and never duplicates it.
     */
    fun setFavorite(id: String, on: Boolean): TestOrganization =
        copy(favorites = favorites.filterNot { it == id } + if (on) listOf(id) else emptyList())

    fun folder(id: String): TestFolder? = folders.firstOrNull { it.id == id }

    fun foldersContaining(id: String): List<TestFolder> =
        folders.filter { id in it.itemIds }.sortedBy { it.sortOrder }

    /**
     * An unknown folderId changes nothing; adding appends only ids not yet in the folder, once
     * each, while removing drops every listed id.
     */
    fun setMembership(ids: List<String>, folderId: String, inFolder: Boolean): TestOrganization =
        copy(
            folders = folders.map { folder ->
                if (folder.id != folderId) folder
                else if (inFolder) {
                    folder.copy(itemIds = folder.itemIds + ids.distinct().filterNot { it in folder.itemIds })
                } else {
                    folder.copy(itemIds = folder.itemIds.filterNot { it in ids })
                }
            },
        )

    /**
     * Item ids are stored as given, without removing duplicates.
     */
    fun addFolder(
        name: String,
        color: FolderColor,
        itemIds: List<String>,
        id: String = UUID.randomUUID().toString().uppercase(),
    ): TestOrganization = copy(
        folders = folders + TestFolder(
            id = id,
            name = TestFolder.cleanName(name),
            color = color,
            sortOrder = nextSortOrder,
            itemIds = itemIds,
        ),
    )

    fun update(id: String, name: String? = null, color: FolderColor? = null): TestOrganization =
        copy(
            folders = folders.map {
                // A null name, or one empty after cleaning, keeps the old name; a null color keeps
                // the old color.
                if (it.id != id) it else it.copy(
                    name = name?.let(TestFolder::cleanName)?.takeIf(String::isNotEmpty) ?: it.name,
                    color = color ?: it.color,
                )
            },
        )

    fun delete(id: String): TestOrganization = copy(folders = folders.filterNot { it.id == id })

    /**
     * Ten past the highest sort order, or 10 with no folders; for the starting folders (10 to 50)
     * it is 60.
     */
    val nextSortOrder: Int
        get() = (folders.maxOfOrNull { it.sortOrder } ?: 0) + 10

    val suggestedColor: FolderColor
        get() {
            val used = folders.mapTo(HashSet()) { it.color }
            // First of the six colors no folder uses, else cyan; with the starting folders only
            // red is unused.
            return listOf(
                FolderColor.CYAN, FolderColor.ORANGE, FolderColor.GREEN,
                FolderColor.AMBER, FolderColor.RED, FolderColor.GREY,
            ).firstOrNull { it !in used } ?: FolderColor.CYAN
        }

    companion object {
        /** Starting folders. */
        val starting = TestOrganization(
            folders = listOf(
                TestFolder(FolderColor.CYAN, "timing", listOf("sifi", "inspect", "order", "pace", "beat", "sync", "merge"), "Timing", 10),
                TestFolder(FolderColor.AMBER, "capacity", listOf("enum", "hold", "trace", "bind"), "Capacity", 20),
                TestFolder(FolderColor.ORANGE, "attention", listOf("blink", "osm"), "Attention", 30),
                TestFolder(FolderColor.GREEN, "touch", listOf("haptic-left", "haptic-right"), "Touch", 40),
                TestFolder(FolderColor.GREY, "controls", listOf("srt", "gap", "flicker"), "Controls", 50),
            ),
        )
    }
}
