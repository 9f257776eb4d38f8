/*
 * Downloads a road-link JSON document once, while the object is being built, and keeps only
 * objects whose road category is "E". It groups those objects by link id into RefLinks, each
 * holding the parts in the order they were read. It then indexes every part's bounding envelope in
 * an STRtree that points back at the parent RefLink. projectToRoad queries that index around a
 * point, snaps the point onto the nearest part within 40 units, and createLocationInfo turns that
 * snap into a ProjectedLocation. The constructor blocks on the HTTP read, and any failure there
 * propagates out of it.
 */
package no.obredor.svv.helper.geometry

import java.net.URL
import kotlin.math.roundToInt
import org.json.JSONObject
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.Envelope
import org.locationtech.jts.geom.GeometryFactory
import org.locationtech.jts.geom.LineString
import org.locationtech.jts.geom.Point
import org.locationtech.jts.index.SpatialIndex
import org.locationtech.jts.index.strtree.STRtree
import org.locationtech.jts.io.WKTReader
import org.locationtech.jts.io.WKTWriter
import org.locationtech.jts.linearref.LengthLocationMap
import org.locationtech.jts.linearref.LocationIndexedLine

class RoadNetwork() {
    /**
     * The base URL comes from NVDB_API_URL when that is set, otherwise from the built-in default;
     * the fixed query string is appended in both cases.
     */
    private val url = (System.getenv("NVDB_API_URL") ?: "https://www.vegvesen.no/nvdb/api/v2") + "/vegnett/lenker?" +
            "kartutsnitt=703144.15876637,7676376.2083799,729898.87894248,7707533.6040281"
    /**
     * The same value sizes the index search box and caps accepted snap distances; the comparison
     * is strict, so a match at exactly this distance is rejected.
     */
    private val maxSearchDistance = 40.0
    private val refLinks: Collection<RefLink>
    private val index: SpatialIndex

    /**
     * The index is built from refLinks, so refLinks must be filled first.
     */
    init {
        val networkAsJson = getNetworkDataFromNvdb(url)
        refLinks = populateRefLinkList(networkAsJson)
        index = populateIndex(refLinks)
    }

    private fun populateIndex(refLinks: Collection<RefLink>): SpatialIndex {
        val index = STRtree()
        // Each part gets its own entry, so a link with several nearby parts can come back more
        // than once from a query. Its parts are then re-scanned, but the strict distance test
        // keeps the first match.
        refLinks.forEach { refLink -> refLink.parts.forEach { part -> index.insert(part.lineString.envelopeInternal, refLink) } }
        return index
    }

    private fun getNetworkDataFromNvdb(url: String): String {
        println("Retrieving road network info from NVDB")
        return URL(url).readText()
    }

    private fun populateRefLinkList(networkAsJson: String): Collection<RefLink> {
        val root = JSONObject(networkAsJson)
        val objects = root.getJSONArray("objekter")
        val refLinkMap = HashMap<Long, RefLink>()
        for (i in 0 until objects.length()) {
            val obj = objects.getJSONObject(i)
            if (!relatedToEuropaveg(obj)) {
                continue
            }
            // For a link read as 120 then 80, the first part gets startPositionInMeters 0 and the
            // link length becomes 120; the second part gets 120 and the length becomes 200.
            if (refLinkMap.containsKey(obj.getLong("veglenkeid"))) {
                val existingRefLink = refLinkMap.get(obj.getLong("veglenkeid"))
                // toRefLinkPart reads the parent's running length, so it must run before that
                // length is increased.
                val partToAdd = toRefLinkPart(obj, existingRefLink)
                existingRefLink!!.parts.add(partToAdd)
                existingRefLink.length += partToAdd.length
            } else {
                val newRefLink = toRefLink(obj)
                val newPart = toRefLinkPart(obj, newRefLink)
                newRefLink.parts.add(newPart)
                newRefLink.length += newPart.length
                refLinkMap.put(obj.getLong("veglenkeid"), newRefLink)
            }
        }
        return refLinkMap.values
    }


    private fun relatedToEuropaveg(jsonObject: JSONObject): Boolean {
        val roadReference = jsonObject.getJSONObject("vegreferanse")
        return "E" == roadReference.getString("kategori")
    }

    private fun toRefLink(obj: JSONObject): RefLink {
        return RefLink(obj.getLong("veglenkeid"), ArrayList(), 0)
    }

    private fun toRefLinkPart(obj: JSONObject, parentRefLink: RefLink?): RefLinkPart {
        // Only the first geometry is used, and it must be a LineString or the cast throws.
        val wkt = WKTReader().read(obj.getJSONObject("geometri").getString("wkt"))
        val lineString = wkt.getGeometryN(0) as LineString
        // fra_meter becomes roadReferenceStartPosition, startposisjon becomes startPosition, the
        // parent's running length becomes startPositionInMeters, and strekningslengde becomes the
        // part length.
        return RefLinkPart(lineString, getRoadReferenceBase(obj.getJSONObject("vegreferanse")),
                obj.getJSONObject("vegreferanse").getInt("fra_meter"), obj.getDouble("startposisjon"),
                parentRefLink!!.length, obj.getInt("strekningslengde"), parentRefLink)
    }

