/*
 * Converts positions between UTM zone 33N metres (EPSG:32633) and WGS84 longitude/latitude degrees
 * using proj4j, and reads a point out of WKT text with JTS. Both proj4j transforms are built once
 * in the constructor and reused by every conversion call, while each call works on its own freshly
 * allocated ProjCoordinate objects.
 */
package no.obredor.svv.helper.geometry

import org.locationtech.jts.geom.Point
import org.locationtech.jts.io.WKTReader
import org.osgeo.proj4j.BasicCoordinateTransform
import org.osgeo.proj4j.CRSFactory
import org.osgeo.proj4j.CoordinateTransform
import org.osgeo.proj4j.ProjCoordinate

class CoordinateTransformer {
    private val utmToWgsTransformer: CoordinateTransform
    private val wgsToUtmTransformer: CoordinateTransform

    init {
        // Create a transformer to convert UTM-33N to WGS84
        utmToWgsTransformer = createUtmToLatLongTransformer()
        // Create a transformer to convert WGS84 to UTM-33N
        wgsToUtmTransformer = createLongLatToUtmTransformer()
    }

    private fun createUtmToLatLongTransformer(): CoordinateTransform {
        val crsFactory = CRSFactory()
        val utm = crsFactory.createFromName("EPSG:32633")
        val wgs84 = crsFactory.createFromParameters(
            null,
            "+proj=longlat +ellps=WGS84 +datum=WGS84 +no_defs"
        )
        // BasicCoordinateTransform maps from its first CRS to its second, so the argument order
        // alone sets the direction; the sibling factory passes the same pair reversed.
        return BasicCoordinateTransform(utm, wgs84)
    }

    private fun createLongLatToUtmTransformer(): CoordinateTransform {
        val crsFactory = CRSFactory()
        val utm = crsFactory.createFromName("EPSG:32633")
        val wgs84 = crsFactory.createFromParameters(
            null,
            "+proj=longlat +ellps=WGS84 +datum=WGS84 +no_defs"
        )
        return BasicCoordinateTransform(wgs84, utm)
    }

    fun utmToWgs(utmEast: Double, utmNorth: Double): Pair<Double, Double> {
        val utmCoordinate = ProjCoordinate(utmEast, utmNorth)
        val wgsCoordinate = ProjCoordinate()

        // The transform writes into the target coordinate; for a longlat CRS x is longitude and y
        // is latitude, in degrees.
        utmToWgsTransformer.transform(utmCoordinate, wgsCoordinate)

        return Pair(wgsCoordinate.x, wgsCoordinate.y)
    }

    fun wgsToUtm(longitude: Double, latitude: Double): Pair<Double, Double> {
        val wgsCoordinate = ProjCoordinate(longitude, latitude)

        val utmCoordinate = ProjCoordinate()
        wgsToUtmTransformer.transform(wgsCoordinate, utmCoordinate)

        // Returned as (easting, northing) in metres, the order callers destructure it in.
        return Pair(utmCoordinate.x, utmCoordinate.y)
    }

    /**
     * Malformed text makes the reader throw, and any geometry other than a point fails the cast. A
     * point without Z yields null for z.
     */
    fun extractFromWktZPoint(wktZPoint: String): Triple<Double, Double, Double?> {
        val wktReader = WKTReader()

        val point = wktReader.read(wktZPoint) as Point

        return Triple(point.x, point.y, point.coordinate.z.takeUnless { it.isNaN() })
    }
}
