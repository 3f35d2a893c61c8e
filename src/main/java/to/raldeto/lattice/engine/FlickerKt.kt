@file:JvmName("FlickerKt")

package to.raldeto.lattice.engine

// Flicker engine mode; rounds are classed by their display refresh class.
val flickerMode: TwoEventEngineMode = TwoEventEngineMode(
    id = ModeId.FLICKER,
    spec = Flicker.spec,
    isControl = true,
    burnInDefault = Flicker.burnInRounds,
    comparisonKey = { it: RoundRecord -> Flicker.refreshClass(it.device.refreshHz).toString() },
)
