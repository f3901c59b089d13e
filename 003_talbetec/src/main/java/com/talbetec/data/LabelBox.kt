/*
 * Holds a rectangle as left, top, right and bottom float edges.
 */
package com.talbetec.data

data class LabelBox(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float
)
