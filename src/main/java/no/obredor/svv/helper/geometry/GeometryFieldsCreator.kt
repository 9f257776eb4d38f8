/*
 * Builds an ordered map of output fields for a point or a two-point segment given in UTM, WGS84 or
 * WKT. Every public entry point first turns its input into Coordinates and hands them to
 * createFields, which writes raw coordinates and WKT strings and, when asked, snaps each end onto
 * the road network and adds the projected location, road reference and reflink. A null end point
 * selects point output; otherwise keys get start_ and end_ prefixes.
 */
package no.obredor.svv.helper.geometry

class GeometryFieldsCreator {

    /**
     * Used only when includeProjected is true; one instance serves every call on this creator.
     */
    private val roadNetwork = RoadNetwork()

    /**
     * Single UTM point: longitude and latitude are computed from easting and northing, and
     * elevation is absent.
     */
    fun fromUtm(easting: Double, northing: Double, includeProjected: Boolean): Map<String, Any> {
        val coordinates = Coordinates.fromUtmPoints(easting, northing)
        return createFields(coordinates, endPoint = null, includeProjected)
    }

    fun fromWgs(longitude: Double, latitude: Double, includeProjected: Boolean): Map<String, Any> {
        val coordinates = Coordinates.fromWgsPoints(longitude, latitude)
        return createFields(coordinates, endPoint = null, includeProjected)
    }

    /**
     * Segment overloads build both ends without elevation, so the unprojected part yields no
     * elevation fields and no Z tags.
     */
    fun fromUtm(
        startEasting: Double, startNorthing: Double, endEasting: Double, endNorthing: Double,
        includeProjected: Boolean
    ): Map<String, Any> {
        return createFields(
            Coordinates.fromUtmPoints(startEasting, startNorthing),
            Coordinates.fromUtmPoints(endEasting, endNorthing),
            includeProjected
        )
    }

    fun fromWgs(
        startLongitude: Double, startLatitude: Double, endLongitude: Double, endLatitude: Double,
        includeProjected: Boolean
    ): Map<String, Any> {
        return createFields(
            Coordinates.fromWgsPoints(startLongitude, startLatitude),
            Coordinates.fromWgsPoints(endLongitude, endLatitude),
            includeProjected
        )
    }

    fun fromWktPointUtm(wktPointUtm: String, includeProjected: Boolean): Map<String, Any> {
        val coordinates = Coordinates.fromWktPointUtm(wktPointUtm)
        return createFields(coordinates, endPoint = null, includeProjected)
    }

    fun fromWktPointWgs(wktPointWgs: String, includeProjected: Boolean): Map<String, Any> {
        val coordinates = Coordinates.fromWktPointWgs(wktPointWgs)
        return createFields(coordinates, endPoint = null, includeProjected)
    }

