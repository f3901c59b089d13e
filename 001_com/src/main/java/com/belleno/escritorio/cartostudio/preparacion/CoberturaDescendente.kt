/*
 * Orders geometries by area, largest first, by swapping the compared operands.
 */
package com.belleno.escritorio.cartostudio.preparacion

import org.locationtech.jts.geom.Geometry

private class CoberturaDescendente : Comparator<Geometry> {

  override fun compare(a: Geometry, b: Geometry): Int = b.area.compareTo(a.area)
}
