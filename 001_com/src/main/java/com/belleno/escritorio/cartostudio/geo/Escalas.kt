package com.belleno.escritorio.cartostudio.geo

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToLong

/**
 * Escalas estándar y cálculo de la escala necesaria para que una región encaje en la página.
 */
object Escalas {

    /** Denominadores de escala que se ofrecen por defecto (de detalle a visión general). */
    val ESTANDAR: List<Int> = listOf(
        100, 200, 250, 500, 750,
        1_000, 1_250, 1_500, 2_000, 2_500, 3_000, 4_000, 5_000, 7_500,
        10_000, 12_500, 15_000, 20_000, 25_000, 30_000, 40_000, 50_000, 75_000,
        100_000, 125_000, 150_000, 200_000, 250_000, 300_000, 400_000, 500_000, 750_000,
        1_000_000, 1_500_000, 2_000_000, 2_500_000, 3_000_000, 4_000_000, 5_000_000,
        7_500_000, 10_000_000, 15_000_000, 20_000_000, 25_000_000, 30_000_000, 50_000_000,
    )

    /**
     * Los valores de un selector conciso (paso 1·2·2,5·5…), desde 1:500 hasta 1:250.000.
     */
    val DEL_SELECTOR: List<Int> = listOf(
        500, 1_000, 2_000, 2_500, 5_000, 10_000, 20_000, 25_000,
        50_000, 100_000, 250_000,
    )

    /**
     * La escala EXACTA (no necesariamente "bonita") a la que cabe el terreno
     * [(anchoTerrenoM, altoTerrenoM)] en el hueco del mapa [(anchoPapelMm, altoPapelMm)], sin
     * recortar nada. Nunca baja de 1.
     */
    fun exactaParaEncuadrar(
        anchoTerrenoM: Double,
        altoTerrenoM: Double,
        anchoPapelMm: Double,
        altoPapelMm: Double,
    ): Double {
        // A zero or negative paper size would make the divisions below meaningless, so it is
        // rejected before any division.
        require(anchoPapelMm > 0 && altoPapelMm > 0) {
            "El hueco del mapa tiene que tener tamaño"
        }
        // Ground metres times 1000 gives millimetres, and dividing by paper millimetres gives the
        // denominator. For example, 5,000 m across 200 mm gives 5,000,000 / 200 = 25,000.
        val porAncho = (anchoTerrenoM * 1000.0) / anchoPapelMm
        val porAlto  = (altoTerrenoM  * 1000.0) / altoPapelMm
        // The larger ratio is the limiting side, so both sides fit. The floor of 1 keeps the
        // result no larger than actual size.
        return max(porAncho, max(porAlto, 1.0))
    }

    /**
     * La escala del selector: la primera del catálogo que no queda por debajo de [exacta]. Si
     * ninguna del catálogo llega, se sube al valor "bonito" superior.
     */
    fun redondearHaciaArriba(exacta: Double): Int {
        if (exacta.isInfinite() || exacta.isNaN() || exacta <= 0) return ESTANDAR.first()
        // The 1e-6 tolerance lets an exact value that falls just short of 25,000 through float
        // error still pick 1:25,000. Above 50,000,000 the value is rounded up with
        // bonitoHaciaArriba instead.
        return ESTANDAR.firstOrNull { it >= exacta - 1e-6 } ?: bonitoHaciaArriba(exacta).toInt()
    }

    /**
     * Ajuste más fino que el selector. Por debajo de 1:1000 va con el catálogo estándar; por encima
     * se sube al siguiente múltiplo de un paso 10 veces menor que la potencia de diez de la cifra
     * (dos cifras significativas).
     */
    fun redondearFino(exacta: Double): Int {
        if (exacta.isInfinite() || exacta.isNaN() || exacta <= 0) return ESTANDAR.first()
        if (exacta < 1_000.0) return redondearHaciaArriba(exacta)
        // The step is one tenth of the leading power of ten. For example, 3,456 gives a step of
        // 100, which yields 3,500.
        val paso = 10.0.pow(floor(log10(exacta)) - 1)
        // Subtracting 1e-9 keeps an exact multiple from jumping a step because of float error.
        return (ceil(exacta / paso - 1e-9) * paso).toInt()
    }

    /** "Bonito" superior para escalas fuera del catálogo (ej. 1:3.500 → 1:5.000). */
    fun bonitoHaciaArriba(valor: Double): Double {
        if (valor <= 0) return 1.0
        // For example, 3,500 gives potencia 1,000 and n = 3.5, so the step is 5 and the result is
        // 5,000.
        val potencia = 10.0.pow(floor(log10(valor)))
        val n = valor / potencia
        val paso = when {
            n <= 1.0 + 1e-9 -> 1.0
            n <= 2.0 + 1e-9 -> 2.0
            n <= 2.5 + 1e-9 -> 2.5
            n <= 5.0 + 1e-9 -> 5.0
            else            -> 10.0
        }
        return paso * potencia
    }

