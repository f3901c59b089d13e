/*
 * Single-method interface that yields a volume result for one tree, or null.
 */
package com.talbetec.data.squareplot

fun interface SquareTreeVolumeResolver {
    fun resolve(tree: SquareTreeRecord): SquareVolumeResolution?
}
