package to.raldeto.lattice.screens

/**
 * Carries no data; each constant's ordinal follows its declaration order.
 */
private enum class Glyph {
    StarFill,
    Star,
    StarSlash,
    Clock,
    Sparkle,
    Play,
    FolderPlus,
    FolderMinus,
}
