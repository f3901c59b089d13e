package com.talbetec.data.georref

import kotlin.math.PI

/** Lleva un ángulo en radianes al intervalo [-π, π]. */
fun normalizarAngulo(r: Double): Double {
    var lon = r
    // Exactly ±π is kept. 3π becomes π after one subtraction. Huge inputs take many loop turns.
    while (lon > PI) lon -= 2 * PI
    while (lon < -PI) lon += 2 * PI
    return lon
}
