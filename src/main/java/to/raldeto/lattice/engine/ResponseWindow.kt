package to.raldeto.lattice.engine

/** Response window for a stimulus: responses are enabled from enableAtMs and time out at timeoutAtMs. */
data class ResponseWindow(val enableAtMs: Double, val timeoutAtMs: Double)
