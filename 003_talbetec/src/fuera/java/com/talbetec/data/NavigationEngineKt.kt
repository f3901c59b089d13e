/*
 * Helpers turn a bearing into a Spanish eight-point compass name, two bearings into a signed turn
 * angle, and a distance into Spanish text.
 */
@file:JvmName("NavigationEngineKt")

package com.talbetec.data

import kotlin.math.roundToInt

fun cardinalName(bearingDeg: Double): String {
    val normalized = ((bearingDeg % 360.0) + 360.0) % 360.0
    // The 22.5 offset centers each 45-degree sector on its direction; 350 gives 8, which wraps to
    // Norte.
    val index = ((normalized + 22.5) / 45.0).toInt() % 8
    return when (index) {
        0 -> "Norte"
        1 -> "Noreste"
        2 -> "Este"
        3 -> "Sureste"
        4 -> "Sur"
        5 -> "Suroeste"
        6 -> "Oeste"
        else -> "Noroeste"
    }
}

fun signedAngleDifference(fromDeg: Double, toDeg: Double): Double {
    var diff = (toDeg - fromDeg) % 360.0
    if (diff > 180.0) diff -= 360.0
    // Keeps the result in (-180, 180]; from 350 to 10 gives 20.
    if (diff <= -180.0) diff += 360.0
    return diff
}

fun formatDistance(distanceM: Double): String = when {
    distanceM.isInfinite() || distanceM.isNaN() -> "distancia desconocida"
    distanceM >= 1000.0 -> "%.1f kilometros".format(distanceM / 1000.0)
    // Between 100 m and 1 km rounds to the nearest 10, so 347 gives 350 metros.
    distanceM >= 100.0 -> "${((distanceM / 10.0).roundToInt() * 10)} metros"
    else -> "${distanceM.roundToInt()} metros"
}
