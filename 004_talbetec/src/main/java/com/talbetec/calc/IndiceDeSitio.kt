package com.talbetec.calc

import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Índice de sitio: la altura dominante a la edad base. Se ajustan curvas guía (Chapman-Richards,
 * Schumacher, Hossfeld IV y Korf) a todas las mediciones, y ecuaciones en diferencias (anamórfica
 * de Chapman-Richards, Bailey y Clutter, GADA de Cieszewski y Bailey) a los pares de mediciones
 * sucesivas de cada unidad, por mínimos cuadrados con [AjusteNoLineal]. El modelo elegido es la
 * ecuación en diferencias de menor RMSE o, si ninguna se ajusta, la curva guía de menor RMSE.
 */
object IndiceDeSitio {

    enum class Modelo(val etiqueta: String, val expresion: String, val dinamico: Boolean) {
        CHAPMAN_RICHARDS("Chapman-Richards", "H = a·(1 − exp(−b·E))^c", false),
        SCHUMACHER("Schumacher", "H = a·exp(−b/E)", false),
        HOSSFELD("Hossfeld IV", "H = a / (1 + b·E^(−c))", false),
        KORF("Korf", "H = a·exp(−b·E^(−c))", false),
        ADA_CHAPMAN("Chapman-Richards anamórfica", "H₂ = H₁·[(1 − exp(−b·E₂)) / (1 − exp(−b·E₁))]^c", true),
        BAILEY_CLUTTER("Bailey y Clutter", "ln H₂ = a + (ln H₁ − a)·(E₁/E₂)^c", true),
        GADA_CHAPMAN("GADA de Chapman-Richards",
            "H₂ = exp(X₀)·(1 − exp(−b·E₂))^(c₁ + c₂/X₀), X₀ de (E₁, H₁)", true),
    }

    /** Una medición: la altura dominante de una unidad a una edad. */
    data class Observacion(val unidad: String, val edad: Double, val altura: Double)

    /** Un modelo ajustado con su diagnóstico. */
    class Ajustado(
        val modelo: Modelo,
        val parametros: DoubleArray,
        val rmse: Double,
        val sesgo: Double,
        val r2: Double,
        val aic: Double,
        val n: Int,
    ) {
        /**
         * La altura a la edad [e2] de quien mide [h1] a la edad [e1]. Las curvas guía proyectan
         * en proporción (anamórficas); null si el resultado no es un número.
         */
        fun proyectar(e1: Double, h1: Double, e2: Double): Double? =
            if (modelo.dinamico) proyeccion(modelo, parametros, e1, h1, e2)
            else (h1 * estatica(modelo, parametros, e2) / estatica(modelo, parametros, e1))
                .takeIf { it.isFinite() }
    }

    data class Clase(val nombre: String, val desde: Double, val hasta: Double, val unidades: Int) {
        val centro: Double get() = (desde + hasta) / 2.0
    }

    data class IndicePorUnidad(
        val unidad: String,
        val mediciones: Int,
        val edad: Double,
        val altura: Double,
        val indice: Double,
        val clase: String,
    )

    data class Resultado(
        val edadBase: Double,
        val mejor: Ajustado?,
        val dinamicos: List<Ajustado>,
        val estaticos: List<Ajustado>,
        val indices: List<IndicePorUnidad>,
        val clases: List<Clase>,
        /** Por edad, la altura de cada clase (en el orden de [clases]). */
        val familia: List<Pair<Double, List<Double>>>,
        val observaciones: List<Observacion>,
        val avisos: List<String>,
    )

    /** Curva guía: la altura a la edad [e]. */
    fun estatica(m: Modelo, b: DoubleArray, e: Double): Double = when (m) {
        Modelo.CHAPMAN_RICHARDS -> b[0] * (1.0 - exp(-b[1] * e)).pow(b[2])
        Modelo.SCHUMACHER -> b[0] * exp(-b[1] / e)
        Modelo.HOSSFELD -> b[0] / (1.0 + b[1] * e.pow(-b[2]))
        Modelo.KORF -> b[0] * exp(-b[1] * e.pow(-b[2]))
        else -> throw IllegalArgumentException("${m.name} es una ecuación en diferencias")
    }

