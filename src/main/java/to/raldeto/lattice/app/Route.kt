package to.raldeto.lattice.app

/** Navigation destinations. */
sealed interface Route {
    /**
     * Screens without arguments are data objects: one instance each, equal and printed by name.
     */
    data object Welcome : Route
    data object Home : Route
    data object Setup : Route
    data object Consent : Route

    /** How-it-works page for a test. */
    data class Intro(val testId: String) : Route

    /** The finished-test page, by round id. */
    data class Result(val roundId: String) : Route

    data class Folder(val folderId: String) : Route
}
