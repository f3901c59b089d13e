package com.belleno.escritorio.cartostudio.datos

import com.belleno.escritorio.cartostudio.geo.SistemaDeMapa
import com.talbetec.data.GeoFeature
import org.locationtech.jts.geom.Geometry

/** Arma el resultado del ajuste: cada elemento con su geometría ajustada. */
private class AjustarResultado(
    private val ajustados: List<Pair<GeoFeature, Geometry>>,
    private val s: SistemaDeMapa,
) : (String, String) -> List<GeoFeature> {
    /**
     * One output feature per adjusted pair, in the same order, each tagged with the given id and
     * nombre.
     */
    override fun invoke(id: String, nombre: String) =
        ajustados.map { (f, g) -> Geoprocesos.conGeometria(f, g, s, id, nombre) }
}
