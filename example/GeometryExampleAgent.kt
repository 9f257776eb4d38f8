// The library's example: an agent that adds geometry fields, projected onto the road network, to
// each JSON record on example_positions that holds easting and northing (UTM-33N), and writes it
// to example_positions_with_geometry. The README tells how to run it.
package no.obredor.svv.example

import no.obredor.svv.helper.AgentHelper
import no.obredor.svv.helper.geometry.GeometryFieldsCreator

fun main() {
    val agentHelper = AgentHelper("geometry-example-agent")
    agentHelper.waitForKafkaToGetReady(120)
    val geometryFieldsCreator = GeometryFieldsCreator()

    agentHelper.createStreamBuilder("example_positions", "example_positions_with_geometry").start { stream ->
        stream.mapValues { value ->
            val easting = value["easting"]?.toDouble()
            val northing = value["northing"]?.toDouble()
            if (easting == null || northing == null) value
            else value + geometryFieldsCreator.fromUtm(easting, northing, includeProjected = true).mapValues { it.value.toString() }
        }
    }
}
