package com.talbetec.data.georref

/** Una proyección: geográfico y planar, en los dos sentidos, en metros. */
interface Proyeccion {
    /**
     * Results are two-element arrays in the order the doc comments give: lat, lon or x, y.
     */
    val nombre: String
    /** Geográfico (lat, lon en rad) → planar (x, y en m). */
    fun adelante(lat: Double, lon: Double): DoubleArray
    /** Planar (x, y) → geográfico (lat, lon en rad). */
    fun atras(x: Double, y: Double): DoubleArray
}
