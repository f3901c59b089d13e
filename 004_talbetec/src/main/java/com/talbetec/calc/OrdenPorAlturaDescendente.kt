/*
 * Orders pairs by their Double first component, largest first, because b is compared before a.
 */
package com.talbetec.calc

class OrdenPorAlturaDescendente : Comparator<Pair<Double, *>> {
    override fun compare(a: Pair<Double, *>, b: Pair<Double, *>): Int {
        return compareValues(
            b.first,
            a.first
        )
    }
}
