/*
 * Wraps a base comparator and breaks its ties by priority, highest first.
 */
package com.talbetec.data

/** Tie-break: priority, descending. */
class BuscarCompletoThenByPriority(
    private val base: Comparator<CommercialSpeciesCatalog.SpeciesDetail>
) : Comparator<CommercialSpeciesCatalog.SpeciesDetail> {
    override fun compare(a: CommercialSpeciesCatalog.SpeciesDetail, b: CommercialSpeciesCatalog.SpeciesDetail): Int {
        // Any nonzero base result is returned as is, so priority only orders species the base
        // ranks equal.
        val d = base.compare(a, b); if (d != 0) return d
        return compareValues(b.priority, a.priority)
    }
}
