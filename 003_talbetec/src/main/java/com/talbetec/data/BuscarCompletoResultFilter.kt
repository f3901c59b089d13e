package com.talbetec.data

/** Matches species whose search text contains the query. */
private class BuscarCompletoResultFilter(
    private val q: String
) : (CommercialSpeciesCatalog.SpeciesDetail) -> Boolean {
    /**
     * An empty q is contained in every searchText, so all match.
     */
    override fun invoke(it: CommercialSpeciesCatalog.SpeciesDetail): Boolean =
        it.searchText.contains(q)
}
