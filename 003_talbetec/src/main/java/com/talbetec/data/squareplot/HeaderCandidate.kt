/*
 * Holds one row index within a sheet's rows, together with an integer score for that row.
 */
package com.talbetec.data.squareplot

private data class HeaderCandidate(
    val sheet: List<List<String>>,
    val rowIndex: Int,
    val score: Int,
)
