package to.raldeto.lattice.engine

/** Typed mode-record accessors for the Hold (Visual Working Memory) mode. */
public val TrialParams.hold: HoldParams? get() = this as? HoldParams

/** Typed mode-record accessors for the Hold (Visual Working Memory) mode. */
public val TrialResponse.hold: HoldResponse? get() = this as? HoldResponse
