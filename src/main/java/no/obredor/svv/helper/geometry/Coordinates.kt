/*
 * Holds a single location in both WGS84 degrees and UTM 33N metres, with an optional elevation.
 * Each companion factory takes the position in one system, derives the other through the shared
 * CoordinateTransformer, and copies elevation through unchanged, since only the horizontal
 * coordinates are transformed.
 */
package no.obredor.svv.helper.geometry

data class Coordinates(
    val longitude: Double,
    val latitude: Double,
    val easting: Double,
    val northing: Double,
    val elevation: Double?
) {

    companion object {

        /**
         * Created once when the companion is initialised and shared by every factory, so the
         * proj4j transforms are built only once.
         */
        internal val coordinateTransformer = CoordinateTransformer()

        /**
         * A null elevation makes GeometryFieldsCreator leave out the elevation fields and the Z
         * tag.
         */
        fun fromUtmPoints(easting: Double, northing: Double, elevation: Double? = null): Coordinates {
            val (longitude, latitude) = coordinateTransformer.utmToWgs(easting, northing)
            return Coordinates(
                longitude = longitude,
                latitude = latitude,
                easting = easting,
                northing = northing,
                elevation = elevation
            )
        }

        fun fromWgsPoints(longitude: Double, latitude: Double, elevation: Double? = null): Coordinates {
            val (easting, northing) = coordinateTransformer.wgsToUtm(longitude, latitude)
            return Coordinates(
                longitude = longitude,
                latitude = latitude,
                easting = easting,
                northing = northing,
                elevation = elevation
            )
        }

        /**
         * Expects UTM metres with easting as x. A 2D point gives a null elevation.
         */
        fun fromWktPointUtm(wktPointUtm: String): Coordinates {
            val (easting, northing, elevation) = coordinateTransformer.extractFromWktZPoint(wktPointUtm)
            val (longitude, latitude) = coordinateTransformer.utmToWgs(easting, northing)
            return Coordinates(
                longitude = longitude,
                latitude = latitude,
                easting = easting,
                northing = northing,
                elevation = elevation
            )
        }

        /**
         * Expects WGS84 degrees with longitude as x and latitude as y; a 2D point gives a null
         * elevation.
         */
        fun fromWktPointWgs(wktPointWgs: String): Coordinates {
            val (longitude, latitude, elevation) = coordinateTransformer.extractFromWktZPoint(wktPointWgs)
            val (easting, northing) = coordinateTransformer.wgsToUtm(longitude, latitude)
            return Coordinates(
                longitude = longitude,
                latitude = latitude,
                easting = easting,
                northing = northing,
                elevation = elevation
            )
        }

    }

}
