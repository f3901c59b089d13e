/*
 * Crosses every feature of capa, taken from enMetros, with the pieces stored in indice, and yields
 * one feature per surviving crossing. Each result keeps the first feature's fields, merges both
 * attribute sets and joins both names before conGeometria.
 */
package com.belleno.escritorio.cartostudio.datos

import com.belleno.escritorio.cartostudio.geo.SistemaDeMapa
import org.locationtech.jts.geom.Geometry

/** Intersección de la capa con las piezas del índice: cada cruce junta los atributos de ambas piezas y une sus nombres. */
internal class IntersectarNueva(
    private val capa: CapaCarto,
    private val mapa: SistemaDeMapa,
    private val indice: org.locationtech.jts.index.strtree.STRtree,
) : (String, String) -> List<com.talbetec.data.GeoFeature> {
    

    override fun invoke(id: String, nombre: String): List<com.talbetec.data.GeoFeature> =
        Geoprocesos.enMetros(capa, mapa).flatMap { (f, g) ->
            @Suppress("UNCHECKED_CAST")
            val aCruzar = indice.query(g.envelopeInternal) as List<Pair<com.talbetec.data.GeoFeature, Geometry>>
            aCruzar.mapNotNull { (fb, gb) ->
                val cruce = Geoprocesos.deDimension(Geoprocesos.op(g, gb, 1), g.dimension) ?: return@mapNotNull null
                // Empty results and polygonal crossings under 0.01 in area are dropped.
                if (cruce.isEmpty || (cruce.dimension == 2 && cruce.area < 0.01)) return@mapNotNull null
                val atributos = runCatching { org.json.JSONObject(f.attributesJson) }.getOrElse { org.json.JSONObject() }
                // Keys already present get a _2 suffix, so altura in both gives altura and
                // altura_2. Unparsable JSON on the indexed piece adds nothing.
                runCatching { org.json.JSONObject(fb.attributesJson) }.getOrNull()?.let { extra ->
                    extra.keys().forEach { k -> atributos.put(if (atributos.has(k)) "${k}_2" else k, extra.opt(k)) }
                }
                // Blank names are skipped: A and B give A / B, while A and a blank name give A.
                val nom = listOf(f.nombre, fb.nombre).filter { it.isNotBlank() }.joinToString(" / ")
                f.copy(nombre = nom, attributesJson = atributos.toString())
                    .let { Geoprocesos.conGeometria(it, cruce, mapa, id, nombre, true) }
            }
        }
}
