/*
 * Wraps a base comparator and breaks its ties by raw scientific name in natural String order.
 */
package com.talbetec.data

/** Tie-break: alphabetical scientific name. */
class BuscarThenByScientificName(
    private val base: Comparator<CommercialSpeciesCatalog.SpeciesDetail>
) : Comparator<CommercialSpeciesCatalog.SpeciesDetail> {
    override fun compare(a: CommercialSpeciesCatalog.SpeciesDetail, b: CommercialSpeciesCatalog.SpeciesDetail): Int {
        val d = base.compare(a, b); if (d != 0) return d
        // The names are compared without normalizar, so the order is case-sensitive: "Zea" sorts
        // before "abies".
        return compareValues(a.scientificName, b.scientificName)
    }
}
