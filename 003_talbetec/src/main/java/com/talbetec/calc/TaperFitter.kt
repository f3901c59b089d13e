package com.talbetec.calc

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Ajuste por mínimos cuadrados de un perfil de ahusamiento a partir de las secciones
 * medidas de los árboles de la parcela.
 *
 * El modelo tiene 4 coeficientes. Dado un (a1, a2) fijo, queda lineal en:
 * [(x-1), (x²-1), (a1-x)², (a2-x)²] (los dos últimos sólo cuentan para x ≤ a1 y
 * x ≤ a2) ⇒ normales 4×4 ⇒ Gauss.
 *
 * (a1, a2) se buscan sobre una rejilla. Con árboles suficientes el criterio es el
 * error de validación dejando fuera cada árbol; si no, el SSE dentro de la muestra.
 *
 * Las sumas por árbol se calculan una sola vez por cada (a1, a2): la matriz total
 * menos la propia permite resolver cada ajuste sin volver a rehacer las sumas.
 */
object TaperFitter {

    const val MIN_SECCIONES = 60
    const val MIN_ARBOLES_VALIDACION = 4
    const val MIN_ARBOLES_RECOMENDADO = 20

    /**
     * This is the number of model terms. Matrices are P×(P+1), with the augmented column at index
     * P.
     */
    private const val P = 4
    /**
     * A ridge added to the diagonal before solving. It slightly biases every coefficient.
     */
    private const val CRESTITA = 1e-12
    private const val A1_MIN_CENTESIMAS = 40
    private const val A1_PASO_CENTESIMAS = 5
    private const val A1_PASOS = 11
    private const val A2_MIN_CENTESIMAS = 2
    private const val A2_PASO_CENTESIMAS = 2
    private const val A2_PASOS = 14
    private const val TRAMOS = 10
    private const val PASOS_MONOTONIA = 400
    private const val TOLERANCIA_MONOTONIA = 1e-6
    private const val ALTURA_PECHO_M = 1.30
    private const val DESVIACION_DAP_AVISO_CM = 1.5

    fun ajustar(
        arboles: List<ArbolSeccionado>,
        conCorteza: Boolean = true,
    ): Ahusamiento? {
        // Trees with DAP ≤ 0 or height ≤ 1.30 m are dropped, since both ratios divide by these
        // values. A tree with no usable sections is also dropped and does not count toward the
        // minimums.
        val porArbol = arboles.mapNotNull { arbol ->
            if (arbol.dapCm <= 0.0 || arbol.alturaTotalM <= ALTURA_PECHO_M) return@mapNotNull null
            val seccionesUtiles = arbol.secciones.filter {
                it.conCorteza == conCorteza && it.diametroCm > 0.0 && it.alturaM < arbol.alturaTotalM
            }
            if (seccionesUtiles.isEmpty()) null else arbol to seccionesUtiles
        }
        val nPuntos = porArbol.sumOf { it.second.size }
        // Only the filtered sections count toward MIN_SECCIONES.
        if (nPuntos < MIN_SECCIONES) return null

        // Each sample is (x = h/H, y = (d/DAP)²). Because alturaM < alturaTotalM, x < 1. For
        // example, 5 m on a 20 m tree with d = 24 and DAP = 30 gives (0.25, 0.64).
        val muestras = porArbol.map { (arbol, secciones) ->
            secciones.map { s ->
                doubleArrayOf(s.alturaM / arbol.alturaTotalM, (s.diametroCm / arbol.dapCm).pow(2.0))
            }
        }
        // With fewer than 4 usable trees, the in-sample SSE is used and rmseCvCm is NaN.
        val puedeValidar = porArbol.size >= MIN_ARBOLES_VALIDACION

        var mejorA1 = 0.0
        var mejorA2 = 0.0
        var mejorCriterio = Double.MAX_VALUE
        var hayAjuste = false

        // The ranges are inclusive. a1 takes 12 values, 0.40 to 0.95, and a2 takes 15 values, 0.02
        // to 0.30, so 180 pairs are tried. Stepping in whole hundredths keeps the grid values free
        // of accumulated float error.
        for (iA1 in 0..A1_PASOS) {
            val a1 = (A1_MIN_CENTESIMAS + iA1 * A1_PASO_CENTESIMAS) / 100.0
            for (iA2 in 0..A2_PASOS) {
                val a2 = (A2_MIN_CENTESIMAS + iA2 * A2_PASO_CENTESIMAS) / 100.0

                val porArbolM = muestras.map { acumular(it, a1, a2) }
                val totalM = sumar(porArbolM)

                val criterio = if (puedeValidar) {
                    errorValidado(muestras, porArbolM, totalM, a1, a2)
                } else {
                    // resolver changes its argument in place, adding the ridge and swapping rows,
                    // so totalM is copied here and can still be reused. restar already returns a
                    // new matrix.
                    resolver(copiar(totalM))?.let { sse(muestras, it, a1, a2) }
                }
                // A null (singular) or non-finite criterion never wins. The strict < keeps the
                // first pair tried when two criteria tie.
                if (criterio != null && !criterio.isInfinite() && !criterio.isNaN() &&
                    criterio < mejorCriterio
                ) {
                    mejorCriterio = criterio
                    mejorA1 = a1
                    mejorA2 = a2
                    hayAjuste = true
                }
            }
        }
        if (!hayAjuste) return null

        // The matrices from the search are not kept, so they are rebuilt for the winning pair.
        val porArbolM = muestras.map { acumular(it, mejorA1, mejorA2) }
        val totalM = sumar(porArbolM)
        // The same copy is needed here. totalM is passed again below to rmseValidadoEnCm.
        val b = resolver(copiar(totalM)) ?: return null

        // Se calcula una primera vez sin los campos derivados para poder evaluar el
        // perfil (diametroCm depende de los coeficientes, no de los contadores).
        val base = Ahusamiento(
            b1 = b[0], b2 = b[1], b3 = b[2], b4 = b[3],
            a1 = mejorA1, a2 = mejorA2,
            rmseDiametroCm = 0.0,
            nArboles = porArbol.size,
            nSecciones = nPuntos,
        )
        // The derived fields need base.diametroCm, which depends only on the coefficients, so they
        // are filled in afterwards.
        return base.copy(
            rmseDiametroCm = rmseEnCm(base, porArbol),
            rmseValidacionCm = if (puedeValidar) {
                rmseValidadoEnCm(porArbol, muestras, porArbolM, totalM, mejorA1, mejorA2)
            } else {
                Double.NaN
            },
            sesgoDiametroCm = sesgoEnCm(base, porArbol),
            sesgoPorTramo = sesgoPorTramo(base, porArbol),
            perfilMonotono = esMonotono(base),
            desviacionEnDapCm = desviacionEnDap(base, porArbol),
            avisos = avisos(base, porArbol, puedeValidar),
        )
    }

