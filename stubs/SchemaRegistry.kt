// Stand-in for a schema registry, which is not to be had here: it keeps schemas in memory and
// answers the two calls that GenericAvroSerde makes. Run by ./services on localhost:8081.
package stubs

import org.json.JSONObject

fun main() {
    // Schema text to id; the same text keeps its id under every subject.
    val ids = LinkedHashMap<String, Int>()
    serve(8081) { exchange ->
        val path = exchange.requestURI.path
        synchronized(ids) {
            if (exchange.requestMethod == "POST" && path.matches(Regex("/subjects/[^/]+/versions"))) {
                val schema = JSONObject(exchange.requestBody.readBytes().decodeToString()).getString("schema")
                Pair(200, JSONObject().put("id", ids.getOrPut(schema) { ids.size + 1 }))
            } else {
                val schema = ids.entries.find { path == "/schemas/ids/${it.value}" }?.key
                if (schema == null) Pair(404, JSONObject().put("message", "Not found: $path"))
                else Pair(200, JSONObject().put("schema", schema))
            }
        }
    }
}
