/*
 * Repairs each feature of capa in metres and strips slivers below areaMinimaM2 from polygons. It
 * then drops whatever ends up empty or too small. Both IntRef counters are raised in place, so the
 * caller can read how many features were repaired and how many were removed.
 */
package com.belleno.escritorio.cartostudio.datos

import com.belleno.escritorio.cartostudio.geo.SistemaDeMapa

/** Una herramienta de limpiar lista para armarla: arregla las geometrías inválidas y quita las astillas. */
internal class LimpiarNueva(
    private val capa: CapaCarto,
    private val mapa: SistemaDeMapa,
    private val arregladas: kotlin.jvm.internal.Ref.IntRef,
    private val areaMinimaM2: Double,
    private val quitadas: kotlin.jvm.internal.Ref.IntRef,
) : (String, String) -> List<com.talbetec.data.GeoFeature> {
    

    override fun invoke(id: String, nombre: String): List<com.talbetec.data.GeoFeature> =
        Geoprocesos.enMetros(capa, mapa).mapNotNull { (f, g) ->
            val valida = Geoprocesos.valida(g)
            val limpia = if (valida.dimension == 2) Geoprocesos.sinAstillas(valida, areaMinimaM2) else valida
            // Counts against the original g, so a feature that is repaired and then dropped adds
            // to both counters.
            if (!g.isValid) arregladas.element++
            when {
                limpia.isEmpty -> { quitadas.element++; null }
                limpia.dimension == 2 && limpia.area < areaMinimaM2 -> { quitadas.element++; null }
                limpia.dimension == 1 && limpia.length < 0.01 -> { quitadas.element++; null }
                else -> Geoprocesos.conGeometria(f, limpia, mapa, id, nombre)
            }
        }
}