    // region Error de ajuste en los diámetros observados

    /** Par(es) (altura relativa, error en cm) sobre todas las secciones usadas. */
    private fun residuos(
        ajuste: Ahusamiento,
        porArbol: List<Pair<ArbolSeccionado, List<SeccionFuste>>>,
    ): List<DoubleArray> = porArbol.flatMap { (arbol, secciones) ->
        secciones.map { s ->
            val pred = ajuste.diametroCm(arbol.dapCm, arbol.alturaTotalM, s.alturaM)
            doubleArrayOf(s.alturaM / arbol.alturaTotalM, pred - s.diametroCm)
        }
    }

    /** Raíz del error cuadrático medio en cm; NaN si no hay secciones. */
    private fun rmseEnCm(
        ajuste: Ahusamiento,
        porArbol: List<Pair<ArbolSeccionado, List<SeccionFuste>>>,
    ): Double {
        val r = residuos(ajuste, porArbol)
        // This is measured in cm of diameter, not on the squared ratio that the grid search
        // minimises.
        return if (r.isEmpty()) Double.NaN else sqrt(r.sumOf { it[1] * it[1] } / r.size)
    }

    /** Diferencia media en cm entre el diámetro estimado y el observado. */
    private fun sesgoEnCm(
        ajuste: Ahusamiento,
        porArbol: List<Pair<ArbolSeccionado, List<SeccionFuste>>>,
    ): Double {
        val r = residuos(ajuste, porArbol)
        return if (r.isEmpty()) Double.NaN else r.sumOf { it[1] } / r.size
    }

    /** Sesgo y raíz del error medio cuadrático dividiendo las secciones en diez tramos. */
    private fun sesgoPorTramo(
        ajuste: Ahusamiento,
        porArbol: List<Pair<ArbolSeccionado, List<SeccionFuste>>>,
    ): List<SesgoTramo> {
        val r = residuos(ajuste, porArbol)
        return (0 until TRAMOS).mapNotNull { i ->
            val desde = i / TRAMOS.toDouble()
            val hasta = (i + 1) / TRAMOS.toDouble()
            // The last band is also closed at the top, so x = 1.0 is counted. A residual with x
            // outside [0, 1] falls in no band, and empty bands are left out.
            val dentro = r.filter { it[0] >= desde && (it[0] < hasta || i == TRAMOS - 1 && it[0] <= hasta) }
            if (dentro.isEmpty()) {
                null
            } else {
                SesgoTramo(
                    desdeRelativa = desde,
                    hastaRelativa = hasta,
                    nSecciones = dentro.size,
                    sesgoCm = dentro.sumOf { it[1] } / dentro.size,
                    rmseCm = sqrt(dentro.sumOf { it[1] * it[1] } / dentro.size),
                )
            }
        }
    }