    /** Ecuación en diferencias: la altura a [e2] de quien mide [h1] a [e1]; null si no hay solución. */
    fun proyeccion(m: Modelo, b: DoubleArray, e1: Double, h1: Double, e2: Double): Double? {
        val h2 = when (m) {
            Modelo.ADA_CHAPMAN -> h1 * ((1.0 - exp(-b[0] * e2)) / (1.0 - exp(-b[0] * e1))).pow(b[1])
            Modelo.BAILEY_CLUTTER -> exp(b[0] + (ln(h1) - b[0]) * (e1 / e2).pow(b[1]))
            Modelo.GADA_CHAPMAN -> {
                // a = exp(X) y c = c1 + c2/X: X es la raíz positiva de X² − (ln H₁ − c1·L₁)·X + c2·L₁ = 0.
                val l1 = ln(1.0 - exp(-b[0] * e1))
                val q = ln(h1) - b[1] * l1
                val disc = q * q - 4.0 * b[2] * l1
                if (disc < 0.0) return null
                val x0 = (q + sqrt(disc)) / 2.0
                exp(x0) * (1.0 - exp(-b[0] * e2)).pow(b[1] + b[2] / x0)
            }
            else -> h1 * estatica(m, b, e2) / estatica(m, b, e1)
        }
        return h2.takeIf { it.isFinite() }
    }

    /**
     * La altura dominante de una parcela de [areaHa] hectáreas: la media de las alturas de los 100
     * árboles más gruesos por hectárea (Assmann), con el número de árboles que entraron. Null si no
     * hay árboles o si a alguno de esos árboles le falta la altura.
     */
    fun alturaDominante(arboles: List<Pair<Double, Double?>>, areaHa: Double): Pair<Double, Int>? {
        if (arboles.isEmpty() || areaHa <= 0.0) return null
        val cuantos = (100.0 * areaHa).roundToInt().coerceAtLeast(1)
        val gruesos = arboles.sortedByDescending { it.first }.take(cuantos)
        val alturas = gruesos.map { it.second ?: return null }
        return alturas.average() to alturas.size
    }

    fun ajustar(observaciones: List<Observacion>, edadBase: Double = 20.0): Resultado {
        val obs = observaciones.filter { it.edad > 0.0 && it.altura > 0.0 }.sortedWith(OrdenPorEdad())
        val avisos = mutableListOf<String>()
        val estaticos = Modelo.values().filter { !it.dinamico }.mapNotNull { m ->
            ajustarModelo(m, obs.map { doubleArrayOf(it.edad) }, obs.map { it.altura }, FuncionProyeccionEstatica(m))
        }
        // Pares de mediciones sucesivas de una misma unidad.
        val pares = obs.groupBy { it.unidad }.values.flatMap { it.zipWithNext() }
            .filter { (a, b) -> b.edad > a.edad }
        val dinamicos = if (pares.size < 3) {
            avisos += "Hay menos de tres pares de remediciones: no se ajustan las ecuaciones en diferencias."
            emptyList()
        } else Modelo.values().filter { it.dinamico }.mapNotNull { m ->
            ajustarModelo(m, pares.map { (a, b) -> doubleArrayOf(a.edad, a.altura, b.edad) },
                pares.map { it.second.altura }, FuncionProyeccionDinamica(m))
        }
        val mejor = dinamicos.minByOrNull { it.rmse } ?: estaticos.minByOrNull { it.rmse }
        if (mejor == null) avisos += "Ningún modelo de sitio se pudo ajustar con estos datos."

        // El índice de cada unidad sale de su última medición.
        val ultimas = obs.groupBy { it.unidad }.mapValues { it.value.last() to it.value.size }
        val indicesCrudos = ultimas.mapNotNull { (unidad, par) ->
            val (o, n) = par
            mejor?.proyectar(o.edad, o.altura, edadBase)?.let { Triple(unidad, o to n, it) }
        }
        val clases = clasesDe(indicesCrudos.map { it.third })
        fun claseDe(s: Double) = clases.firstOrNull { s >= it.desde && s <= it.hasta }?.nombre ?: ""
        val indices = indicesCrudos.map { (unidad, par, s) ->
            IndicePorUnidad(unidad, par.second, par.first.edad, par.first.altura, s, claseDe(s))
        }.sortedWith(OrdenPorIndiceDescendente())
        val conConteo = clases.map { c -> c.copy(unidades = indices.count { it.clase == c.nombre }) }
        val familia = if (mejor == null || obs.isEmpty()) emptyList() else {
            val hasta = (obs.maxOf { it.edad } * 1.2).coerceAtLeast(edadBase)
            (1..hasta.toInt()).map { ProyeccionesPorClase(conConteo, mejor, edadBase)(it.toDouble()) }
        }
        return Resultado(edadBase, mejor, dinamicos, estaticos, indices, conConteo, familia, obs, avisos)
    }

