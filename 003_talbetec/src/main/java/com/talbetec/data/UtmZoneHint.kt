/*
 * Pairs a UTM zone number with a flag for the northern hemisphere.
 */
package com.talbetec.data

data class UtmZoneHint(
    val zone: Int,
    val northern: Boolean
)
