package com.talbetec.calc

import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Modelo de rendimiento a nivel de rodal en la formulación de Clutter. Un único parámetro de
 * sitio, el índice de sitio (H0), define la curva de volumen en función de la edad y del área
 * basal; los parámetros se ajustan a partir de las parcelas observadas.
 *
 * Volumen:  ln(V) = b0 + b1/E + b2 H0 + b3 ln(G),   con corrección de transformación exp(QME/2)
 * Área basal media:  ln(G) = a0 + a1/E + a2 H0
 * Proyección de área basal entre dos edades:  ln(G2) = r ln(G1) + p0(1-r) + p1(1-r) H0,   r = E1/E2
 */
object Rendimiento {

    data class Rodal(
        val unidad: String,
        val edad: Double,
        val indiceSitio: Double,
        val arbolesHa: Double,
        val areaBasalHa: Double,   // m²/ha
        val volumenHa: Double,     // m³/ha
    )

    /** Sistema de ecuaciones ajustado; permite usar el modelo en cualquier rodal sin re-ajustarlo. */
    data class Sistema(
        /** b0..b3 del modelo de volumen. */
        val rendimiento: List<Double>,
        val correccion: Double,
        val r2Rendimiento: Double,
        val rmseLnV: Double,
        val nRendimiento: Int,
        /** Coeficientes de la proyección de área basal; null si no hubo suficientes pares remedidos. */
        val proyeccion: List<Double>?,
        val r2Proyeccion: Double?,
        val nProyeccion: Int,
        val areaBasal: List<Double>,
        val r2AreaBasal: Double,
        /** IDR máximo observado en las parcelas. */
        val idrMaximo: Double,
    ) {
        fun volumen(edad: Double, sitio: Double, g: Double): Double =
            exp(rendimiento[0] + rendimiento[1] / edad + rendimiento[2] * sitio +
                    rendimiento[3] * ln(g)) * correccion

        fun areaBasalMedia(edad: Double, sitio: Double): Double =
            exp(areaBasal[0] + areaBasal[1] / edad + areaBasal[2] * sitio)

        /** Proyecta el área basal de una edad a otra (Clutter); sin datos remedidos usa el cociente de áreas basales medias. */
        fun proyectarAreaBasal(e1: Double, g1: Double, e2: Double, sitio: Double): Double {
            // Without remeasured pairs, the ratio of mean basal areas scales g1. When e2 equals e1
            // it returns g1 unchanged.
            val p = proyeccion ?: return areaBasalMedia(e2, sitio) * g1 / areaBasalMedia(e1, sitio)
            val r = e1 / e2
            return exp(r * ln(g1) + p[0] * (1 - r) + p[1] * (1 - r) * sitio)
        }
    }

    /**
     * Criterio de selección de pies al ralear: factor por el que se multiplica el diámetro
     * cuadrático para obtener el diámetro de los pies extraídos. "Por lo bajo" extrae pies por
     * debajo del diámetro cuadrático; "por lo alto", por encima.
     */
    enum class TipoRaleo(val etiqueta: String, val razonDq: Double) {
        POR_LO_BAJO("Por lo bajo", 0.85),
        SISTEMATICO("Sistemático", 1.0),
        POR_LO_ALTO("Por lo alto", 1.10),
    }

    /** Una intervención en el plan de gestión. */
    data class Raleo(
        val edad: Double,
        /** Fracción del área basal extraída. */
        val fraccionAreaBasal: Double,
        val tipo: TipoRaleo = TipoRaleo.POR_LO_BAJO,
    )

    /** Un año de la cuenta de gestión. */
    data class Paso(
        val edad: Double,
        val arbolesHa: Double,
        val areaBasalHa: Double,
        val dqCm: Double,
        /** Volumen del rodal en pie. */
        val volumenHa: Double,
        /** Volumen extraído en este paso. */
        val volumenExtraidoHa: Double,
        /** Volumen en pie más madera extraída acumulada. */
        val produccionTotalHa: Double,
        val imaHa: Double,
        val icaHa: Double?,
        val idr: Double,
        /** Fracción del IDR máximo sostenible. */
        val densidadRelativa: Double,
        val raleo: Boolean,
        val autoaclareo: Boolean,
    )

    data class Simulacion(
        val pasos: List<Paso>,
        /** Edad del IMA máximo; null si el máximo cae en el último paso. */
        val turno: Double?,
        val imaMaximo: Double?,
    )

    /** Exponente del índice de densidad de Reineke referido a 25 cm. */
    const val PENDIENTE_REINEKE = 1.605

    /**
     * g is in m²/ha and n in trees/ha; the result is in cm. Example: g = 30, n = 600 gives √(1 200
     * 000 / 1885) ≈ 25.2 cm.
     */
    fun diametroCuadratico(g: Double, n: Double): Double =
        sqrt(40_000.0 * g / (PI * n))

