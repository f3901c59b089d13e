/*
 * Orders species by priority, highest first, because b's priority is passed before a's.
 */
package com.talbetec.data

/** Priority descending. */
class InicializarByPriorityDescending : Comparator<CommercialSpeciesCatalog.SpeciesDetail> {
    override fun compare(a: CommercialSpeciesCatalog.SpeciesDetail, b: CommercialSpeciesCatalog.SpeciesDetail): Int = compareValues(b.priority, a.priority)
}
