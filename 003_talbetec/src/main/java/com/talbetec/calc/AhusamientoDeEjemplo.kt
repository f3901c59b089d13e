package com.talbetec.calc

import kotlin.math.exp
import kotlin.math.pow
import kotlin.math.sin

/**
 * Datos de ejemplo autocontenidos para demostrar lo esencial de la app antes de
 * tener árboles seccionados propios. Sus "mediciones" salen de una función de
 * ahusamiento sintética (tipo Kozak) definida aquí mismo, con una variación suave
 * y determinista por árbol.
 */
object AhusamientoDeEjemplo {
    /**
     * hayEjemplo and sinEjemplo recognise generated trees only by this id prefix, so any tree
     * whose id starts with it is treated as an example.
     */
    const val PREFIJO_EJEMPLO = "EJ-"

    /** Etiqueta y código de especie identificativos de que son árboles de ejemplo generados. */
    const val ESPECIE = "Ejemplo de demostración"
    const val CODIGO_ESPECIE = "EJEMPLO"

    /** Número de árboles de ejemplo generados (repartidos por clases diamétricas). */
    const val ARBOLES = 30

    /** Clases diamétricas (cm) donde caben árboles de la muestra. */
    val CLASES_CM = listOf(10, 15, 20, 25, 30, 35, 40, 45, 50, 55)

    /** Parámetros de la función real (tipo Kozak) que genera las mediciones del ejemplo. */
    private const val B1 = -3.0257
    private const val B2 = 1.4586
    private const val B3 = -1.4464
    private const val B4 = 39.1081
    private const val A1 = 0.7431
    private const val A2 = 0.1125

    /**
     * Genera los árboles de ejemplo. [conD6] decide si se incluye la sección
     * a 6,00 m en las alturas de medición.
     */
    fun arboles(conD6: Boolean = true): List<ArbolSeccionado> =
        (0 until ARBOLES).map { arbol(it, conD6) }

    private fun arbol(indice: Int, conD6: Boolean): ArbolSeccionado {
        val clase = CLASES_CM[indice % CLASES_CM.size]
        val vuelta = indice / CLASES_CM.size
        // Indices cycle through the classes, and each full pass adds 2 cm. For example, index 12
        // gives class 20, pass 1, so 20 + 1.5 + 2.0 = 23.5 cm.
        val dapCm = clase + 1.5 + vuelta * 2.0

        val altura = alturaDe(dapCm)

        // Tocón y sección a 1,30 m.
        val alturaToconM = 0.30
        val hr = 1.30

        // Avance entre secciones: 1,00 m en árboles de menos de 14 m y 1,50 m en el resto.
        val avance = if (altura < 14.0) 1.00 else 1.50
        val alturas = mutableListOf(alturaToconM, hr)
        var h = hr + avance
        // The loop stops 0.6 m below the top so no section lands at the tip.
        while (h < altura - 0.6) { alturas += h; h += avance }
        // 6.00 m is appended after larger heights. The sort below restores the order and drops any
        // height repeated to the centimetre.
        if (altura > 6.6) alturas += 6.00

        // El modo "sin D6" retira la toma a 6 m (con margen de 5 cm).
        val alturasUsadas = alturas
            .filter { conD6 || kotlin.math.abs(it - 6.00) > 0.05 }
            .distinctBy { Math.round(it * 100.0) }.sorted()

        val idx = (indice + 1).toString().padStart(2, '0')
        return ArbolSeccionado(
            id = PREFIJO_EJEMPLO + idx,
            especie = ESPECIE,
            dapCm = redondea(dapCm, 1),
            alturaTotalM = redondea(altura, 1),
            alturaToconM = alturaToconM,
            secciones = alturasUsadas.map { hm ->
                SeccionFuste(
                    alturaM = redondea(hm, 2),
                    diametroCm = redondea(diametroA(dapCm, altura, hm, indice), 1),
                    true
                )
            },
            codigoEspecie = CODIGO_ESPECIE
        )
    }

    /** Altura total aproximada del árbol (m) según su D1,30. */
    private fun alturaDe(dapCm: Double): Double = 1.3 + 26.0 * (1.0 - exp(-0.055 * dapCm))

    /**
     * Diámetro (cm) de la función real en la altura [hM] de un árbol de D1,30
     * [dapCm] y altura total [alturaM]. [semilla] introduce una variación suave
     * por árbol (parámetros y rugosidad) para que no sean idénticos.
     */
    private fun diametroA(dapCm: Double, alturaM: Double, hM: Double, semilla: Int): Double {
        val c = coeficientesDe(semilla)
        val f13 = fraccion(1.3 / alturaM, c)
        if (f13 <= 0.0) return 1.0
        // Escala al D1,30 y transformación tipo Kozak con los mismos parámetros.
        val k = dapCm * (1.0 / kotlin.math.sqrt(f13))
        val base = k * kotlin.math.sqrt(fraccion(hM / alturaM, c).coerceAtLeast(0.0))
        // Rugosidad suave pero determinista (sin azar al generar).
        val ruido = 1.0 + 0.01 * sin(semilla * 1.7 + hM * 0.55)
        return (base * ruido).coerceAtLeast(0.6)
    }

    /** Coeficientes de la función real para un árbol concreto (variación suave por semilla). */
    private fun coeficientesDe(semilla: Int): DoubleArray {
        // s and w lie in [-1, 1], so B1 varies up to 4 %, B4 up to 10 %, and the join points by
        // ±0.03 and ±0.012.
        val s = sin(semilla * 2.399)
        val w = sin(semilla * 1.13)
        return doubleArrayOf(
            B1 * (1.0 + 0.04 * s),
            B2 * (1.0 - 0.05 * s),
            B3 * (1.0 + 0.08 * s),
            B4 * (1.0 + 0.10 * w),
            A1 + 0.03 * s,
            A2 + 0.012 * w
        )
    }

    /** Función de ahusamiento relativa en x = h / altura (vale 0 en x = 1). */
    private fun fraccion(x: Double, c: DoubleArray): Double {
        val b1 = c[0]
        val b2 = c[1]
        val b3 = c[2]
        val b4 = c[3]
        val a1 = c[4]
        val a2 = c[5]
        val t1 = if (x <= a1) b3 * (a1 - x).pow(2.0) else 0.0
        val t2 = if (x <= a2) b4 * (a2 - x).pow(2.0) else 0.0
        return b1 * (x - 1.0) + b2 * (x * x - 1.0) + t1 + t2
    }

    private fun redondea(v: Double, decimales: Int): Double {
        val m = 10.0.pow(decimales)
        return Math.round(v * m) / m
    }

    /** ¿La lista ya contiene árboles de ejemplo generados? */
    fun hayEjemplo(arboles: List<ArbolSeccionado>) = arboles.any { it.id.startsWith(PREFIJO_EJEMPLO) }

    /** Devuelve la lista sin los árboles de ejemplo, para sustituirlos. */
    fun sinEjemplo(arboles: List<ArbolSeccionado>) =
        arboles.filterNot { it.id.startsWith(PREFIJO_EJEMPLO) }
}
