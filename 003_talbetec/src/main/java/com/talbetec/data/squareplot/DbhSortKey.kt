/*
 * Yields each tree record's dbhCm, unchanged, to use as its sort key.
 */
package com.talbetec.data.squareplot

private object DbhSortKey : (SquareTreeRecord) -> Comparable<*>? {
    override fun invoke(tree: SquareTreeRecord): Comparable<*>? = tree.dbhCm
}
