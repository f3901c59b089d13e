package com.talbetec.data

import kotlin.math.roundToInt

// Encuentra los 8 puntos cardinales
fun cardinalName(bearingDeg: Double): String {
    // Kotlin's % keeps the dividend's sign, so adding 360 and reducing again maps any input into
    // [0, 360). For example, -90 becomes 270.
    val normalized = ((bearingDeg % 360.0) + 360.0) % 360.0
    // The 22.5 shift centres each 45° sector on its direction. For example, 350 gives 372.5/45 =
    // 8, and % 8 wraps it back to Norte.
    val index = (((normalized + 22.5) / 45.0).toInt()) % 8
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

// Calcula la diferencia angular
fun signedAngleDifference(fromDeg: Double, toDeg: Double): Double {
    var diff = (toDeg - fromDeg) % 360.0
    // The result lies in (-180, 180]. For example, going from 350 to 10 gives a raw -340, which
    // becomes +20.
    if (diff > 180.0) diff -= 360.0
    if (diff <= -180.0) diff += 360.0
    return diff
}

// --- Rumbo por marcha ---
// En marcha, el rumbo lo da el movimiento real (derrota GPS). Por debajo de
// 0,6 m/s no se usa; si la precisión conocida del rumbo supera 45° se cae a la
// brújula.

// Elige la fuente de rumbo con transparencia. Devuelve el rumbo y de dónde sale.
fun elegirRumbo(
    rumboDeMarchaGrados: Double?,
    precisionMarchaGrados: Double?,
    velocidadMps: Double?,
    brujulaGrados: Double?,
): RumboElegido {
    val marchaUtil = rumboDeMarchaGrados != null &&
        rumboDeMarchaGrados.isFinite() &&
        velocidadMps != null &&
        velocidadMps >= 0.6 &&
        (precisionMarchaGrados == null || !precisionMarchaGrados.isFinite() ||
            precisionMarchaGrados <= 45.0)
    if (marchaUtil) {
        return RumboElegido(((rumboDeMarchaGrados!! % 360.0) + 360.0) % 360.0, FuenteDeRumbo.MARCHA)
    }
    if (brujulaGrados != null && brujulaGrados.isFinite()) {
        return RumboElegido(brujulaGrados, FuenteDeRumbo.BRUJULA)
    }
    return RumboElegido(null, FuenteDeRumbo.NINGUNA)
}

// Convierte la distancia a palabras para la voz.
fun formatDistance(distanceM: Double): String = when {
    !distanceM.isFinite() -> "distancia desconocida"
    distanceM >= 1000.0 -> "%.1f kilómetros".format(distanceM / 1000.0)
    // Redondea a decenas para leer mejor.
    distanceM >= 100.0 -> "${(distanceM / 10.0).roundToInt() * 10} metros"
    else -> "${distanceM.roundToInt()} metros"
}
