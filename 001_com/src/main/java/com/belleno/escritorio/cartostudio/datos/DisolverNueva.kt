/*
 * Turns each group of features into one feature whose geometry is the union of the group's
 * geometries, kept at the highest dimension found among its members. The first member of each
 * group is the template for the output feature.
 */
package com.belleno.escritorio.cartostudio.datos

import com.belleno.escritorio.cartostudio.geo.SistemaDeMapa
import com.talbetec.data.GeoFeature
import org.json.JSONObject
import org.locationtech.jts.geom.Geometry

/** Arma el resultado: una entidad por grupo, con la unión de sus geometrías. */
private class DisolverNueva(
    private val grupos: Map<String, List<Pair<GeoFeature, Geometry>>>,
    private val campo: String?,
    private val s: SistemaDeMapa,
    private val capa: CapaCarto,
) : (String, String) -> List<GeoFeature> {
    override fun invoke(id: String, nombre: String): List<GeoFeature> =
        grupos.mapNotNull { (valor, items) ->
            val dim = items.maxOf { it.second.dimension }
            // A group with dimensions 0 and 2 gets dim 2, and a group whose reduced union comes
            // out null is left out of the result.
            val g = Geoprocesos.deDimension(Geoprocesos.union(items.map { it.second }), dim) ?: return@mapNotNull null
            // The members' own attributes are replaced. For campo "tipo", valor "bosque" and 3
            // items this gives {"tipo":"bosque","elementos":3}, and a blank campo leaves only the
            // count.
            val att = JSONObject().apply { campo.orEmpty().let { if (it.isNotBlank()) put(it, valor) }; put("elementos", items.size) }
            // Each group must be non-empty, because maxOf and first throw on an empty list. A
            // blank valor makes the description fall back to the layer name.
            val rep = items.first().first
            Geoprocesos.conGeometria(
                rep.copy(descripcion = valor.ifBlank { capa.nombre }, attributesJson = att.toString()),
                g, s, id, nombre, true,
            )
        }
}
