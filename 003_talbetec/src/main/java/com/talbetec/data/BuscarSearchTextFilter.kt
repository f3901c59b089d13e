package com.talbetec.data

/** Matches everything for an empty query, otherwise by search text. */
private class BuscarSearchTextFilter(private val q: String) : (CommercialSpeciesCatalog.SpeciesDetail) -> Boolean {
    /**
     * An empty query keeps every species; otherwise a case-sensitive substring match.
     */
    override fun invoke(sp: CommercialSpeciesCatalog.SpeciesDetail): Boolean =
        q.isEmpty() || sp.searchText.contains(q)
}
