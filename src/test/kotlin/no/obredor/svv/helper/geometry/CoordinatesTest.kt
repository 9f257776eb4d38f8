/*
 * Checks the UTM zone 33N and WGS84 conversions on a point whose coordinates are known and on a
 * round trip. It also checks that WKT points with a Z value keep it as elevation.
 */
package no.obredor.svv.helper.geometry

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CoordinatesTest {
    @Test
    fun `UTM-33N and WGS84 agree both ways`() {
        // Zone 33's central meridian is 15 degrees east, where the equator lies at easting 500 km.
        val onMeridian = Coordinates.fromWgsPoints(15.0, 0.0)
        assertEquals(500000.0, onMeridian.easting, 0.01)
        assertEquals(0.0, onMeridian.northing, 0.01)

        val tromso = Coordinates.fromWgsPoints(18.95, 69.65)
        val back = Coordinates.fromUtmPoints(tromso.easting, tromso.northing)
        // 1e-7 degrees is about a centimetre on the ground, so the round trip must lose almost
        // nothing.
        assertEquals(18.95, back.longitude, 1e-7)
        assertEquals(69.65, back.latitude, 1e-7)
    }

    @Test
    fun `WKT points are read with their elevation`() {
        val utm = Coordinates.fromWktPointUtm("POINT Z (710050 7690003 12.5)")
        assertEquals(Coordinates.fromUtmPoints(710050.0, 7690003.0, 12.5), utm)

        val wgs = Coordinates.fromWktPointWgs("POINT Z (18.95 69.65 3)")
        assertEquals(Coordinates.fromWgsPoints(18.95, 69.65, 3.0), wgs)
    }
}