    private fun getRoadReferenceBase(roadReference: JSONObject): String {
        val kategori = roadReference.getString("kategori")
        val fylke = roadReference.getString("fylke")
        val kommune = roadReference.getString("kommune")
        // Categories E, R and F are prefixed with the county code plus "00"; other categories use
        // the municipality. For example, county 12, category E, status V, number 6 and hp 1 give
        // "1200 EV6 hp1".
        return String.format("%s %s%s%s hp%s",
                if (HashSet(listOf("E", "R", "F")).contains(kategori)) "${fylke}00" else "$kommune",
                kategori,
                roadReference.getString("status"),
                roadReference.getString("nummer"),
                roadReference.getString("hp"))
    }

    /**
     * The arguments are northing then easting, but the point is built with x = easting and y =
     * northing.
     */
    fun projectToRoad(northing: Double, easting: Double): ProjectedLocation? {
        val point = GeometryFactory().createPoint(Coordinate(easting, northing))
        return projectToRoad(point)
    }

    fun projectToRoad(point: Point): ProjectedLocation? {
        // The square box reaches 40 units from the point on each side; envelope overlap only picks
        // candidates, and the exact distances are checked below.
        val search = Envelope(point.coordinate)
        search.expandBy(maxSearchDistance)
        val closestRefLinks = index.query(search) as List<RefLink>
        var closestPoint: Point? = null
        var closestRefLinkPart: RefLinkPart? = null
        // Starting at the cap means nothing at 40 or beyond is accepted, so the method returns
        // null when no part is close enough.
        var closestPointDistance = maxSearchDistance
        val pointCoordinates = point.coordinate

        for (refLink in closestRefLinks) {
            for (part in refLink.parts) {
                val line = LocationIndexedLine(part.lineString)
                val linearLocation = line.project(pointCoordinates)
                val projectedPointCoordinates = line.extractPoint(linearLocation)
                // Coordinate.distance uses only x and y.
                val distance = projectedPointCoordinates.distance(pointCoordinates)
                if (distance < closestPointDistance) {
                    closestPoint = GeometryFactory().createPoint(projectedPointCoordinates)
                    closestRefLinkPart = part
                    closestPointDistance = distance
                }
            }
        }

        return if (closestPoint != null && closestRefLinkPart != null) createLocationInfo(closestPoint,
                closestRefLinkPart,
                closestPointDistance) else null
    }

    private fun createLocationInfo(point: Point,
                                   part: RefLinkPart,
                                   distance: Double): ProjectedLocation {
        // The snapped point is projected again to get its position along the part, measured as
        // length from the part's start.
        val linearLocation = LocationIndexedLine(part.lineString).project(point.coordinate)
        val pointDistanceWithinPart = LengthLocationMap.getLength(part.lineString, linearLocation)
        // The increment is a share of the whole link's length: 50 units into a part of a 200-long
        // link that starts at 0.25 gives 0.25 + 0.25 = 0.5.
        val positionIncrement = pointDistanceWithinPart / part.parentRefLink.length
        val roadReference = calculateRoadReference(part, pointDistanceWithinPart)
        val coordinates = Coordinates.fromUtmPoints(point.x, point.y, point.coordinate.z)
        // The point's WKT is written with three dimensions, so z is kept.
        return ProjectedLocation(coordinates,
                WKTWriter(3).write(point),
                distance,
                roadReference,
                part.parentRefLink.refLinkId,
                part.startPosition + positionIncrement)
    }

    private fun calculateRoadReference(part: RefLinkPart, distanceWithinPart: Double): String {
        // With base "1200 EV6 hp1", a fra_meter of 1000 and 49.6 units into the part, this gives
        // "1200 EV6 hp1 m1050".
        return part.roadReferenceBase + " m" +
                (part.roadReferenceStartPosition + distanceWithinPart).roundToInt()
    }

    /**
     * parts and length are changed in place while the JSON is read; length is the integer sum of
     * the part lengths.
     */
    data class RefLink(val refLinkId: Long, var parts: ArrayList<RefLinkPart>, var length: Int)

    data class RefLinkPart(val lineString: LineString,
                                val roadReferenceBase: String,
                                val roadReferenceStartPosition: Int,
                                val startPosition: Double, val startPositionInMeters: Int,
                                var length: Int,
                                val parentRefLink: RefLink) {
        /**
         * Only the parent's id is printed, because printing the whole parent would print its
         * parts, which print their parent again without end.
         */
        override fun toString(): String {
            return "RefLinkPart(lineString=$lineString, " +
                    "roadReferenceBase='$roadReferenceBase', " +
                    "roadReferenceStartPosition=$roadReferenceStartPosition, " +
                    "startPosition=$startPosition, " +
                    "startPositionInMeters=$startPositionInMeters, " +
                    "length=$length, " +
                    "parentRefLink=${parentRefLink.refLinkId})"
        }
    }
}
