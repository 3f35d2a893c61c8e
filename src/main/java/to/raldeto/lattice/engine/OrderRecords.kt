/*
 * Casts to the order types, giving null for any other trial kind.
 */
package to.raldeto.lattice.engine

val TrialParams.order: OrderParams?
    get() = (this as? OrderParams)

val TrialResponse.order: OrderResponse?
    get() = (this as? OrderResponse)
