/*
 * Erases from every feature of the layer the part that falls inside area, working on the metre
 * geometries from Geoprocesos.enMetros. Points are kept or dropped whole, while lines and surfaces
 * keep only the overlay difference. The three Ref counters are shared with the caller and only
 * fill in while invoke builds the list, and they are never reset, so a second call adds to the
 * first totals.
 */
package com.belleno.escritorio.cartostudio.datos

import com.belleno.escritorio.cartostudio.geo.SistemaDeMapa
import com.talbetec.data.GeoFeature
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.max
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.operation.overlayng.OverlayNG

/** Construye la capa resultado. */
private class BorrarNueva(
    private val capa: CapaCarto,
    private val s: SistemaDeMapa,
    private val area: Geometry,
    private val quitados: Ref.IntRef,
    private val areaQuitada: Ref.DoubleRef,
    private val recortados: Ref.IntRef,
) : (String, String) -> List<GeoFeature> {
    override fun invoke(id: String, nombre: String): List<GeoFeature> =
        Geoprocesos.enMetros(capa, s).mapNotNull { (f, g) ->
            if (g.dimension == 0) {               // punto: se quita si está dentro
                // covers also counts a point on the border of area as inside, so such a point is
                // removed too.
                if (area.covers(g)) { quitados.element++; null }
                else Geoprocesos.conGeometria(f, g, s, id, nombre)
            } else {
                // The difference goes through deDimension with the source dimension, and a null
                // result is handled below the same way as an empty one.
                val resto = Geoprocesos.deDimension(Geoprocesos.op(g, area, OverlayNG.DIFFERENCE), g.dimension)
                // superficie realmente borrada (para el resumen; con líneas se deja en 0)
                if (g.dimension == 2) areaQuitada.element += g.area - (resto?.area ?: 0.0)
                // A feature counts as trimmed when its measure changes by more than 1e-6 times its
                // own measure, with a floor of 1. For a 500 m line that limit is 5e-4 m, and for a
                // 0.3 m line it is 1e-6 m.
                when {
                    // A missing or empty remainder means the whole feature lay inside area, so it
                    // counts as removed and not as trimmed.
                    resto == null || resto.isEmpty -> { quitados.element++; null }
                    else -> {
                        // recorte real = la geometría quedó más corta/chica que la original
                        if (abs(Geoprocesos.medida(resto) - Geoprocesos.medida(g)) > 1e-6 * max(1.0, Geoprocesos.medida(g))) recortados.element++
                        Geoprocesos.conGeometria(f, resto, s, id, nombre)
                    }
                }
            }
        }
}
