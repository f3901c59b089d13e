package com.talbetec.calc

import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Ajusta modelos de volumen (m³) por mínimos cuadrados sobre árboles
 * seccionados y los valida dejando cada árbol fuera del ajuste.
 */
object VolumeEquationFitter {

    /** Muestras mínimas para ajustar y validar. */
    const val MIN_ARBOLES = 20

    internal data class Muestra(
        val dap: Double,
        val altura: Double,
        val volumen: Double,
        val k: Double?,
        /** Diámetro a la altura del cociente de forma (K·D). */
        val d6: Double? = null
    )

    /**
     * Ajusta todas las formas sobre los árboles seccionados y devuelve los resultados
     * ordenados de menor a mayor RMSE. Vacío si hay menos de [MIN_ARBOLES].
     */
    fun ajustar(
        arboles: List<ArbolSeccionado>,
        conCorteza: Boolean = true,
        alturaCocienteM: Double = 6.0
    ): List<AjusteVolumen> {
        val datos = arboles.mapNotNull { a ->
            val v = StemSectionEngine.volumenPorSecciones(a, conCorteza)?.volumenM3
                ?: return@mapNotNull null
            // Trees with height at or below 1.30 m, or with non-positive diameter or volume, are
            // dropped. This also keeps ln(D), ln(H) and ln(V) finite.
            if (a.dapCm <= 0.0 || a.alturaTotalM <= 1.30 || v <= 0.0) return@mapNotNull null
            val k = StemSectionEngine.cocienteDeForma(a, alturaCocienteM, conCorteza)
            Muestra(a.dapCm, a.alturaTotalM, v,
                k,
                k?.let { it * a.dapCm })
        }
        if (datos.size < MIN_ARBOLES) return emptyList()
        /**
         * Forms that cannot be fitted are omitted. The best RMSE comes first.
         */
        return FormaVolumen.entries
            .mapNotNull { forma -> ajustarForma(forma, datos) }
            .sortedBy { it.rmse }
    }

    /** Términos del modelo (lineal en parámetros); null si falta el K o el d6 requerido. */
    private fun terminos(forma: FormaVolumen, m: Muestra): DoubleArray? {
        val d2h = m.dap * m.dap * m.altura
        return when (forma) {
            FormaVolumen.SPURR -> doubleArrayOf(1.0, d2h)
            FormaVolumen.SPURR_SIN_TERMINO -> doubleArrayOf(d2h)
            FormaVolumen.HONDURAS -> doubleArrayOf(1.0, d2h, m.dap * m.dap)
            FormaVolumen.SCHUMACHER -> doubleArrayOf(1.0, ln(m.dap), ln(m.altura))
            FormaVolumen.FORMA_MEDIDA -> m.k?.let { doubleArrayOf(1.0, d2h * it) }
            // d6 must be positive because its logarithm is taken. The combined form applies the
            // same filter.
            FormaVolumen.FINLANDESA -> m.d6?.takeIf { it > 0 }?.let {
                doubleArrayOf(1.0, ln(m.dap), ln(m.altura), ln(it))
            }
            FormaVolumen.FINLANDESA_COMBINADA -> m.d6?.takeIf { it > 0 }?.let {
                doubleArrayOf(1.0, d2h, it * it * m.altura)
            }
        }
    }

    /** Predicción del volumen (m³); null si faltan los términos de la muestra. */
    private fun predecir(forma: FormaVolumen, coef: List<Double>, m: Muestra, factorLog: Double): Double? {
        val x = terminos(forma, m) ?: return null
        var acc = 0.0
        for (i in x.indices) acc += coef[i] * x[i]
        // Log forms are back-transformed with exp and multiplied by the bias-correction factor.
        return if (forma.enLogaritmos) factorLog * exp(acc) else acc
    }

    /** Modelo potencial de d6 en función de D y H. */
    internal data class ModeloD6(val p: Double, val q: Double, val r: Double)

