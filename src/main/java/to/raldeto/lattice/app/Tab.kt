/*
 * Declares four tab constants, whose declaration order sets each one's ordinal.
 */
package to.raldeto.lattice.app

enum class Tab { Home, Tests, Progress, Settings }
