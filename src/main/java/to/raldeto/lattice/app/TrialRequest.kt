package to.raldeto.lattice.app

/**
 * A request to run a test. [variant] is an optional selector; `null` means none was given.
 */
data class TrialRequest(val testId: String, val practice: Boolean, val variant: String? = null)
