/*
 * Builds one table row for each polygon feature of the "por" layer, counting and measuring the
 * given elements that fall inside it. The elements must already be in the metric system s. Each
 * overlap is cut in metres, then converted back to WGS84 for geodesic length and area.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.cartostudio.composicion.MedidasGeodesicas
import com.belleno.escritorio.cartostudio.datos.CapaCarto
import com.belleno.escritorio.cartostudio.geo.SistemaDeMapa
import com.belleno.escritorio.cartostudio.preparacion.Metrico
import com.belleno.escritorio.cartostudio.simbologia.Simbologia
import org.locationtech.jts.geom.Geometry

internal class FilasDeAreas(
    private val por: CapaCarto,
    private val s: SistemaDeMapa,
    private val elementos: List<Geometry>,
    private val campo: String?,
) : (ConstructorDeTabla) -> Unit {
    override fun invoke(tabla: ConstructorDeTabla) {
        for ((i, f) in por.elementos.withIndex()) {
            // Features that cannot be projected or are not areal are skipped and produce no row.
            val ef = Metrico.aMetros(f, s)?.takeIf { it.dimension == 2 } ?: continue
            val poly = Metrico.poligonal(ef) ?: continue
            var n = 0; var area = 0.0; var largo = 0.0
            for (el in elementos) {
                // This bounding-box check avoids the costlier intersection for elements that lie
                // clearly apart.
                if (!el.envelopeInternal.intersects(poly.envelopeInternal)) continue
                when (el.dimension) {
                    // Points count only when covered, boundary included, and add neither area nor
                    // length.
                    0 -> if (poly.covers(el)) n++
                    1 -> {
                        val corte = Metrico.lineal(Metrico.interseccion(el, poly))
                        if (!corte.isEmpty) { n++; largo += MedidasGeodesicas.perimetroM(Metrico.aWgs84(corte, s)) }
                    }
                    else -> {
                        val corte = Metrico.poligonal(Metrico.interseccion(el, poly))
                        // Slivers with a projected area of 1e-4 or less are neither counted nor
                        // summed.
                        if (!corte.isEmpty && corte.area > 1e-4) { n++; area += MedidasGeodesicas.areaHa(Metrico.aWgs84(corte, s)) }
                    }
                }
            }
            // el valor del campo pedido si no está vacío; si no, el nombre del polígono o su número.
            val nombre = campo?.let { Simbologia.valorDe(f, CapaCarto.camposDe(f), it) }
                ?.takeIf { it.isNotBlank() } ?: f.nombre.ifBlank { "#${i + 1}" }
            // The area is in hectares with the default rounding, and the length is in metres to
            // two decimals.
            tabla.fila(Valor.Texto(nombre), Valor.Entero(n), redondo(area), redondo(largo, 2))
        }
    }
}
