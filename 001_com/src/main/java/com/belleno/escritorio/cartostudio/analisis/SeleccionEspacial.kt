package com.belleno.escritorio.cartostudio.analisis

import com.belleno.escritorio.cartostudio.datos.CapaCarto
import com.belleno.escritorio.cartostudio.geo.GeometriasEnCache
import com.belleno.escritorio.cartostudio.geo.SistemaDeMapa
import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.Envelope
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.geom.GeometryFactory

/** Selección no atributiva: rectángulo y polígono libre. */
object SeleccionEspacial {

  private val fabrica = GeometryFactory()

  /**
   * Elementos que intersectan el [rect].
   */
  fun enRectangulo(capas: List<CapaCarto>, sistema: SistemaDeMapa, rect: Envelope): Map<String, Set<Int>> =
    enGeometria(capas, sistema, fabrica.toGeometry(rect))

  /**
   * Elementos bajo un polígono libre. Se cierra el anillo y se normaliza con `buffer(0)`; si el polígono no se puede
   * construir, no se selecciona nada.
   */
  fun enPoligono(capas: List<CapaCarto>, sistema: SistemaDeMapa, vertices: List<DoubleArray>): Map<String, Set<Int>> {
    // Fewer than three vertices cannot enclose an area.
    if (vertices.size < 3) return emptyMap()
    // JTS needs a closed ring, so the first vertex is repeated: three vertices become four
    // coordinates. Only the first two values of each array are read.
    val anillo =
      (vertices + listOf(vertices.first()))
        .map { Coordinate(it[0], it[1]) }
        .toTypedArray()
    // buffer(0.0) repairs self-intersecting rings; a failed construction selects nothing.
    val poligono = runCatching { fabrica.createPolygon(anillo).buffer(0.0) }.getOrNull() ?: return emptyMap()
    return enGeometria(capas, sistema, poligono)
  }

  /**
   * Núcleo: lo que INTERSECTA la [zona] se selecciona, no solo lo que cae dentro.
   */
  fun enGeometria(capas: List<CapaCarto>, sistema: SistemaDeMapa, zona: Geometry): Map<String, Set<Int>> {
    val salida = mutableMapOf<String, Set<Int>>()
    for (capa in capas.filter { it.raster == null }) {
      // A layer whose cache fails is skipped rather than aborting the whole selection.
      val idx = runCatching { GeometriasEnCache.de(capa, sistema) }.getOrNull() ?: continue
      // 1) Filtro rápido por caja; 2) recién ahí el costo geométrico de verdad.
      val elegidos =
        idx.enVentana(zona.envelopeInternal).filter { i ->
          idx.geometrias.getOrNull(i)?.let { g -> runCatching { g.intersects(zona) }.getOrDefault(false) } ?: false
        }
          .toSet()
      // Layers without hits are left out, keeping the no-empty-set rule of Seleccion.
      if (elegidos.isNotEmpty()) salida[capa.id] = elegidos
    }
    return salida
  }
}
