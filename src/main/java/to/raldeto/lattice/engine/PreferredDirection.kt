/*
 * Two-valued direction choice, LOWER or HIGHER; unlike PracticeGap, it carries no raw string
 * value.
 */
package to.raldeto.lattice.engine

enum class PreferredDirection { LOWER, HIGHER }
