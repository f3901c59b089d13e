package com.belleno.escritorio.proyecto

import kotlin.math.PI

/**
 * Calculadora pura y sin estado de la FORMA de la parcela de muestreo.
 *
 * Todo se deriva de UN valor: la superficie en m2. La figura solo traduce esa
 * area a dimensiones reales para MEDIRLA.
 */
object FormaParcela {

    /**
     * Una ALTERNATIVA de superficie, no una figura.
     *
     * [etiqueta] nombra la figura que cabe en esa area y su extension lineal;
     * [areaM2] es el dato real.
     */
    data class Preajuste(val etiqueta: String, val areaM2: Double)

    /**
     * Areas estandar de un inventario, como atajos: [radioDeArea] y
     * [describir] traducen cualquier area a una figura medible.
     */
    val PREAJUSTES: List<Preajuste> = listOf(
        Preajuste("Circular 250 m2  (r = 8,92 m)", 250.0),
        Preajuste("Circular 500 m2  (r = 12,62 m)", 500.0),
        Preajuste("Circular 1000 m2  (r = 17,84 m)", 1000.0),
        Preajuste("Cuadrada 20 x 20 m  (400 m2)", 400.0),
        Preajuste("Cuadrada 25 x 25 m  (625 m2)", 625.0),
        Preajuste("Rectangular 10 x 100 m  (1000 m2)", 1000.0)
    )

    /** Radio de la figura CIRCULAR equivalente a un area dada, en m. */
    fun radioDeArea(areaM2: Double): Double =
        if (areaM2 <= 0.0) 0.0 else Math.sqrt(areaM2 / PI)

    /** Superficie circular equivalente a un radio dado, en m2. */
    fun areaDeRadio(radioM: Double): Double =
        if (radioM <= 0.0) 0.0 else PI * radioM * radioM

    /** Lado de la FIGURA CUADRADA equivalente a un area dada, en m. */
    fun ladoDeArea(areaM2: Double): Double =
        if (areaM2 <= 0.0) 0.0 else Math.sqrt(areaM2)

    /**
     * Lo que multiplica un conteo hecho SOBRE el area [areaM2] llevandolo a una
     * hectarea: 10.000 / area. Devuelve 0 cuando el area es 0 para que nada se
     * divida por cero.
     */
    fun factorDeExpansion(areaM2: Double): Double =
        if (areaM2 <= 0.0) 0.0 else 10_000.0 / areaM2

    /**
     * Denominacion LEGIBLE del area: superficie, radio circular equivalente y
     * factor de expansion. Util para una etiqueta o un mensaje.
     */
    fun describir(areaM2: Double): String {
        // Zero or negative area gets its own text instead of a line of zeros, since every helper
        // returns 0 there.
        if (areaM2 <= 0.0) return "sin superficie"
        val radio = radioDeArea(areaM2)
        // Example: 250 m2 gives 40, so each tree counted stands for 40 per hectare.
        val factor = factorDeExpansion(areaM2)
        // Example: 500 m2 gives "500 m2 · circular r = 12.62 m · factor 20.0" (r = sqrt(500/π) ≈
        // 12.616, factor = 10 000 / 500). The format uses the default locale, so the decimal
        // separator may be a comma.
        return "%.0f m2   \u00B7   circular r = %.2f m   \u00B7   factor %.1f"
            .format(areaM2, radio, factor)
    }
}
