package to.raldeto.lattice.engine

import kotlinx.serialization.Serializable

/** A single item: its position plus its colour and shape. */
@Serializable
data class BindItem(val x: Double, val y: Double, val color: String, val shape: String)