    /** Ajusta d6 = p·D^q·H^r por mínimos cuadrados en logaritmos. */
    internal fun ajustarD6(datos: List<Muestra>): ModeloD6? {
        /**
         * A null d6 counts as 0 and is excluded.
         */
        val utiles = datos.filter { (it.d6 ?: 0.0) > 0.0 && it.dap > 0.0 && it.altura > 0.0 }
        if (utiles.size < MIN_ARBOLES) return null
        val m = Array(3) { DoubleArray(4) }
        for (s in utiles) {
            val x = doubleArrayOf(1.0, ln(s.dap), ln(s.altura)); val y = ln(s.d6!!)
            if (!y.isFinite()) continue
            for (i in 0 until 3) { for (j in 0 until 3) m[i][j] += x[i] * x[j]; m[i][3] += x[i] * y }
        }
        /**
         * A tiny ridge on the diagonal stabilises near-singular systems.
         */
        for (i in 0 until 3) m[i][i] += 1e-12
        val sol = gauss(m, 3) ?: return null
        val modelo = ModeloD6(exp(sol[0]), sol[1], sol[2])
        return modelo.takeIf { it.p.isFinite() && it.q.isFinite() && it.r.isFinite() }
    }

    private fun d6De(modelo: ModeloD6, m: Muestra): Double =
        modelo.p * m.dap.pow(modelo.q) * m.altura.pow(modelo.r)

    /**
     * Fórmula en D y H con d6 (y K) sustituidos por el modelo de d6;
     * null si la forma no usa d6.
     */
    private fun componer(
        forma: FormaVolumen, c: List<Double>, factorLog: Double, d6: ModeloD6
    ): String? = when (forma) {
        // D²·H·K with K = d6/D = p·D^(q−1)·H^r collapses to p·D^(1+q)·H^(1+r). The slope is
        // therefore scaled by p, and one is added to both exponents.
        FormaVolumen.FORMA_MEDIDA ->
            "(${formatearComponer(c[0])})+(${formatearComponer(c[1] * d6.p)})*D^(${formatearComponer(1 + d6.q)})*H^(${formatearComponer(1 + d6.r)})"
        FormaVolumen.FINLANDESA -> {
            // ln V = c0 + c1·lnD + c2·lnH + c3·ln d6, with d6 = p·D^q·H^r. This gives V =
            // factor·e^c0·p^c3 · D^(c1+q·c3) · H^(c2+r·c3).
            val a = exp(c[0]) * factorLog * d6.p.pow(c[3])
            "(${formatearComponer(a)})*D^(${formatearComponer(c[1] + d6.q * c[3])})*H^(${formatearComponer(c[2] + d6.r * c[3])})"
        }
        // c2·d6²·H with d6 = p·D^q·H^r becomes c2·p²·D^(2q)·H^(2r+1).
        FormaVolumen.FINLANDESA_COMBINADA ->
            "(${formatearComponer(c[0])})+(${formatearComponer(c[1])})*D^2*H+(${formatearComponer(c[2] * d6.p * d6.p)})*D^(${formatearComponer(2 * d6.q)})*H^(${formatearComponer(2 * d6.r + 1)})"
        else -> null
    }

    /** Predicción con K y d6 estimados por el modelo de d6 en lugar de medidos. */
    private fun predecirAplicable(
        forma: FormaVolumen, coef: List<Double>, m: Muestra, factorLog: Double, d6: ModeloD6
    ): Double? {
        val estimado = d6De(d6, m)
        if (!estimado.isFinite() || estimado <= 0) return null
        // K is stored as d6/D because d6 = K·D. Predicting with the modelled d6 means the formula
        // needs only D and H, as the composed string does.
        return predecir(forma, coef, m.copy(k = estimado / m.dap, d6 = estimado), factorLog)
    }