    /**
     * El perfil sólo debería estrecharse al subir. Se comprueba sobre una malla
     * fina de 0 a 1 con una pequeña tolerancia para el ruido de redondeo.
     */
    private fun esMonotono(ajuste: Ahusamiento): Boolean {
        var anterior = Double.MAX_VALUE
        for (i in 0..PASOS_MONOTONIA) {
            val x = i.toDouble() / PASOS_MONOTONIA
            // Negative values are clamped to 0, so dips below zero and rises back to zero are not
            // flagged. anterior starts at MAX_VALUE so the first point always passes.
            val h = max(ajuste.fraccionCuadratica(x), 0.0)
            if (h > anterior + TOLERANCIA_MONOTONIA) return false
            anterior = h
        }
        return true
    }

    /** Diferencia media en cm entre el diámetro estimado a 1.30 m y el DAP medido. */
    private fun desviacionEnDap(
        ajuste: Ahusamiento,
        porArbol: List<Pair<ArbolSeccionado, List<SeccionFuste>>>,
    ): Double {
        val d = porArbol.map { (arbol, _) ->
            ajuste.diametroCm(arbol.dapCm, arbol.alturaTotalM, ALTURA_PECHO_M) - arbol.dapCm
        }
        // Each tree weighs the same here, however many sections it has.
        return if (d.isEmpty()) Double.NaN else d.average()
    }

    /** Advertencias sobre los supuestos del ajuste que no se cumplen con los datos medidos. */
    private fun avisos(
        ajuste: Ahusamiento,
        porArbol: List<Pair<ArbolSeccionado, List<SeccionFuste>>>,
        valido: Boolean,
    ): List<String> = buildList {
        if (!esMonotono(ajuste)) {
            add("El perfil ajustado no se estrecha de forma continua hacia la punta. Revisa las secciones antes de usar la altura comercial.")
        }
        if (porArbol.size < MIN_ARBOLES_RECOMENDADO) {
            add("Solo ${porArbol.size} árboles seccionados. Por debajo de 20 la curva describe estos árboles más que a la especie.")
        }
        if (!valido) {
            add("No hay árboles suficientes para validar dejando uno fuera: el error mostrado es el de dentro de la muestra y se queda corto.")
        }
        val desv = desviacionEnDap(ajuste, porArbol)
        if (!desv.isInfinite() && !desv.isNaN() && abs(desv) > DESVIACION_DAP_AVISO_CM) {
            // "%.1f" uses the default locale's decimal separator.
            add("A 1,30 m la curva se aparta %.1f cm del DAP medido. Ese desfase se traslada al volumen comercial.".format(desv))
        }
    }

    // endregion

    // region Álgebra

    /**
     * Los cuatro términos del modelo para h/H = x, en el orden en
     * que se acumulan las sumas, el orden en que se evalúa y el orden en
     * que se guardan los coeficientes.
     */
    private fun terminos(x: Double, a1: Double, a2: Double): DoubleArray = doubleArrayOf(
        x - 1.0,
        x * x - 1.0,
        if (x <= a1) (a1 - x).pow(2.0) else 0.0,
        if (x <= a2) (a2 - x).pow(2.0) else 0.0,
    )

    /** Razón (d/DAP)² estimada por el modelo para h/H = x. */
    private fun evaluar(b: DoubleArray, a1: Double, a2: Double, x: Double): Double {
        val t = terminos(x, a1, a2)
        var r = 0.0
        for (i in 0 until P) r += b[i] * t[i]
        return r
    }

    /** Ecuaciones normales Z'Z de las secciones de un árbol. */
    private fun acumular(muestra: List<DoubleArray>, a1: Double, a2: Double): Array<DoubleArray> {
        // Cada fila guarda además (Z'y) en la última columna.
        val m = Array(P) { DoubleArray(P + 1) }
        // Only the first two values of each sample are read: x and y.
        for ((x, h2) in muestra) {
            val z = terminos(x, a1, a2)
            for (i in 0 until P) {
                for (j in 0 until P) m[i][j] += z[i] * z[j]
                m[i][P] += z[i] * h2
            }
        }
        return m
    }

    private fun sumar(matrices: List<Array<DoubleArray>>): Array<DoubleArray> {
        val total = Array(P) { DoubleArray(P + 1) }
        // j runs up to P inclusive, so the Z'y column is summed too.
        matrices.forEach { m -> for (i in 0 until P) for (j in 0..P) total[i][j] += m[i][j] }
        return total
    }

