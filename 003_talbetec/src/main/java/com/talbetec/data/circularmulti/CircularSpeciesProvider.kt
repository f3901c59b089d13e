package com.talbetec.data.circularmulti

/**
 * Searches species by free text and returns at most limit string pairs.
 */
interface CircularSpeciesProvider {
    fun search(query: String, limit: Int): List<Pair<String, String>>
}
