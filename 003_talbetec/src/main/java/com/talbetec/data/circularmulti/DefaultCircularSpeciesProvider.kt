package com.talbetec.data.circularmulti

import com.talbetec.data.CommercialSpeciesCatalog

/**
 * Searches CommercialSpeciesCatalog and clamps limit to 1–100. A limit of 0 keeps at most one
 * result, and 500 keeps at most 100.
 */
object DefaultCircularSpeciesProvider : CircularSpeciesProvider {
    override fun search(query: String, limit: Int): List<Pair<String, String>> =
        CommercialSpeciesCatalog.buscar(query).take(limit.coerceIn(1, 100))
}
