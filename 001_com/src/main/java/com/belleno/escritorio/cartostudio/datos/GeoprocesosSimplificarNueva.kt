package com.belleno.escritorio.cartostudio.datos

import com.belleno.escritorio.cartostudio.geo.SistemaDeMapa
import com.talbetec.data.GeoFeature
import kotlin.jvm.internal.Ref
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.simplify.TopologyPreservingSimplifier

/**
 * Simplifica la geometría de [capa] conservando la topología:
 * [TopologyPreservingSimplifier] con [toleranciaM] metros. Cuenta los vértices en [antes] y [despues].
 */
internal class GeoprocesosSimplificarNueva(
  private val capa: CapaCarto,
  private val mapa: SistemaDeMapa,
  private val toleranciaM: Double,
  private val antes: Ref.IntRef,
  private val despues: Ref.IntRef
) {
  operator fun invoke(id: String, nombre: String): List<GeoFeature> =
    Geoprocesos.enMetros(capa, mapa).map { (f, g0) ->
      // De un PUNTO no hay nada que simplificar → se deja tal cual.
      val g = if (g0.dimension == 0) g0 else TopologyPreservingSimplifier.simplify(g0, toleranciaM)
      // Totals build up across calls without a reset. Points add the same count to both, because
      // they are never simplified.
      antes.element += g0.numPoints
      despues.element += g.numPoints
      Geoprocesos.conGeometria(f, g, mapa, id, nombre)
    }
}
