/*
 * Buffers each geometry by metros with 12 segments per quarter circle. Without unir, it keeps one
 * polygon feature per input. With unir, it dissolves all buffers and emits one new feature per
 * resulting part. Either way the geometry goes through Geoprocesos.conGeometria with id and
 * nombre.
 */
package com.belleno.escritorio.cartostudio.datos

import com.belleno.escritorio.cartostudio.geo.SistemaDeMapa
import com.belleno.escritorio.ui.Idiomas

/** Franja (buffer) de las piezas: con `unir` funde todas las franjas y da una pieza por cada parte resultante. */
internal class FranjaNueva(
    private val unir: Boolean,
    private val geos: List<Pair<com.talbetec.data.GeoFeature, org.locationtech.jts.geom.Geometry>>,
    private val metros: Double,
    private val mapa: SistemaDeMapa,
) : (String, String) -> List<com.talbetec.data.GeoFeature> {
    

    override fun invoke(id: String, nombre: String): List<com.talbetec.data.GeoFeature> {
        return if (unir) {
            // Buffers are built one by one before the union, so overlapping franjas end up in the
            // same part.
            val partes = geos.map { (_, g) -> g.buffer(metros, 12) }
            val union = Geoprocesos.union(partes)
            val attrs = org.json.JSONObject().put("distancia_m", metros)
            (0 until union.numGeometries).map { i ->
                com.talbetec.data.GeoFeature(
                    projectId = "",
                    tipo = "poligono",
                    nombre = Idiomas.conValores("Franja de %s m", Geoprocesos.redondo(metros).removeSuffix(".0")),
                    geometryJson = "{}",
                    attributesJson = attrs.toString(),
                ).let { Geoprocesos.conGeometria(it, union.getGeometryN(i), mapa, id, nombre, true) }
            }
        } else {
            // The output keeps the input order and count: one polygon copy per feature, with its
            // attributes untouched.
            geos.map { (f, g) ->
                val buf = g.buffer(metros, 12)
                f.copy(tipo = "poligono").let { Geoprocesos.conGeometria(it, buf, mapa, id, nombre, true) }
            }
        }
    }
}