    private fun createFields(
        startPoint: Coordinates, endPoint: Coordinates?, includeProjected: Boolean
    ): Map<String, Any> {
        // LinkedHashMap keeps insertion order, so keys come out in the order written below.
        val result = LinkedHashMap<String, Any>()
        if (endPoint == null) {
            result["easting"] = startPoint.easting
            result["northing"] = startPoint.northing
            result["longitude"] = startPoint.longitude
            result["latitude"] = startPoint.latitude
            if (startPoint.elevation != null) result["elevation"] = startPoint.elevation

            // The Z tag and third ordinate appear only when elevation is non-null, so a 2D input
            // gives a plain POINT carrying longitude then latitude for wkt_wgs.
            result["wkt_wgs"] = "POINT ${if (startPoint.elevation != null) "Z " else ""}(" +
                    "${startPoint.longitude} ${startPoint.latitude} ${startPoint.elevation?.let { " $it" } ?: ""}" +
                    ")"
            result["wkt_utm"] = "POINT ${if (startPoint.elevation != null) "Z " else ""}(" +
                    "${startPoint.easting} ${startPoint.northing} ${startPoint.elevation?.let { " $it" } ?: ""}" +
                    ")"
        } else {
            result["start_easting"] = startPoint.easting
            result["start_northing"] = startPoint.northing
            result["start_longitude"] = startPoint.longitude
            result["start_latitude"] = startPoint.latitude
            if (startPoint.elevation != null) result["start_elevation"] = startPoint.elevation
            result["end_easting"] = endPoint.easting
            result["end_northing"] = endPoint.northing
            result["end_longitude"] = endPoint.longitude
            result["end_latitude"] = endPoint.latitude
            if (endPoint.elevation != null) result["end_elevation"] = endPoint.elevation

            // Segment WKT always has two vertices and never an elevation, whatever the ends'
            // elevation values.
            result["wkt_wgs"] = "LINESTRING (" +
                    "${startPoint.longitude} ${startPoint.latitude}" +
                    ", ${endPoint.longitude} ${endPoint.latitude})"
            result["wkt_utm"] = "LINESTRING (" +
                    "${startPoint.easting} ${startPoint.northing}" +
                    ", ${endPoint.easting} ${endPoint.northing})"
        }

        // Projection runs after the raw fields, so projected keys follow them in the map.
        if (includeProjected) {
            // projectToRoad takes northing before easting, the reverse of the order used elsewhere
            // here; a null result leaves out the projected fields for that point.
            val startLocationProjected = roadNetwork.projectToRoad(startPoint.northing, startPoint.easting)
            val endLocationProjected = endPoint?.let { roadNetwork.projectToRoad(it.northing, it.easting) }

            // A projected single point writes its fields and returns; if its projection is null
            // the method falls through, and the segment block below adds nothing because the end
            // projection is also null.
            if (endPoint == null && startLocationProjected != null) {
                result["northing_projected"] = startLocationProjected.coordinates.northing
                result["easting_projected"] = startLocationProjected.coordinates.easting
                // This elevation comes from the road projection, not from the input, so it may be
                // present even for 2D input.
                if (startLocationProjected.coordinates.elevation != null) result["elevation_projected"] =
                    startLocationProjected.coordinates.elevation
                result["road_reference_projected"] = startLocationProjected.roadReference
                result["reflink_projected"] = toRefLinkString(startLocationProjected)

                result["wkt_wgs_projected"] = "POINT ${if (startLocationProjected.coordinates.elevation != null) "Z " else ""}(" +
                        "${startLocationProjected.coordinates.longitude} ${startLocationProjected.coordinates.latitude} ${startLocationProjected.coordinates.elevation?.let { " $it" } ?: ""}" +
                        ")"
                result["wkt_utm_projected"] = "POINT ${if (startLocationProjected.coordinates.elevation != null) "Z " else ""}(" +
                        "${startLocationProjected.coordinates.easting} ${startLocationProjected.coordinates.northing} ${startLocationProjected.coordinates.elevation?.let { " $it" } ?: ""}" +
                        ")"
                return result
            }

            // For a segment, projected fields are added only when both ends projected; if either
            // is null the result holds just the unprojected fields.
            if (startLocationProjected != null && endLocationProjected != null) {
                result["start_northing_projected"] = startLocationProjected.coordinates.northing
                result["start_easting_projected"] = startLocationProjected.coordinates.easting
                if (startLocationProjected.coordinates.elevation != null) result["start_elevation_projected"] =
                    startLocationProjected.coordinates.elevation
                result["start_road_reference_projected"] = startLocationProjected.roadReference
                result["start_reflink_projected"] = toRefLinkString(startLocationProjected)

                result["end_northing_projected"] = endLocationProjected.coordinates.northing
                result["end_easting_projected"] = endLocationProjected.coordinates.easting
                if (endLocationProjected.coordinates.elevation != null) result["end_elevation_projected"] =
                    endLocationProjected.coordinates.elevation
                result["end_road_reference_projected"] = endLocationProjected.roadReference
                result["end_reflink_projected"] = toRefLinkString(endLocationProjected)

                // The Z tag and the third ordinates are written only when both ends have an elevation.
                val hasZ = startLocationProjected.coordinates.elevation != null && endLocationProjected.coordinates.elevation != null
                // For ends (500000, 6600000, 5.0) and (500100, 6600050, 7.5) this gives LINESTRING
                // Z (500000.0 6600000.0 5.0, 500100.0 6600050.0 7.5).
                result["wkt_utm_projected"] = "LINESTRING ${if (hasZ) "Z " else ""}(" +
                        "${startLocationProjected.coordinates.easting} ${startLocationProjected.coordinates.northing}${if (hasZ) " ${startLocationProjected.coordinates.elevation}" else ""}" +
                        ", ${endLocationProjected.coordinates.easting} ${endLocationProjected.coordinates.northing}${if (hasZ) " ${endLocationProjected.coordinates.elevation}" else ""})"
                result["wkt_wgs_projected"] = "LINESTRING ${if (hasZ) "Z " else ""}(" +
                        "${startLocationProjected.coordinates.longitude} ${startLocationProjected.coordinates.latitude}${if (hasZ) " ${startLocationProjected.coordinates.elevation}" else ""}" +
                        ", ${endLocationProjected.coordinates.longitude} ${endLocationProjected.coordinates.latitude}${if (hasZ) " ${endLocationProjected.coordinates.elevation}" else ""})"
            }
        }

        return result
    }

    /**
     * Formats as position@id; %f prints six decimals with the default locale's separator, so
     * position 0.25 and id 42 give 0.250000@42 in a locale using a dot.
     */
    private fun toRefLinkString(location: ProjectedLocation) =
        String.format("%f@%d", location.refLinkPosition, location.refLinkId)

}
