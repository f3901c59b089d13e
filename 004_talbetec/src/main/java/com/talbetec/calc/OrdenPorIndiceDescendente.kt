/*
 * Orders IndicePorUnidad entries by indice, highest first, because b is compared before a.
 */
package com.talbetec.calc

class OrdenPorIndiceDescendente : Comparator<IndiceDeSitio.IndicePorUnidad> {
    override fun compare(a: IndiceDeSitio.IndicePorUnidad, b: IndiceDeSitio.IndicePorUnidad): Int =
        compareValues(b.indice, a.indice)
}
