package to.raldeto.lattice.design

/** A tab's id, label and icon. */
data class TabSpec(val id: String, val label: String, val icon: String)
