package com.belleno.escritorio.cartostudio.datos

import com.belleno.escritorio.cartostudio.geo.SistemaDeMapa
import com.talbetec.data.GeoFeature
import org.locationtech.jts.geom.Geometry

/**
 * Construye las features de [capa] con las geometrías ya calculadas en [porCapa].
 */
internal class GeoprocesosRellenarHuecosNueva(
  private val porCapa: Map<String, List<Pair<GeoFeature, Geometry>>>,
  private val capa: CapaCarto,
  private val mapa: SistemaDeMapa
) {
  /**
   * getValue throws NoSuchElementException when porCapa has no entry for capa.id, so the map must
   * be filled first.
   */
  operator fun invoke(id: String, nombre: String): List<GeoFeature> =
    porCapa.getValue(capa.id).map { (f, g) ->
      Geoprocesos.conGeometria(f, g, mapa, id, nombre)
    }
}