    private fun copiar(m: Array<DoubleArray>): Array<DoubleArray> = Array(P) { i -> m[i].copyOf() }

    private fun restar(total: Array<DoubleArray>, quitar: Array<DoubleArray>): Array<DoubleArray> {
        val m = Array(P) { DoubleArray(P + 1) }
        for (i in 0 until P) for (j in 0..P) m[i][j] = total[i][j] - quitar[i][j]
        return m
    }

    private fun sse(muestras: List<List<DoubleArray>>, b: DoubleArray, a1: Double, a2: Double): Double {
        var acc = 0.0
        muestras.forEach { arbol -> arbol.forEach { (x, h2) ->
            val e = h2 - evaluar(b, a1, a2, x)
            acc += e * e
        } }
        return acc
    }

    /**
     * Error de validación dejando fuera cada árbol: cada árbol se predice con el
     * ajuste de los demás. Null si alguno de esos sistemas es singular.
     */
    private fun errorValidado(
        muestras: List<List<DoubleArray>>,
        porArbolM: List<Array<DoubleArray>>,
        totalM: Array<DoubleArray>,
        a1: Double,
        a2: Double,
    ): Double? {
        var acc = 0.0
        for (i in muestras.indices) {
            // One singular leave-one-out system discards this whole (a1, a2) pair, because it
            // returns null. rmseValidadoEnCm instead only skips that tree.
            val b = resolver(restar(totalM, porArbolM[i])) ?: return null
            muestras[i].forEach { (x, h2) ->
                val e = h2 - evaluar(b, a1, a2, x)
                acc += e * e
            }
        }
        return acc
    }

    /**
     * El criterio de selección trabaja con r = d²/DAP². Este RMSE convierte cada
     * predicción al diámetro dap·sqrt(r) para informar en centímetros. No tiene que
     * coincidir con el valor interno del criterio: sirve para comparar secciones
     * fuera de muestra.
     */
    private fun rmseValidadoEnCm(
        porArbol: List<Pair<ArbolSeccionado, List<SeccionFuste>>>,
        muestras: List<List<DoubleArray>>,
        porArbolM: List<Array<DoubleArray>>,
        totalM: Array<DoubleArray>,
        a1: Double,
        a2: Double,
    ): Double {
        var sse = 0.0
        var n = 0
        for (i in porArbol.indices) {
            // Unlike errorValidado, a singular leave-one-out system only drops this tree from the
            // RMSE. If every tree drops out, the result is NaN.
            val b = resolver(restar(totalM, porArbolM[i])) ?: continue
            val (arbol, secciones) = porArbol[i]
            secciones.forEachIndexed { j, s ->
                val x = muestras[i][j][0]
                val razon = evaluar(b, a1, a2, x)
                // A non-positive ratio has no real square root, so the diameter is taken as 0 cm.
                val pred = if (razon <= 0.0) 0.0 else arbol.dapCm * sqrt(razon)
                val e = pred - s.diametroCm
                if (!e.isInfinite() && !e.isNaN()) {
                    sse += e * e
                    n++
                }
            }
        }
        return if (n > 0) sqrt(sse / n) else Double.NaN
    }

    // endregion

    // region Eliminación de Gauss para Ax = b con A 4×4 simétrica

    /**
     * Entrada: matriz [A | b] de 4×5. Salida: vector [x] de 4, o null si A es singular.
     * Implementado con pivoteo parcial para mantener la estabilidad numérica.
     */
    private fun resolver(m: Array<DoubleArray>): DoubleArray? {
        // Pequeña cresta en la diagonal frente a columnas colineales.
        for (i in 0 until P) m[i][i] += CRESTITA

        for (i in 0 until P) {
            var piv = i
            for (r in i until P) if (abs(m[r][i]) > abs(m[piv][i])) piv = r
            // This is checked after the ridge is added. A pivot still below 1e-14 counts as
            // singular.
            if (abs(m[piv][i]) < 1e-14) return null
            // This swaps row references only. It is enough because each row carries its own
            // right-hand side in column P.
            val tmp = m[i]; m[i] = m[piv]; m[piv] = tmp

            val d = m[i][i]
            // This normalises the pivot row to 1. Rows both above and below are then cleared, so
            // when the loop ends the last column holds the solution directly, with no
            // back-substitution.
            for (j in i..P) m[i][j] /= d

            for (r in 0 until P) if (r != i) {
                val f = m[r][i]
                if (f != 0.0) for (j in i..P) m[r][j] -= f * m[i][j]
            }
        }
        val sol = DoubleArray(P) { m[it][P] }
        // Un coeficiente infinito o no numérico produciría perfiles imposibles al evaluar el modelo.
        return if (sol.all { !it.isInfinite() && !it.isNaN() }) sol else null
    }

    // endregion
}
