/*
 * Trims each polygon of capa by the area already taken by earlier polygons, in enMetros order, so
 * the first one keeps any overlap. ocupado carries that taken area across features, starting from
 * whatever geometry it already holds. areaQuitada, quitados and recortados are raised in place for
 * the caller to read.
 */
package com.belleno.escritorio.cartostudio.datos

import com.belleno.escritorio.cartostudio.geo.SistemaDeMapa
import org.locationtech.jts.geom.Geometry

/** Una herramienta de quitar superposiciones lista para armarla: recorta de cada polígono lo que ya ocupan los anteriores y descarta los que quedan bajo el área mínima. */
internal class QuitarSuperposicionesNueva(
    private val capa: CapaCarto,
    private val mapa: SistemaDeMapa,
    private val ocupado: kotlin.jvm.internal.Ref.ObjectRef<Geometry>,
    private val areaQuitada: kotlin.jvm.internal.Ref.DoubleRef,
    private val areaMinimaM2: Double,
    private val quitados: kotlin.jvm.internal.Ref.IntRef,
    private val recortados: kotlin.jvm.internal.Ref.IntRef,
) : (String, String) -> List<com.talbetec.data.GeoFeature> {
    

    override fun invoke(id: String, nombre: String): List<com.talbetec.data.GeoFeature> =
        Geoprocesos.enMetros(capa, mapa).mapNotNull { (f, g0) ->
            if (g0.dimension != 2) return@mapNotNull Geoprocesos.conGeometria(f, g0, mapa, id, nombre)
            val g = Geoprocesos.valida(g0)
            val sinLosQueYaSalieron = ocupado.element.let { ya ->
                if (!ya.isEmpty && ya.envelopeInternal.intersects(g.envelopeInternal))
                    Geoprocesos.deDimension(Geoprocesos.op(g, ya, 3), 2)
                else g
            }
            // ocupado grows by the whole validated g, not only its trimmed part.
            ocupado.element = if (ocupado.element.isEmpty) g
                              else Geoprocesos.op(ocupado.element, g, 2)
            // A g of 100 left with 60 adds 40; a null result counts the whole area.
            val quito = g.area - (sinLosQueYaSalieron?.area ?: 0.0)
            areaQuitada.element += quito
            if (sinLosQueYaSalieron == null || sinLosQueYaSalieron.area < areaMinimaM2) {
                quitados.element++; null
            } else {
                // The 1e-6 tolerance keeps float noise from counting an untouched polygon as
                // trimmed.
                if (quito > 1e-6) recortados.element++
                Geoprocesos.conGeometria(f, Geoprocesos.sinAstillas(sinLosQueYaSalieron, areaMinimaM2), mapa, id, nombre)
            }
        }
}
