package com.talbetec.data

/** A query prefixing the normalized code, scientific name or genus sorts first. */
class BuscarCompletoByNormalizedPrefix(private val q: String) : Comparator<CommercialSpeciesCatalog.SpeciesDetail> {
    override fun compare(a: CommercialSpeciesCatalog.SpeciesDetail, b: CommercialSpeciesCatalog.SpeciesDetail): Int {
        // An empty q prefixes every field, so all species tie here.
        fun m(s: CommercialSpeciesCatalog.SpeciesDetail) =
            s.normalizedCode.startsWith(q) || s.normalizedScientificName.startsWith(q) || s.normalizedGenus.startsWith(q)
        // Swapped because false orders before true.
        return compareValues(m(b), m(a)) // true sorts first
    }
}
