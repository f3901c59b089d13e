/*
 * Orders IncrementoPorGrupo entries by arboles, with the largest count first.
 */
package com.talbetec.calc

import java.util.Comparator

/** Más árboles primero. */
private class IncrementoPorArbolesDescendente : Comparator<Remedicion.IncrementoPorGrupo> {
  /**
   * Passing b before a reverses the ascending order, so 12 sorts before 5.
   */
  override fun compare(a: Remedicion.IncrementoPorGrupo, b: Remedicion.IncrementoPorGrupo): Int =
    compareValues(b.arboles, a.arboles)
}
