package to.raldeto.lattice.engine

import kotlinx.serialization.json.Json

/** The one Json used for the app's records (Store) and JSONValue conversion. */
val latticeJson: Json = Json
