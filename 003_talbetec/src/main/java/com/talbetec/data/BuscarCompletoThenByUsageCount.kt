/*
 * Wraps a base comparator and breaks its ties by the catalog's shared usageCounts, higher counts
 * first.
 */
package com.talbetec.data

/** Tie-break: usage count, descending. */
class BuscarCompletoThenByUsageCount(
    private val base: Comparator<CommercialSpeciesCatalog.SpeciesDetail>
) : Comparator<CommercialSpeciesCatalog.SpeciesDetail> {
    override fun compare(a: CommercialSpeciesCatalog.SpeciesDetail, b: CommercialSpeciesCatalog.SpeciesDetail): Int {
        val d = base.compare(a, b); if (d != 0) return d
        // A code missing from usageCounts counts as 0. The map is read on each comparison, so the
        // counts at sort time decide the order.
        return compareValues(
            CommercialSpeciesCatalog.usageCounts[b.code] ?: 0,
            CommercialSpeciesCatalog.usageCounts[a.code] ?: 0
        )
    }
}
