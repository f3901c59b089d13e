/*
 * Wraps a base comparator and breaks its ties by each code's value in recentRank, higher values
 * first.
 */
package com.talbetec.data

/** Tie-break: recent rank, descending (missing codes count as 0). */
class BuscarCompletoThenByRecentRank(
    private val base: Comparator<CommercialSpeciesCatalog.SpeciesDetail>,
    private val recentRank: Map<String, Int>
) : Comparator<CommercialSpeciesCatalog.SpeciesDetail> {
    override fun compare(a: CommercialSpeciesCatalog.SpeciesDetail, b: CommercialSpeciesCatalog.SpeciesDetail): Int {
        val d = base.compare(a, b); if (d != 0) return d
        // A code missing from the map counts as 0. For example, with recentRank {A: 3} and B
        // absent, compareValues(0, 3) is negative, so A comes before B.
        return compareValues(recentRank[b.code] ?: 0, recentRank[a.code] ?: 0)
    }
}
