/*
 * Each property casts with as?, giving null for params or responses of another type.
 */
package to.raldeto.lattice.engine

public val TrialParams.inspect: InspectParams?
    get() = this as? InspectParams

public val TrialResponse.inspect: InspectResponse?
    get() = this as? InspectResponse
