/*
 * Orders geometries by area, smallest first, comparing both areas as doubles.
 */
package com.belleno.escritorio.cartostudio.preparacion

import org.locationtech.jts.geom.Geometry

private class CoberturaAscendente : Comparator<Geometry> {

  override fun compare(a: Geometry, b: Geometry): Int = a.area.compareTo(b.area)
}