    /** Tres clases de igual amplitud entre el menor y el mayor índice, de la mejor (I) a la peor. */
    private fun clasesDe(indices: List<Double>): List<Clase> {
        if (indices.isEmpty()) return emptyList()
        val menor = indices.min()
        val mayor = indices.max()
        if (mayor - menor < 1e-9) return listOf(Clase("I", menor, mayor, 0))
        val ancho = (mayor - menor) / 3.0
        return listOf("I", "II", "III").mapIndexed { i, nombre ->
            Clase(nombre, mayor - (i + 1) * ancho, mayor - i * ancho, 0)
        }
    }

    private fun ajustarModelo(
        m: Modelo,
        x: List<DoubleArray>,
        y: List<Double>,
        f: (DoubleArray, DoubleArray) -> Double,
    ): Ajustado? {
        val p = inicios(m, y.maxOrNull() ?: return null).first().size
        if (y.size <= p) return null
        val ajuste = AjusteNoLineal.ajustar(f, x, y.toDoubleArray(), inicios(m, y.max()),
            valido = ParametrosValidos(m)) ?: return null
        val predichos = x.map { f(ajuste.parametros, it) }
        if (predichos.any { !it.isFinite() }) return null
        val media = y.average()
        val sct = y.sumOf { (it - media) * (it - media) }
        val sesgo = y.indices.sumOf { y[it] - predichos[it] } / y.size
        val r2 = if (sct > 0.0) 1.0 - ajuste.sce / sct else 0.0
        return Ajustado(m, ajuste.parametros, ajuste.rmse, sesgo, r2, ajuste.aic, ajuste.n)
    }

    /** Puntos de partida, escalados con la mayor altura observada. */
    private fun inicios(m: Modelo, hMax: Double): List<DoubleArray> {
        val asintotas = listOf(1.2, 1.6, 2.5).map { it * hMax }
        return when (m) {
            Modelo.CHAPMAN_RICHARDS -> asintotas.flatMap { a ->
                listOf(0.02, 0.05, 0.1).flatMap { b -> listOf(1.0, 1.5).map { c -> doubleArrayOf(a, b, c) } }
            }
            Modelo.SCHUMACHER -> asintotas.flatMap { a -> listOf(2.0, 5.0, 10.0).map { b -> doubleArrayOf(a, b) } }
            Modelo.HOSSFELD -> asintotas.flatMap { a -> listOf(5.0, 20.0, 50.0).map { b -> doubleArrayOf(a, b, 1.5) } }
            Modelo.KORF -> asintotas.flatMap { a -> listOf(2.0, 5.0, 10.0).map { b -> doubleArrayOf(a, b, 0.5) } }
            Modelo.ADA_CHAPMAN -> listOf(0.02, 0.05, 0.1).flatMap { b -> listOf(1.0, 1.5).map { c -> doubleArrayOf(b, c) } }
            Modelo.BAILEY_CLUTTER -> asintotas.map { doubleArrayOf(ln(it), 0.5) } +
                asintotas.map { doubleArrayOf(ln(it), 1.0) }
            Modelo.GADA_CHAPMAN -> listOf(0.02, 0.05, 0.1).flatMap { b ->
                listOf(doubleArrayOf(b, 1.0, 1.0), doubleArrayOf(b, 0.5, 5.0), doubleArrayOf(b, 1.5, -1.0))
            }
        }
    }

}