    /**
     * At dq = 25 cm the index equals n, for example 600 trees at 25 cm gives 600.
     */
    fun idr(n: Double, dqCm: Double): Double = n * (dqCm / 25.0).pow(PENDIENTE_REINEKE)

    /** Ajusta el sistema de ecuaciones a las parcelas del rodal; null si faltan datos. */
    fun ajustar(rodales: List<Rodal>): Sistema? {
        // Every logarithm and 1/edad below needs these values to be strictly positive.
        val datos = rodales.filter {
            it.edad > 0.0 && it.areaBasalHa > 0.0 && it.volumenHa > 0.0 && it.arbolesHa > 0.0
        }
        // The volume model has four coefficients. mco needs more rows than that, and six leaves
        // two degrees of freedom.
        if (datos.size < 6) return null

        val volumen = mco(
            x = datos.map { doubleArrayOf(1.0, 1.0 / it.edad, it.indiceSitio, ln(it.areaBasalHa)) },
            y = datos.map { ln(it.volumenHa) },
        ) ?: return null

        val areaBasal = mco(
            x = datos.map { doubleArrayOf(1.0, 1.0 / it.edad, it.indiceSitio) },
            y = datos.map { ln(it.areaBasalHa) },
        ) ?: return null

        // Pares de mediciones sucesivas de una misma unidad, ordenadas por edad.
        val pares = datos.groupBy { it.unidad }
            .values.flatMap { parcelas ->
                parcelas.sortedBy { it.edad }.zipWithNext().filter { (a, b) -> b.edad > a.edad }
            }

        // Four pairs are required for the two-coefficient projection. mco also returns null when
        // there are no more rows than coefficients.
        val proyeccion: Lineal? = if (pares.size >= 4) {
            mco(
                x = pares.map { (a, b) -> doubleArrayOf(1 - a.edad / b.edad, (1 - a.edad / b.edad) * a.indiceSitio) },
                y = pares.map { (a, b) -> ln(b.areaBasalHa) - (a.edad / b.edad) * ln(a.areaBasalHa) },
            )
        } else {
            null
        }

        val idrMax = datos.maxOf { idr(it.arbolesHa, diametroCuadratico(it.areaBasalHa, it.arbolesHa)) }

        return Sistema(
            rendimiento = volumen.coeficientes,
            correccion = exp(volumen.varianza / 2.0),
            r2Rendimiento = volumen.r2,
            rmseLnV = sqrt(volumen.varianza),
            nRendimiento = datos.size,
            proyeccion = proyeccion?.coeficientes,
            r2Proyeccion = proyeccion?.r2,
            nProyeccion = pares.size,
            areaBasal = areaBasal.coeficientes,
            r2AreaBasal = areaBasal.r2,
            idrMaximo = idrMax,
        )
    }

