package com.talbetec.data

import kotlin.Pair
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sqrt

/**
 * Distancia en metros entre dos puntos. Se proyecta a metros con los radios de
 * curvatura del elipsoide WGS84 en la latitud media.
 */
fun distanciaGeodesicaM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val a = 6_378_137.0 // semieje mayor
    val e2 = 0.00669437999014 // primera excentricidad al cuadrado
    // Both radii are taken at the mean latitude, so one scale is applied to the whole segment.
    val fi = Math.toRadians((lat1 + lat2) / 2.0)
    val s = Math.sin(fi)
    val w = sqrt(1.0 - e2 * s * s)
    val m = a * (1.0 - e2) / (w * w * w) // radio de curvatura meridiano
    val n = a / w                         // gran normal (paralelo)
    val dN = Math.toRadians(lat2 - lat1) * m
    // East-west uses the prime-vertical radius times cos(latitude). One degree of longitude is
    // about 111.3 km at the equator and roughly half that at 60°.
    val dE = Math.toRadians(lon2 - lon1) * n * cos(fi)
    return hypot(dE, dN)
}

/**
 * Metros por grado de latitud y longitud en una latitud dada.
 */
fun metrosPorGrado(latGrados: Double): Pair<Double, Double> {
    val a = 6_378_137.0
    val e2 = 0.00669437999014
    val fi = Math.toRadians(latGrados)
    val s = Math.sin(fi)
    val w = sqrt(1.0 - e2 * s * s)
    val m = a * (1.0 - e2) / (w * w * w)
    val n = a / w
    // The first value is metres per degree of latitude and the second is metres per degree of
    // longitude.
    return Pair(Math.toRadians(1.0) * m, Math.toRadians(1.0) * n * cos(fi))
}
