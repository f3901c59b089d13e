/*
 * Value holding a volume in cubic metres with its method, equation and source labels.
 */
package com.talbetec.data.squareplot

data class SquareVolumeResolution(
    val volumeM3: Double,
    val method: String,
    val equation: String = "",
    val source: String = ""
)
