/*
 * Orders species details by the previous comparator and breaks its ties by comparing scientific
 * names after passing each through the catalog's normalizar.
 */
package com.talbetec.data

import com.talbetec.data.CommercialSpeciesCatalog.SpeciesDetail

private class SpeciesScientificNameComparator(
    private val previous: Comparator<SpeciesDetail>,
    private val catalog: CommercialSpeciesCatalog
) : Comparator<SpeciesDetail> {
    override fun compare(a: SpeciesDetail, b: SpeciesDetail): Int =
        previous.compare(a, b)
            .takeIf { it != 0 } ?: compareValues(
            catalog.normalizar(a.scientificName),
            catalog.normalizar(b.scientificName)
        )
}
