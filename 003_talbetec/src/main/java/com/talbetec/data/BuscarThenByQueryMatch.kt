/*
 * Wraps a base comparator and, on ties, puts first any species whose normalized code, scientific
 * name or genus starts with q. The fields are normalized here but q is not, so q is matched
 * exactly as the caller passes it.
 */
package com.talbetec.data

/** Tie-break: a non-empty query that prefixes code, scientific name or genus sorts first. */
class BuscarThenByQueryMatch(
    private val base: Comparator<CommercialSpeciesCatalog.SpeciesDetail>,
    private val q: String
) : Comparator<CommercialSpeciesCatalog.SpeciesDetail> {
    override fun compare(a: CommercialSpeciesCatalog.SpeciesDetail, b: CommercialSpeciesCatalog.SpeciesDetail): Int {
        val d = base.compare(a, b); if (d != 0) return d
        // An empty q marks no species as a match, so every tie that reaches this point returns 0.
        fun m(x: CommercialSpeciesCatalog.SpeciesDetail): Boolean =
            if (q.isEmpty()) false
            else (CommercialSpeciesCatalog.normalizar(x.code).startsWith(q) ||
                    CommercialSpeciesCatalog.normalizar(x.scientificName).startsWith(q) ||
                    CommercialSpeciesCatalog.normalizar(x.genus).startsWith(q))
        return compareValues(m(b), m(a)) // true sorts first
    }
}
