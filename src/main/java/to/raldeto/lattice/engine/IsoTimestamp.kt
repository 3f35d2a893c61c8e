package to.raldeto.lattice.engine

/** An ISO-8601 timestamp string, as written in the records. */
typealias IsoTimestamp = String
