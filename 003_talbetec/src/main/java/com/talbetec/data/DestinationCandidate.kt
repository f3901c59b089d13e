/*
 * Holds one destination option as a label, a GeoPoint and a source string.
 */
package com.talbetec.data

data class DestinationCandidate(val label: String, val point: GeoPoint, val source: String)
