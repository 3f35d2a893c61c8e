package to.raldeto.lattice.app

import kotlinx.serialization.Serializable

/**
 * A folder in the test list: a user-made group of entries, with a name, a color from
 * [to.raldeto.lattice.app.FolderColor] and a position.
 */
@Serializable
data class TestFolder(
    @Serializable(with = FolderColorSerializer::class)
    val color: FolderColor,
    val id: String,
    /** Ids of the entries in this folder. */
    val itemIds: List<String>,
    val name: String,
    /**
     * Position in the folder list.
     */
    val sortOrder: Int,
) {
    companion object {
        /** A folder name's visible-character cap; length counts user-perceived characters. */
        const val maxNameLength: Int = 30

        /** Trim, then limit to [maxNameLength] user-perceived characters. */
        fun cleanName(raw: String): String = limitName(raw.trim())

        /**
         * Limit a name to [maxNameLength] user-perceived characters (full emoji and clusters
         * count as one).
         */
        fun limitName(raw: String): String {
            // Breaks fall on grapheme-cluster boundaries, so a cut never lands inside an emoji or
            // between a letter and its combining marks.
            val breaker = java.text.BreakIterator.getCharacterInstance()
            breaker.setText(raw)
            var end = breaker.first()
            repeat(maxNameLength) {
                val next = breaker.next()
                // With at most [maxNameLength] clusters, the text comes back unchanged.
                if (next == java.text.BreakIterator.DONE) return raw
                end = next
            }
            // end is a UTF-16 offset, so the result can hold more than 30 chars.
            return raw.substring(0, end)
        }

        /** Count user-perceived characters: emoji and combining sequences count as one. */
        fun nameLength(raw: String): Int {
            val breaker = java.text.BreakIterator.getCharacterInstance()
            breaker.setText(raw)
            var count = 0
            // An empty string counts 0, because the first next() returns DONE.
            while (breaker.next() != java.text.BreakIterator.DONE) count++
            return count
        }
    }
}
