package to.raldeto.lattice.engine

/**
 * Wraps a possibly null value.
 */
data class Null<T>(val wrappedValue: T?)
