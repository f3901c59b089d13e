/*
 * Orders map entries by their Double value, with the largest first.
 */
package com.belleno.escritorio.modulos.estadistica

import kotlin.comparisons.compareValues

class ComparadorValorDescendente<T> : Comparator<Map.Entry<T, Double>> {
    /**
     * Passing b before a reverses natural order, so 5.0 sorts before 2.0.
     */
    override fun compare(a: Map.Entry<T, Double>, b: Map.Entry<T, Double>): Int =
        compareValues(b.value, a.value)
}
