/*
 * Uses each tree's plot number as its sort key; a plotId missing from the map gets Int.MAX_VALUE,
 * so ascending order puts it last.
 */
package com.talbetec.data.squareplot

private class PlotNumberSortKey(private val numberByPlot: Map<String, Int>) : (SquareTreeRecord) -> Comparable<*>? {
    override fun invoke(tree: SquareTreeRecord): Comparable<*>? {
        return numberByPlot[tree.plotId] ?: Int.MAX_VALUE
    }
}
