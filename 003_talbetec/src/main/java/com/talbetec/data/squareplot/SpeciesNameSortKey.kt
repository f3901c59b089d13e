/*
 * Yields each tree record's speciesName, unchanged, to use as its sort key.
 */
package com.talbetec.data.squareplot

private object SpeciesNameSortKey : (SquareTreeRecord) -> Comparable<*>? {
    override fun invoke(tree: SquareTreeRecord): Comparable<*>? = tree.speciesName
}