    /**
     * Cuenta de gestión año por año, construida sobre el IDR: el área basal crece por la
     * proyección de Clutter; cuando el IDR rebasa el máximo la masa se autoaclarea, y cada raleo
     * extrae una fracción del área basal al llegar a su edad.
     *
     * Extrae primero el raleo y crece después, así que un raleo del año E aparece en el paso
     * con edad E.
     */
    fun simular(
        s: Sistema,
        sitio: Double,
        edadInicial: Double,
        arbolesIniciales: Double,
        edadFinal: Double,
        raleos: List<Raleo> = emptyList(),
        areaBasalInicial: Double? = null,
        idrMaximo: Double? = null,
    ): Simulacion {
        val idrMax = idrMaximo ?: s.idrMaximo
        // With no measured basal area, the fitted mean for the starting age and site is used.
        var g = areaBasalInicial ?: s.areaBasalMedia(edadInicial, sitio)
        var n = arbolesIniciales
        var volExtraido = 0.0
        var volAnterior: Double? = null
        val pasos = mutableListOf<Paso>()
        // This is a sorted copy, so the caller's list is never modified.
        val pendientes = raleos.sortedBy { it.edad }.toMutableList()

        var e = edadInicial
        // The 1e-9 tolerance keeps edadFinal from being skipped when repeated addition leaves e
        // slightly above it.
        while (e <= edadFinal + 1e-9) {
            var autoaclareo = false
            val idrActual = idr(n, diametroCuadratico(g, n))
            if (idrActual > idrMax) {
                // Self-thinning only removes trees. Capping at n keeps an overshoot of the maximum
                // from ever raising the stem count.
                n = arbolesEnElMaximo(g, idrMax).coerceAtMost(n)
                autoaclareo = true
            }

            var volExtraidoEste = 0.0
            var hayRaleo = false
            // Every thinning due by this age is applied here, several in one step if they share an
            // age. One dated before edadInicial is applied in the first step. Each is removed so
            // it never repeats.
            while (pendientes.isNotEmpty() && pendientes.first().edad <= e + 1e-9) {
                val r = pendientes.removeAt(0)
                // Capped at 0.9 so g stays positive. volumen() takes ln(g), which is undefined at
                // zero.
                val fraccion = r.fraccionAreaBasal.coerceIn(0.0, 0.9)
                val dq = diametroCuadratico(g, n)
                // El área basal a extraer se expresa como nº de pies con el diámetro elegido por
                // el criterio de selección: a menor diámetro, más pies (criterio "por lo bajo").
                val nExtraidos = (fraccion * g * 40_000.0 / (PI * (r.tipo.razonDq * dq).pow(2.0)))
                    .coerceAtMost(n - 1.0)
                val gExtraida = fraccion * g
                val volAntes = s.volumen(e, sitio, g)
                g -= gExtraida
                n -= nExtraidos
                // Extracted volume is the model volume at the same age before and after removing
                // basal area, so it follows the model and not the felled trees.
                volExtraidoEste += volAntes - s.volumen(e, sitio, g)
                hayRaleo = true
            }
            volExtraido += volExtraidoEste

            val volumen = s.volumen(e, sitio, g)
            val produccionTotal = volumen + volExtraido
            val dq = diametroCuadratico(g, n)
            val idrPaso = idr(n, dq)
            pasos += Paso(
                edad = e,
                arbolesHa = n,
                areaBasalHa = g,
                dqCm = dq,
                volumenHa = volumen,
                volumenExtraidoHa = volExtraidoEste,
                produccionTotalHa = produccionTotal,
                imaHa = produccionTotal / e,
                icaHa = volAnterior?.let { produccionTotal - it },
                idr = idrPaso,
                densidadRelativa = idrPaso / idrMax,
                raleo = hayRaleo,
                autoaclareo = autoaclareo,
            )
            // Current increment is taken on total production, so a thinning does not show up as
            // negative growth.
            volAnterior = produccionTotal

            // Crece el área basal hasta la edad siguiente.
            g = s.proyectarAreaBasal(e, g, e + 1.0, sitio)
            e += 1.0
        }

        val mejor = pasos.maxByOrNull { it.imaHa }
        // A maximum on the last step means mean increment may still be rising, so no rotation is
        // reported.
        val turno = mejor?.takeIf { it != pasos.last() }?.edad
        return Simulacion(pasos, turno, mejor?.imaHa)
    }

    /**
     * Número de pies al que la masa toca el IDR máximo con esa área basal. Despeja N de
     * IDR = N (DQ/25)^1,605 con DQ = √(40 000 G / (π N)), lo que da
     * N = (IDR / base)^(1 / (1 - 1,605/2)).
     */
    fun arbolesEnElMaximo(g: Double, idrMaximo: Double): Double {
        val dqRelativo = sqrt(40_000.0 * g / PI) / 25.0
        // The exponent is 1 / (1 - 1.605/2) = 1 / 0.1975 ≈ 5.0633. dqRelativo is DQ·√N/25, so
        // dividing it out leaves N alone.
        return (idrMaximo / dqRelativo.pow(PENDIENTE_REINEKE)).pow(5.063291139240506)
    }

    // -- regresión lineal múltiple por mínimos cuadrados ordinarios (ecuaciones normales) --

    private class Lineal(val coeficientes: List<Double>, val varianza: Double, val r2: Double)

    private fun mco(x: List<DoubleArray>, y: List<Double>): Lineal? {
        /**
         * x must not be empty, because first() throws.
         */
        val p = x.first().size
        val n = y.size
        if (n <= p) return null
        val xtx = Array(p) { DoubleArray(p) }
        val xty = DoubleArray(p)
        for ((i, fila) in x.withIndex()) {
            for (a in 0 until p) {
                xty[a] += fila[a] * y[i]
                for (b in 0 until p) xtx[a][b] += fila[a] * fila[b]
            }
        }
        val beta = AjusteNoLineal.resolver(xtx, xty) ?: return null
        val pred = x.map { fila -> fila.indices.sumOf { j -> beta[j] * fila[j] } }
        val sce = y.indices.sumOf { i -> (y[i] - pred[i]).pow(2.0) }
        val media = y.average()
        val sct = y.sumOf { (it - media).pow(2.0) }
        /**
         * Residual variance divides by n - p degrees of freedom. R² is 0 when every y is equal.
         */
        return Lineal(beta.toList(), sce / (n - p), if (sct > 0) 1 - sce / sct else 0.0)
    }
}
