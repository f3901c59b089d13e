/*
 * Maps a species to a pair of its code and the short label that shortLabel gives inside the
 * catalog's scope.
 */
package com.talbetec.data

private object BuscarCompletoCodeLabelPair : (CommercialSpeciesCatalog.SpeciesDetail) -> Pair<String, String> {
    override fun invoke(it: CommercialSpeciesCatalog.SpeciesDetail) = it.code to with(CommercialSpeciesCatalog) { it.shortLabel() }
}
