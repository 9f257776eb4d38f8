package no.obredor.svv.helper.geometry

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Loads the road network from the NVDB stand-in (NVDB_API_URL, set in pom.xml) and its nvdb-lenker.json. */
class GeometryFieldsCreatorTest {
    companion object {
        /**
         * One creator serves every test, so the road network is loaded once for the class.
         */
        val creator = GeometryFieldsCreator()
    }

    /**
     * Projection adds only keys ending in _projected, so an empty list shows that nothing was
     * projected.
     */
    private fun projectedKeys(fields: Map<String, Any>) = fields.keys.filter { it.endsWith("_projected") }

    @Test
    fun `a point and a line get their fields`() {
        val point = creator.fromUtm(710050.0, 7690003.0, includeProjected = false)
        assertEquals(listOf("easting", "northing", "longitude", "latitude", "wkt_wgs", "wkt_utm"), point.keys.toList())
        assertEquals(Coordinates.fromUtmPoints(710050.0, 7690003.0).longitude, point["longitude"])
        // Without an elevation, the slot for it stays empty, leaving a space before the closing
        // parenthesis.
        assertEquals("POINT (710050.0 7690003.0 )", point["wkt_utm"])
        // A WKT point without Z gives the same map as its plain coordinates.
        assertEquals(point, creator.fromWktPointUtm("POINT (710050 7690003)", includeProjected = false))

        val withElevation = creator.fromWktPointWgs("POINT Z (18.95 69.65 3)", includeProjected = false)
        assertEquals(3.0, withElevation["elevation"])
        // With an elevation, the slot holds it after the empty slot's extra space.
        assertEquals("POINT Z (18.95 69.65  3.0)", withElevation["wkt_wgs"])

        // A line's fields are the point fields prefixed start_ and end_, plus one LINESTRING per
        // system.
        val line = creator.fromWgs(18.95, 69.65, 18.96, 69.66, includeProjected = false)
        assertEquals(listOf("start_easting", "start_northing", "start_longitude", "start_latitude",
            "end_easting", "end_northing", "end_longitude", "end_latitude", "wkt_wgs", "wkt_utm"), line.keys.toList())
        assertEquals("LINESTRING (18.95 69.65, 18.96 69.66)", line["wkt_wgs"])
    }

    @Test
    fun `a point is projected onto the nearest European road within 40 m`() {
        // 4 m north of the link's second part, which starts at position 0.5 and fra_meter 1100 and
        // runs 100 m east from 710100: 50 m into it, of the link's 200 m.
        val fields = creator.fromUtm(710150.0, 7690004.0, includeProjected = true)
        // The point drops 4 m south onto the road at 7690000, keeping its easting. Its position is
        // 0.5 + 50/200 = 0.75 of the link, and its metre is 1100 + 50 = 1150.
        assertEquals(710150.0, fields["easting_projected"])
        assertEquals(7690000.0, fields["northing_projected"])
        assertEquals(13.0, fields["elevation_projected"])
        assertEquals("1900 EV8 hp1 m1150", fields["road_reference_projected"])
        assertEquals("0.750000@1001", fields["reflink_projected"])

        // Only a road of category K lies beside this one; this one lies 42 m from the E-road's end.
        assertEquals(listOf<String>(), projectedKeys(creator.fromUtm(712050.0, 7692003.0, includeProjected = true)))
        assertEquals(listOf<String>(), projectedKeys(creator.fromUtm(710230.0, 7690030.0, includeProjected = true)))
    }

    @Test
    fun `a line's two ends are projected`() {
        // With the link starting at 710000, the start lies 20 m in, giving 20/200 = 0.1 and 1020.
        // The end lies 80 m into the second part, giving 0.5 + 80/200 = 0.9 and 1100 + 80 = 1180.
        val fields = creator.fromUtm(710020.0, 7689995.0, 710180.0, 7690005.0, includeProjected = true)
        assertEquals("1900 EV8 hp1 m1020", fields["start_road_reference_projected"])
        assertEquals("0.100000@1001", fields["start_reflink_projected"])
        assertEquals("1900 EV8 hp1 m1180", fields["end_road_reference_projected"])
        assertEquals("0.900000@1001", fields["end_reflink_projected"])
        // Both projected ends take the road's northing, 7690000, and carry the projected
        // elevations.
        assertEquals("LINESTRING Z (710020.0 7690000.0 10.4, 710180.0 7690000.0 13.6)", fields["wkt_utm_projected"])
    }
}
