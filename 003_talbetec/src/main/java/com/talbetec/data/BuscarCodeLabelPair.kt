package com.talbetec.data

/** Maps a species to its code and short label. */
private object BuscarCodeLabelPair : (CommercialSpeciesCatalog.SpeciesDetail) -> Pair<String, String> {
    /**
     * Pairs each code with shortLabel's text; the code itself stays unnormalized.
     */
    override fun invoke(sp: CommercialSpeciesCatalog.SpeciesDetail): Pair<String, String> =
        sp.code to with(CommercialSpeciesCatalog) { sp.shortLabel() }
}
