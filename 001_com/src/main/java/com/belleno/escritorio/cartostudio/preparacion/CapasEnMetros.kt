package com.belleno.escritorio.cartostudio.preparacion

import com.belleno.escritorio.cartostudio.datos.CapaCarto
import com.belleno.escritorio.cartostudio.datos.Geometria
import com.belleno.escritorio.cartostudio.geo.SistemaDeMapa
import com.talbetec.data.GeoFeature

import org.locationtech.jts.geom.Dimension
import org.locationtech.jts.geom.Geometry

/**
 * Las capas, ya en **metros** en [sistema]: la geometría se proyecta una sola vez y las relaciones espaciales
 * se miden en esas coordenadas.
 */
class CapasEnMetros(
  val capas: List<CapaCarto>,
  val sistema: SistemaDeMapa = Metrico.sistemaPara(capas),
) {

  /**
   * If ids repeat, the last layer with that id wins.
   */
  private val porId = capas.associateBy { it.id }

  /**
   * Los elementos de cada capa, asociados a su geometría en metros. Los que no se pueden proyectar se omiten,
   * las geometrías de área se pasan a su forma poligonal y las que quedan vacías se descartan.
   */
  val elementos: Map<String, List<Pair<GeoFeature, Geometry>>> =
    capas.associate { capa ->
      capa.id to
          capa.elementos
              .mapNotNull { elemento -> Metrico.aMetros(elemento, sistema)?.let { elemento to it } }
              .map { (elemento, g) ->
                elemento to
                    if (g.dimension == Dimension.A) {
                      Metrico.poligonal(g)
                    } else {
                      g
                    }
              }
              .filter { !it.second.isEmpty }
  }

  /**
   * Throws NoSuchElementException for an unknown id.
   */
  fun capa(id: String): CapaCarto = porId.getValue(id)

  /**
   * An unknown id gives an empty list.
   */
  fun geometrias(id: String): List<Geometry> = (elementos[id] ?: emptyList()).map { it.second }

  /** La clase dominante de la capa: si la dimensión más frecuente no llega al 80 % y hay varias, es mixta. */
  fun clase(id: String): Geometria.Clase {
    val dims = geometrias(id).groupingBy { it.dimension }.eachCount()
    // No geometries, including an unknown id, gives VACIA.
    val (dominante, n) = dims.maxByOrNull { it.value } ?: return Geometria.Clase.VACIA
    return when {
      // Integer form of n / total < 0.8. For example, 7 of 10 gives 70 < 80, so the layer is
      // mixed, while 8 of 10 is not. A single dimension is never mixed.
      n * 10 < geometrias(id).size * 8 && dims.size > 1 -> Geometria.Clase.MIXTA
      dominante == Dimension.L -> Geometria.Clase.LINEA
      dominante == Dimension.A -> Geometria.Clase.POLIGONO
      else -> Geometria.Clase.PUNTO
    }
  }

  /** Capa vectorial (sin ráster) cuya clase dominante es el polígono. */
  fun esDePoligonos(id: String) = capa(id).raster == null && clase(id) == Geometria.Clase.POLIGONO

  /** La unión poligonal de las geometrías de área de la capa, calculada una sola vez. */
  private val uniones = HashMap<String, Geometry>()

  /**
   * Computed on the first call per id and reused afterwards. Lines and points add nothing to the
   * union.
   */
  fun union(id: String): Geometry = uniones.getOrPut(id) { Metrico.poligonal(Metrico.union(geometrias(id).filter { it.dimension == Dimension.A })) }

  fun area(id: String): Double = union(id).area

  /**
   * El área común de las uniones de dos capas; 0 si alguna está vacía, si sus envolventes no se tocan o si la
   * intersección falla.
   */
  fun areaComun(
    a: String,
    b: String,
  ): Double {
    val poligonalA = union(a)
    val poligonalB = union(b)
    if (poligonalA.isEmpty || poligonalB.isEmpty) return 0.0
    // Disjoint bounding boxes skip the costly intersection.
    if (!poligonalA.envelopeInternal.intersects(poligonalB.envelopeInternal)) return 0.0
    // La intersección puede fallar con geometrías problemáticas: en ese caso cuenta como cero.
    return runCatching { Metrico.interseccion(poligonalA, poligonalB).area }.getOrDefault(0.0)
  }

}
