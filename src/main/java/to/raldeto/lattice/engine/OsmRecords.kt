/*
 * Casts trial params and responses to their osm types, returning null otherwise.
 */
package to.raldeto.lattice.engine

val TrialParams.osm: OsmParams? get() = this as? OsmParams
val TrialResponse.osm: OsmResponse? get() = this as? OsmResponse
