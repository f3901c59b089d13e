/*
 * Holds one UTM position: zone number, hemisphere label, easting and northing.
 */
package com.talbetec.data

data class UtmCoordinate(
    val zone: Int,
    val hemisphere: String,
    val easting: Double,
    val northing: Double
)
