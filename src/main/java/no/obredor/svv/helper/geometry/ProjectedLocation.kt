/*
 * Holds one road-snapping result: the snapped point, its WKT, its offset from the source point,
 * its road reference and its link position.
 */
package no.obredor.svv.helper.geometry

data class ProjectedLocation(val coordinates: Coordinates,
                             val wkt: String,
                             val distanceFromSourcePoint: Double,
                             val roadReference: String,
                             val refLinkId: Long,
                             val refLinkPosition: Double)