    /** "Bonito" inferior: el mayor múltiplo 1·2·2,5·5 (por potencia de diez) que no supera [valor]. */
    fun bonitoHaciaAbajo(valor: Double): Double {
        if (valor <= 0) return 1.0
        val potencia = 10.0.pow(floor(log10(valor)))
        val n = valor / potencia
        val paso = when {
            // For example, 7,300 gives n = 7.3, so the result is 5,000.
            n >= 5.0 - 1e-9 -> 5.0
            n >= 2.5 - 1e-9 -> 2.5
            n >= 2.0 - 1e-9 -> 2.0
            else            -> 1.0
        }
        return paso * potencia
    }

    /**
     * Escala estándar "redonda" que garantiza que el terreno encaja dentro del papel.
     *
     *  - [anchoTerrenoM] / [altoTerrenoM]: tamaño real de la región a mapear, en metros.
     *  - [anchoPapelMm] / [altoPapelMm]: tamaño de la zona de mapa del diseño, en mm.
     *  - [margen]: margen de seguridad (0,06 = 6 % a cada lado).
     *
     * Se aplica un margen a cada lado del terreno, se elige el mayor de ambos lados
     * (dimensionamiento por el lado limitante), y se redondea al denominador estándar
     * inmediatamente superior para que los números queden limpios (1:25 000, 1:50 000…).
     */
    fun paraEncuadrar(
        anchoTerrenoM: Double,
        altoTerrenoM: Double,
        anchoPapelMm: Double,
        altoPapelMm: Double,
        margen: Double = 0.06,
    ): Int {
        // The margin is applied on both sides, so 0.06 multiplies each dimension by 1.12. The 1 m
        // minimum avoids a zero extent.
        val a = max(anchoTerrenoM, 1.0) * (1 + 2 * margen)
        val h = max(altoTerrenoM, 1.0) * (1 + 2 * margen)
        return redondearHaciaArriba(exactaParaEncuadrar(a, h, anchoPapelMm, altoPapelMm))
    }

    // Separador de miles con coma, sin depender del idioma del sistema.
    private fun miles() = DecimalFormat("#,##0", DecimalFormatSymbols(Locale.US))

    /** Formatea un denominador como "1:25,000". */
    fun texto(escala: Double): String = "1:${miles().format(escala.roundToLong())}"

    /** Lee un texto como "1:25000", "25 000" o "25000" y devuelve el denominador. */
    fun leer(texto: String): Double? {
        // This strips ordinary, no-break and narrow no-break spaces.
        val limpio = texto.trim().replace(" ", "").replace("\u00A0", "").replace("\u202F", "")
        val numero = when {
            limpio.contains(':') -> limpio.substringAfter(':')
            limpio.contains('/') -> limpio.substringAfter('/')
            else -> limpio
        }.replace(",", "").replace(".", "")
        val valor = numero.toDoubleOrNull() ?: return null
        return if (valor >= 1 && !valor.isInfinite() && !valor.isNaN()) valor else null
    }

    /**
     * Longitud de un tramo de barra, en unidades de [metrosPorUnidad] metros, para que mida unos
     * [objetivoMm] milímetros a la [escala] dada. La cifra se devuelve redonda hacia abajo.
     */
    fun tramoDeBarra(escala: Double, objetivoMm: Double, metrosPorUnidad: Double): Double {
        // Millimetres on paper become metres on the ground. For example, 20 mm at 1:25,000 gives
        // 500 m.
        val terrenoM = objetivoMm / 1000.0 * escala
        return bonitoHaciaAbajo(terrenoM / metrosPorUnidad)
    }

    /** El número exacto, sin notación exponencial: `Double.toString()` la emplea desde 1e7, y 10 M m
     *  serían `1.0E7`. Con separador de miles si [conMiles]. */
    fun numero(v: Double, conMiles: Boolean = true): String {
        // Whole values are printed without decimals.
        if (kotlin.math.abs(v - v.roundToLong()) < 1e-9) {
            return if (conMiles) miles().format(v.roundToLong()) else v.roundToLong().toString()
        }
        val pauta = if (conMiles) "#,##0.###" else "0.###"
        return DecimalFormat(pauta, DecimalFormatSymbols(Locale.US)).format(v)
    }

    /** Cuántos tramos de [tramoMm] milímetros caben en [anchoMaxMm] (al menos uno). */
    fun tramosQueCaben(anchoMaxMm: Double, tramoMm: Double): Int =
        if (tramoMm <= 0) 1 else floor(anchoMaxMm / tramoMm).toInt().coerceAtLeast(1)

    /** Redondeo hacia arriba al entero. */
    private fun Double.arriba(): Double = ceil(this)
}
