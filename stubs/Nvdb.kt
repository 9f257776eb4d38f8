// Stand-in for NVDB's road-network API, which is not to be had here. Run by ./services on
// localhost:8082: GET <any base path>/vegnett/lenker?kartutsnitt=minE,minN,maxE,maxN answers the
// objects of the made-up nvdb-lenker.json whose geometry's envelope meets that box.
package stubs

import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.locationtech.jts.geom.Envelope
import org.locationtech.jts.io.WKTReader

fun main(args: Array<String>) {
    val objects = JSONObject(File(args.getOrElse(0) { "stubs/nvdb-lenker.json" }).readText()).getJSONArray("objekter")
    serve(8082) { exchange ->
        val box = exchange.requestURI.query?.substringAfter("kartutsnitt=")?.split(",")?.map { it.toDouble() }
        if (!exchange.requestURI.path.endsWith("/vegnett/lenker") || box?.size != 4) {
            Pair(404, JSONObject().put("message", "Not found: ${exchange.requestURI}"))
        } else {
            val envelope = Envelope(box[0], box[2], box[1], box[3])
            val inBox = objects.filter {
                val wkt = (it as JSONObject).getJSONObject("geometri").getString("wkt")
                WKTReader().read(wkt).envelopeInternal.intersects(envelope)
            }
            Pair(200, JSONObject().put("objekter", JSONArray(inBox)))
        }
    }
}
