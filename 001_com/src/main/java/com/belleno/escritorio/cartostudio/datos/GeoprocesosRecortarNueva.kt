package com.belleno.escritorio.cartostudio.datos

import com.belleno.escritorio.cartostudio.geo.SistemaDeMapa
import com.talbetec.data.GeoFeature
import kotlin.math.abs
import kotlin.math.max
import kotlin.jvm.internal.Ref
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.operation.overlay.OverlayOp

/**
 * Recorta [capa] por [area]. Mantiene lo que cae DENTRO y descarta lo de fuera (contado en [fuera]);
 * recorta lo que lo cruza (contado en [cortados]).
 */
internal class GeoprocesosRecortarNueva(
  private val capa: CapaCarto,
  private val mapa: SistemaDeMapa,
  private val area: Geometry,
  private val fuera: Ref.IntRef,
  private val cortados: Ref.IntRef
) {
  /**
   * Counters are only added to, never reset, so totals build up across calls that share the same
   * refs.
   */
  operator fun invoke(id: String, nombre: String): List<GeoFeature> =
    Geoprocesos.enMetros(capa, mapa).mapNotNull { (f, g) ->
      val dentro: Geometry? =
        if (g.dimension == 0) {
          // Punto: entra completo o se queda fuera.
          if (area.covers(g)) g else null
        } else {
          Geoprocesos.deDimension(Geoprocesos.op(g, area, OverlayOp.INTERSECTION), g.dimension)
        }
      // A point that the area does not cover (null) and an empty intersection both count as
      // outside, and the feature is dropped.
      if (dentro == null || dentro.isEmpty) {
        fuera.element++
        null
      } else {
        // Counts as cut only if the kept measure differs by more than 1e-6 relative (absolute
        // below 1.0). For example, 5000 must lose over 0.005. Points never count.
        if (g.dimension > 0 && abs(Geoprocesos.medida(dentro) - Geoprocesos.medida(g)) > 1e-6 * max(1.0, Geoprocesos.medida(g))) {
          cortados.element++
        }
        Geoprocesos.conGeometria(f, dentro, mapa, id, nombre)
      }
    }
}