    private fun ajustarForma(forma: FormaVolumen, datos: List<Muestra>): AjusteVolumen? {
        // Forms needing K or d6 fit only the trees where those were measured, so they may see
        // fewer samples than other forms.
        val utiles = datos.filter { terminos(forma, it) != null }
        if (utiles.size < MIN_ARBOLES) return null
        val coef = resolverMinimosCuadrados(forma, utiles) ?: return null
        val factorLog = if (forma.enLogaritmos) correccionLogaritmica(forma, coef, utiles) else 1.0

        // Validación cruzada dejando uno fuera: cada árbol se predice con una
        // curva entrenada sin él, de modo que el RMSE, el sesgo y la tabla por
        // clase miden el error de predicción.
        var sse = 0.0; var sae = 0.0; var sesgo = 0.0; var n = 0
        var sseA = 0.0; var nA = 0
        val residuosPorClase = HashMap<Int, MutableList<Double>>()
        for (i in utiles.indices) {
            val entrena = utiles.filterIndexed { idx, _ -> idx != i }
            // A fold that cannot be solved is skipped. n counts only the trees actually predicted,
            // and the check below still requires MIN_ARBOLES of them.
            val c = resolverMinimosCuadrados(forma, entrena) ?: continue
            // The correction factor is also recomputed from the training fold, because the
            // full-data factor would include the held-out residual.
            val f = if (forma.enLogaritmos) correccionLogaritmica(forma, c, entrena) else 1.0
            val pred = predecir(forma, c, utiles[i], f) ?: continue
            if (!pred.isFinite()) continue
            val e = pred - utiles[i].volumen
            sse += e * e; sae += abs(e); sesgo += e; n++
            residuosPorClase.getOrPut(((utiles[i].dap / 10.0).toInt()) * 10) { mutableListOf() }.add(e)
            // Error aplicable: el modelo de d6 también se reajusta sin la muestra;
            // las muestras sin predicción no computan.
            if (forma.necesitaD6) {
                // The d6 model is refit without the held-out tree, so its own d6 never influences
                // the estimate used to predict it.
                ajustarD6(entrena)?.let { predecirAplicable(forma, c, utiles[i], f, it) }
                    ?.takeIf { it.isFinite() }?.let { val ea = it - utiles[i].volumen; sseA += ea * ea; nA++ }
            }
        }
        if (n < MIN_ARBOLES) return null

        val media = utiles.sumOf { it.volumen } / utiles.size
        // R² compares the cross-validated SSE with the spread of all usable volumes about their
        // mean.
        val sst = utiles.sumOf { (it.volumen - media) * (it.volumen - media) }
        val sesgoMedio = sesgo / n
        val d6Ajuste = if (forma.necesitaD6) ajustarD6(utiles) else null
        val aplicable = d6Ajuste?.let { componer(forma, coef, factorLog, it) }
        // Sin fórmula aplicable se usa el RMSE normal; con ella, el aplicable
        // solo si hay suficientes predicciones.
        return AjusteVolumen(
            forma,
            coef,
            sqrt(sse / n),
            sae / n,
            sesgoMedio,
            if (media != 0.0) sesgoMedio / media * 100.0 else Double.NaN,
            if (sst > 0.0) 1.0 - sse / sst else Double.NaN,
            n,
            residuosPorClase.toSortedMap().map { (clase, lista) ->
                Triple(clase, lista.size, lista.average())
            },
            escribir(forma, coef, factorLog),
            true,
            if (forma.enLogaritmos) "Ajustada en logaritmos; el volumen lleva un factor de corrección que compensa el sesgo de deshacer el logaritmo." else null,
            aplicable ?: escribir(forma, coef, factorLog),
            if (aplicable == null) sqrt(sse / n) else if (nA >= MIN_ARBOLES) sqrt(sseA / nA) else Double.NaN,
            d6Ajuste?.let {
                "d₆ = ${formatearAjuste(it.p)}·D^${formatearAjuste(it.q)}·H^${formatearAjuste(it.r)}"
            },
            if (forma.enLogaritmos) factorLog else null
        )
    }

    /** Factor de corrección por deshacer el logaritmo (ln del volumen). */
    internal fun correccionLogaritmica(forma: FormaVolumen, coef: List<Double>, datos: List<Muestra>): Double {
        var sse = 0.0; var n = 0
        for (m in datos) {
            val x = terminos(forma, m) ?: continue
            var pred = 0.0; for (i in x.indices) pred += coef[i] * x[i]
            val e = ln(m.volumen) - pred
            if (e.isFinite()) { sse += e * e; n++ }
        }
        // Residual variance uses n − parameters degrees of freedom, floored at 1 so the divisor is
        // never zero or negative.
        val gl = (n - coef.size).coerceAtLeast(1)
        // The factor is exp(σ²/2). For example, σ² = 0.02 gives exp(0.01) ≈ 1.01005, so
        // back-transformed volumes grow by about 1 %.
        return exp((sse / gl) / 2.0)
    }

