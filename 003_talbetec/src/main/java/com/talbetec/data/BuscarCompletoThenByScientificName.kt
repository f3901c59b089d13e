/*
 * Wraps a base comparator and breaks its ties by normalized scientific name in ascending order.
 */
package com.talbetec.data

/** Tie-break: alphabetical normalized scientific name. */
class BuscarCompletoThenByScientificName(
    private val base: Comparator<CommercialSpeciesCatalog.SpeciesDetail>
) : Comparator<CommercialSpeciesCatalog.SpeciesDetail> {
    override fun compare(a: CommercialSpeciesCatalog.SpeciesDetail, b: CommercialSpeciesCatalog.SpeciesDetail): Int {
        val d = base.compare(a, b); if (d != 0) return d
        // Both names are passed through normalizar on every comparison, so the order follows its
        // output rather than the raw strings.
        return compareValues(
            CommercialSpeciesCatalog.normalizar(a.scientificName),
            CommercialSpeciesCatalog.normalizar(b.scientificName)
        )
    }
}
