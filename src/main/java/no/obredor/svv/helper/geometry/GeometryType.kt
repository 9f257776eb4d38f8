/*
 * Names two coordinate systems as constants: WGS and UTM.
 */
package no.obredor.svv.helper.geometry

enum class GeometryType {
    WGS,
    UTM,
}
