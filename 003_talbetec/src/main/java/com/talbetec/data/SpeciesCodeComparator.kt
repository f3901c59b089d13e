/*
 * Orders species details by the previous comparator and uses their codes only to break its ties.
 */
package com.talbetec.data

import com.talbetec.data.CommercialSpeciesCatalog.SpeciesDetail

private class SpeciesCodeComparator(
    private val previous: Comparator<SpeciesDetail>
) : Comparator<SpeciesDetail> {
    override fun compare(a: SpeciesDetail, b: SpeciesDetail): Int =
        previous.compare(a, b)
            .takeIf { it != 0 } ?: compareValues(a.code, b.code)
}
