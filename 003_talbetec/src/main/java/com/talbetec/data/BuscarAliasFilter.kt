package com.talbetec.data

/** Matches a code/label pair by code, label or any alias of the code. */
private class BuscarAliasFilter(private val q: String) : (Pair<String, String>) -> Boolean {
    override fun invoke(pair: Pair<String, String>): Boolean {
        val (code, name) = pair
        // An empty query accepts every pair before any normalization work.
        if (q.isEmpty()) return true
        // Code or label match skips the alias walk
        if (CommercialSpeciesCatalog.normalizar(code).contains(q) ||
            CommercialSpeciesCatalog.normalizar(name).contains(q)) return true
        // A code with no alias entry falls back to an empty list and fails.
        return (CommercialSpeciesCatalog.aliases[code] ?: emptyList())
            .any { CommercialSpeciesCatalog.normalizar(it).contains(q) }
    }
}