    /** Ecuaciones normales (X'X) β = X'y por eliminación de Gauss-Jordan. */
    private fun resolverMinimosCuadrados(forma: FormaVolumen, datos: List<Muestra>): List<Double>? {
        val primera = datos.firstNotNullOfOrNull { terminos(forma, it) } ?: return null
        val p = primera.size
        // Normal equations need more observations than parameters, or X'X is singular.
        if (datos.size <= p) return null
        val a = Array(p) { DoubleArray(p + 1) }
        for (m in datos) {
            val x = terminos(forma, m) ?: continue
            val y = if (forma.enLogaritmos) ln(m.volumen) else m.volumen
            if (!y.isFinite()) continue
            for (i in 0 until p) { for (j in 0 until p) a[i][j] += x[i] * x[j]; a[i][p] += x[i] * y }
        }
        // Leve ridge por estabilidad (no altera el resultado en datos bien condicionados).
        for (i in 0 until p) a[i][i] += 1e-12
        return gauss(a, p)?.toList()
    }

    private fun gauss(m: Array<DoubleArray>, n: Int): DoubleArray? {
        for (i in 0 until n) {
            var piv = i
            for (r in i until n) if (abs(m[r][i]) > abs(m[piv][i])) piv = r
            // A pivot below 1e-14 after partial pivoting means the system is treated as singular,
            // and no coefficients are returned.
            if (abs(m[piv][i]) < 1e-14) return null
            val tmp = m[i]; m[i] = m[piv]; m[piv] = tmp
            // Each pivot row is scaled to 1 and cleared from every other row (Gauss-Jordan). The
            // last column then holds the solution directly.
            val d = m[i][i]; for (j in i..n) m[i][j] /= d
            for (r in 0 until n) if (r != i) {
                val f = m[r][i]
                if (f != 0.0) for (j in i..n) m[r][j] -= f * m[i][j]
            }
        }
        // NaN or infinite coefficients are rejected, so callers never receive them.
        return DoubleArray(n) { m[it][n] }.takeIf { r -> r.all { it.isFinite() } }
    }

    /** Fórmula legible con los coeficientes ajustados. */
    internal fun escribir(forma: FormaVolumen, c: List<Double>, factorLog: Double): String =
        when (forma) {
            FormaVolumen.SPURR ->
                "(${formatearEscribir(c[0])})+(${formatearEscribir(c[1])})*D^2*H"
            FormaVolumen.SPURR_SIN_TERMINO ->
                "(${formatearEscribir(c[0])})*D^2*H"
            FormaVolumen.HONDURAS ->
                "(${formatearEscribir(c[0])})+(${formatearEscribir(c[1])})*D^2*H+(${formatearEscribir(c[2])})*D^2"
            FormaVolumen.SCHUMACHER ->
                "(${formatearEscribir(factorLog * exp(c[0]))})*D^(${formatearEscribir(c[1])})*H^(${formatearEscribir(c[2])})"
            FormaVolumen.FORMA_MEDIDA ->
                "(${formatearEscribir(c[0])})+(${formatearEscribir(c[1])})*D^2*H*K"
            FormaVolumen.FINLANDESA ->
                "(${formatearEscribir(factorLog * exp(c[0]))})*D^(${formatearEscribir(c[1])})*H^(${formatearEscribir(c[2])})*D6^(${formatearEscribir(c[3])})"
            FormaVolumen.FINLANDESA_COMBINADA ->
                "(${formatearEscribir(c[0])})+(${formatearEscribir(c[1])})*D^2*H+(${formatearEscribir(c[2])})*D6^2*H"
        }

    /** Diez decimales, sin ceros finales. */
    private fun formatearComponer(x: Double): String =
        BigDecimal(x).setScale(10, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()

    /** Ocho decimales, sin ceros finales. */
    private fun formatearAjuste(x: Double): String =
        BigDecimal(x).setScale(8, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()

    /** Diez decimales, sin ceros finales. */
    private fun formatearEscribir(x: Double): String =
        BigDecimal(x).setScale(10, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
}
