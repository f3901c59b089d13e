/*
 * Orders species highest priority first by passing b before a to compareValues; equal priorities
 * compare as 0.
 */
package com.talbetec.data

/** Primary sort: priority descending. */
class BuscarByPriorityDescending : Comparator<CommercialSpeciesCatalog.SpeciesDetail> {
    override fun compare(a: CommercialSpeciesCatalog.SpeciesDetail, b: CommercialSpeciesCatalog.SpeciesDetail): Int =
        compareValues(b.priority, a.priority)
}
