package com.talbetec.calc

import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sqrt

// Regresión lineal por mínimos cuadrados (ordinarios o ponderados): coeficientes, errores estándar,
// estadísticos t y p (Distribuciones.pT), R², R² ajustado, error típico, estadístico F global,
// log-verosimilitud, AIC/BIC y diagnóstico de residuos. Álgebra lineal mediante las ecuaciones normales.
object RegresionLineal {

    data class Coeficiente(val nombre: String, val estimacion: Double, val errorEstandar: Double, val t: Double, val p: Double)
    data class Diagnostico(val breuschPagan: Double, val pBreuschPagan: Double, val jarqueBera: Double, val pJarqueBera: Double, val vif: List<Pair<String, Double>>, val influyentes: List<Int>)
    data class Ajuste(
        val coeficientes: List<Coeficiente>, val n: Int, val r2: Double, val r2Ajustado: Double, val rmse: Double,
        val f: Double, val pF: Double, val logVerosimilitud: Double, val aic: Double, val bic: Double,
        val ajustados: List<Double>, val residuos: List<Double>, val potenciaVarianza: Double?, // null si no ponderado
        val diagnostico: Diagnostico
    )

    // y ~ intercepto + Σ βᵢ xᵢ. nombres = nombre de cada variable de x (sin el intercepto).
    fun ajustar(y: List<Double>, x: List<DoubleArray>, nombres: List<String>, conIntercepto: Boolean = true, pesos: List<Double>? = null): Ajuste? {
        val n = y.size
        val filas = x.map { if (conIntercepto) doubleArrayOf(1.0) + it else it }   // n × p diseño
        val etiquetas = (if (conIntercepto) listOf("Intercepto") else emptyList()) + nombres
        /**
         * An empty x yields null.
         */
        val p = filas.firstOrNull()?.size ?: return null
        /**
         * Guarantees gl = n − p ≥ 2, so mse and the t/F degrees of freedom are well defined.
         */
        if (n <= p + 1) return null
        val w = pesos ?: List(n) { 1.0 }                                            // ponderaciones wᵢ (mínimos cuadrados ponderados)

        // Ponderados: β = (X'WX)⁻¹ X'Wy (w=1 reproduce mínimos cuadrados ordinarios).
        val xtwx = Array(p) { DoubleArray(p) }
        val xtwy = DoubleArray(p)
        for (i in 0 until n) for (a in 0 until p) {
            xtwy[a] += w[i] * filas[i][a] * y[i]
            for (b in 0 until p) xtwx[a][b] += w[i] * filas[i][a] * filas[i][b]
        }
        val inversa = AjusteNoLineal.invertir(xtwx) ?: return null                   // (X'WX)⁻¹ → varianzas de los coeficientes
        val coef = DoubleArray(p) { a -> (0 until p).sumOf { b -> inversa[a][b] * xtwy[b] } }

        val ajustados = filas.map { f -> f.indices.sumOf { j -> coef[j] * f[j] } }
        val residuos = y.indices.map { y[it] - ajustados[it] }
        val sce = residuos.indices.sumOf { w[it] * residuos[it] * residuos[it] }    // suma de cuadrados del error PONDERADA Σ wᵢeᵢ²
        val gl = n - p
        val mse = sce / gl
        /**
         * Without an intercept the total sum is taken around 0, so R² is uncentred.
         */
        val yBarra = if (conIntercepto) (y.indices.sumOf { w[it] * y[it] } / w.sum()) else 0.0   // media ponderada
        val sct = y.indices.sumOf { w[it] * (y[it] - yBarra).pow(2) }               // suma ponderada total (bajo intercepto)
        val r2 = if (sct > 0) 1 - sce / sct else 0.0
        /**
         * With only the intercept, glModelo is forced to 1 so F stays defined.
         */
        val glModelo = (p - if (conIntercepto) 1 else 0).coerceAtLeast(1)
        val f = ((sct - sce) / glModelo) / mse

        val coeficientes = (0 until p).map { j ->
            val ee = sqrt((inversa[j][j] * mse).coerceAtLeast(0.0))
            val t = coef[j] / ee
            Coeficiente(etiquetas[j], coef[j], ee, t, Distribuciones.pT(t, gl.toDouble()))
        }
        // Log-verosimilitud gaussiana PONDERADA: Σ[0.5·ln wᵢ − 0.5·ln(2πσ²) − wᵢeᵢ²/(2σ²)] con σ²=SCE_pond/n.
        val logL = -n / 2.0 * ln(2 * Math.PI * (sce / n)) + 0.5 * w.sumOf { ln(it) } - n / 2.0
        /**
         * k counts the coefficients plus σ². For example p=3 gives k=4 and AIC = −2logL + 8.
         */
        val k = p + 1                                            // + varianza
        // Distancia de Cook (influencia), con pesos: h_i=w_i·x_iᵀ(X'WX)⁻¹x_i.
        val cook = (0 until n).map { i ->
            val h = w[i] * (0 until p).sumOf { a -> (0 until p).sumOf { b -> filas[i][a] * inversa[a][b] * filas[i][b] } }
            (w[i] * residuos[i] * residuos[i]) / (p * mse) * h / ((1 - h) * (1 - h)).coerceAtLeast(1e-12)
        }
        val diag = diagnostico(filas, residuos, w, etiquetas, conIntercepto, cook)
        return Ajuste(coeficientes, n, r2, 1 - (1 - r2) * (n - 1) / gl, sqrt(mse), f, Distribuciones.pF(f, glModelo.toDouble(), gl.toDouble()),
            logL, -2 * logL + 2 * k, -2 * logL + k * ln(n.toDouble()), ajustados, residuos, null, diag)
    }

    // Varianza no constante: probar potencias λ (σᵢ² ∝ x^λ → pesos 1/x^λ), elegir la de mayor log-verosimilitud.
    fun ajustarPonderado(y: List<Double>, x: List<DoubleArray>, nombres: List<String>, variableDeVarianza: List<Double>,
                         potencias: List<Double> = listOf(0.0, 0.5, 1.0, 1.5, 2.0)): Ajuste? {
        val candidatos = potencias.mapNotNull { lam ->
            if (variableDeVarianza.any { it <= 0 }) return@mapNotNull null
            val pesos = variableDeVarianza.map { 1.0 / Math.pow(it, lam) }
            // ajustar always leaves potenciaVarianza null, so it is filled in here.
            ajustar(y, x, nombres, true, pesos)?.copy(potenciaVarianza = lam)
        }
        // Choosing by log-likelihood is valid across λ only because logL includes the weight term.
        // λ=0 reproduces the unweighted fit.
        return candidatos.maxByOrNull { it.logVerosimilitud }
    }

    // Diagnóstico sobre los residuos ponderados eᵢ = √wᵢ·resᵢ:
    //  · Breusch-Pagan: n·R² de la regresión auxiliar de eᵢ² sobre los predictores → heterocedasticidad.
    //  · Jarque-Bera: JB=(n/6)(S²+(K−3)²/4), con momentos centrados de divisor n.
    //  · VIF: 1/(1−R²ⱼ) por regresión auxiliar de cada predictor sobre los demás.
    //  · Influyentes: distancia de Cook > 4/n.
    private fun diagnostico(filas: List<DoubleArray>, residuos: List<Double>, w: List<Double>, etiquetas: List<String>, conIntercepto: Boolean, cook: List<Double>): Diagnostico {
        val n = residuos.size
        // Breusch-Pagan sobre eᵢ² (residuos ponderados al cuadrado), con los predictores sin intercepto.
        val e = residuos.indices.map { sqrt(w[it]) * residuos[it] }
        val ei2 = e.map { it * it }   // eᵢ²=wᵢ·resᵢ²
        val xsNoInt = filas.map { fila -> if (conIntercepto) fila.drop(1).toDoubleArray() else fila }
        // With no predictors besides the intercept, BP is 0.
        val r2Bp = if (xsNoInt.first().isEmpty()) null else ajustarSimple(ei2, xsNoInt)
        val bp = (r2Bp ?: 0.0) * n                      // m = n·R²
        val glBp = xsNoInt.first().size.toDouble().coerceAtLeast(1.0)
        // Jarque-Bera sobre los residuos ponderados, momentos con divisor n.
        val media = e.average()
        val varM = e.sumOf { (it - media).pow(2) } / n
        // If all weighted residuals are equal, varM is 0 and the skewness is not a number.
        val simetria = e.sumOf { (it - media).pow(3) } / n / varM.pow(1.5)
        val curtosisEx = e.sumOf { (it - media).pow(4) } / n / (varM * varM) - 3    // exceso sobre 0
        val jb = (n / 6.0) * (simetria * simetria + curtosisEx * curtosisEx / 4)
        // VIF por predictor (regresión auxiliar xⱼ ~ resto), sobre los predictores sin intercepto.
        val vif = if (xsNoInt.first().size < 2) emptyList() else xsNoInt.first().indices.map { j ->
            val yj = xsNoInt.map { it[j] }
            val xo = xsNoInt.map { fila -> fila.filterIndexed { idx, _ -> idx != j }.toDoubleArray() }
            val r2j = ajustarSimple(yj, xo) ?: 0.0
            // Shifted by one because etiquetas starts with "Intercepto" when there is an
            // intercept.
            etiquetas[j + if (conIntercepto) 1 else 0] to 1 / (1 - r2j).coerceAtLeast(1e-12)
        }
        return Diagnostico(bp, Distribuciones.pJiCuadrado(bp, glBp), jb, Distribuciones.pJiCuadrado(jb, 2.0),
            vif, cook.indices.filter { cook[it] > 4.0 / n })
    }

    // R² de una regresión auxiliar con intercepto ajustada por MCO (para BP/VIF). null si singular.
    private fun ajustarSimple(y: List<Double>, x: List<DoubleArray>): Double? {
        val filas = x.map { doubleArrayOf(1.0) + it }; val p = filas.first().size
        val xtx = Array(p) { DoubleArray(p) }; val xty = DoubleArray(p)
        for (i in filas.indices) { val f = filas[i]; for (a in 0 until p) { xty[a] += f[a] * y[i]; for (b in 0 until p) xtx[a][b] += f[a] * f[b] } }
        val coef = AjusteNoLineal.resolver(xtx, xty) ?: return null
        val ym = y.average()
        val sce = filas.indices.sumOf { i -> (y[i] - filas[i].indices.sumOf { j -> coef[j] * filas[i][j] }).pow(2) }
        val sct = y.sumOf { (it - ym).pow(2) }
        return if (sct > 0) 1 - sce / sct else 0.0
    }

    // Modelo LINEAL MIXTO (REML) con un intercepto aleatorio por grupo: y_ij = Xβ + u_g + ε.
    //  Varianzas estimadas por ML-RESTRINGIDA (REML) maximizando la log-verosimilitud perfilada en
    //  λ=σ_u²/σ² (búsqueda 1-D por sección áurea); para cada λ, β̂(λ) y σ²(λ) en forma cerrada.
    //  ICC = σ_u²/(σ_u²+σ²) = λσ²/(σ²+λσ²). Test LRT de σ_u²=0: 0.5·P(χ²₁ > 2(ℓREML_mixto−ℓREML_OLS)).
    //  Sin pendientes aleatorias.
    data class Mixto(val coeficientes: List<Coeficiente>, val varianzaEntreGrupos: Double, val varianzaResidual: Double,
                     val correlacionIntraclase: Double, val efectos: Map<String, Double>, val razonVerosimilitud: Double,
                     val pRazonVerosimilitud: Double, val grupos: Int, val n: Int)

    fun mixto(y: List<Double>, x: List<DoubleArray>, nombres: List<String>, grupo: List<String>): Mixto? {
        // Resultado de la evaluación REML a un λ fijo: coeficientes, σ², (X'Σ⁻¹X)⁻¹ y la log-verosimilitud REML.
        class Solucion(val beta: DoubleArray, val sigma2: Double, val inversa: Array<DoubleArray>, val reml: Double)

        val n = y.size; val filas = x.map { doubleArrayOf(1.0) + it }; val p = filas.firstOrNull()?.size ?: return null
        val porGrupo = grupo.indices.groupBy { grupo[it] }
        /**
         * Requires at least 3 groups and more observations than p plus the number of groups.
         */
        if (porGrupo.size < 3 || n <= p + porGrupo.size) return null
        fun resolverCon(lam: Double): Solucion? {                                // β̂(λ), σ²(λ), (X'Σ⁻¹X)⁻¹, REML (forma cerrada)
            val sxx = Array(p) { DoubleArray(p) }; val sxy = DoubleArray(p)
            for (idx in porGrupo.values) {
                // V = I + λ·11ᵀ within a group has inverse I − c·11ᵀ with c = λ/(1+λm). For
                // example λ=1 and m=4 gives c=0.2. With λ=0, c=0 and the sums reduce to ordinary
                // least squares.
                val c = lam / (1 + lam * idx.size)                  // coef. intercambio grupo-media
                val sumX = DoubleArray(p) { j -> idx.sumOf { filas[it][j] } }; val sumY = idx.sumOf { y[it] }
                for (a in 0 until p) sxy[a] += idx.sumOf { filas[it][a] * y[it] } - c * sumX[a] * sumY
                for (a in 0 until p) for (b in 0 until p) sxx[a][b] += idx.sumOf { filas[it][a] * filas[it][b] } - c * sumX[a] * sumX[b]
            }
            val inv = AjusteNoLineal.invertir(sxx) ?: return null
            val beta = DoubleArray(p) { a -> (0 until p).sumOf { b -> inv[a][b] * sxy[b] } }
            var rss = 0.0
            for (idx in porGrupo.values) { val c = lam / (1 + lam * idx.size)
                val res = idx.map { i -> y[i] - (0 until p).sumOf { j -> beta[j] * filas[i][j] } }
                // Per group this is eᵀV⁻¹e = Σe² − c·(Σe)², so no n×n matrix is ever built.
                rss += res.sumOf { it * it } - c * res.sum().let { it * it } }
            val sigma2 = rss / (n - p)
            // det(I + λ·11ᵀ) = 1 + λm per group, so log|V| is a sum over groups.
            val logDetV = porGrupo.values.sumOf { ln(1.0 + lam * it.size) }
            // inv is (X'V⁻¹X)⁻¹, so minus its log-determinant gives log|X'V⁻¹X|. The clamp keeps
            // ln finite if the determinant underflows or is 0.
            val logDetBeta = -ln(determinante(inv).coerceAtLeast(1e-300))
            return Solucion(beta, sigma2, inv, -0.5 * ((n - p) * ln(sigma2) + logDetV + logDetBeta))
        }
        // Referencia λ=0 (sin varianza entre grupos, equivale a MCO).
        val ols = resolverCon(0.0) ?: return null
        // λ óptimo por SECCIÓN ÁUREA sobre log λ ∈ [log(1e−6), log(1e4)].
        val phi = (sqrt(5.0) - 1) / 2
        var lo = ln(1e-6); var hi = ln(1e4)
        var m1 = hi - phi * (hi - lo); var m2 = lo + phi * (hi - lo)
        /**
         * Each step keeps a fraction φ≈0.618 of the interval. After 80 steps the initial width
         * ln(1e10)≈23 shrinks to about 4e-16.
         */
        repeat(80) {                       // 80 iteraciones de sección áurea
            // A singular solve scores −∞, so the search moves away from that point.
            val f1 = resolverCon(exp(m1))?.reml ?: Double.NEGATIVE_INFINITY
            val f2 = resolverCon(exp(m2))?.reml ?: Double.NEGATIVE_INFINITY
            if (f1 > f2) { hi = m2; m2 = m1; m1 = hi - phi * (hi - lo) } else { lo = m1; m1 = m2; m2 = lo + phi * (hi - lo) }
        }
        val lamHat = exp((lo + hi) / 2)
        /**
         * Fall back to λ=0 unless the optimum improves REML. This keeps lam at 0 and the LRT at 0
         * in that case.
         */
        val opt = resolverCon(lamHat)?.let { if (it.reml > ols.reml) it else ols } ?: ols
        val lam = if (opt === ols) 0.0 else lamHat
        val coef = (0 until p).map { j -> val ee = sqrt((opt.inversa[j][j] * opt.sigma2).coerceAtLeast(0.0))
            // Residual degrees of freedom n − p − G + 1, never below 1.
            Coeficiente((listOf("Intercepto") + nombres)[j], opt.beta[j], ee, opt.beta[j] / ee, Distribuciones.pT(opt.beta[j] / ee, (n - p - porGrupo.size + 1).coerceAtLeast(1).toDouble())) }
        val efectos = porGrupo.mapValues { (_, idx) -> val gRes = idx.map { i -> y[i] - (0 until p).sumOf { j -> opt.beta[j] * filas[i][j] } }
            // Shrinkage of the group mean residual. For example m=4, λ=0.5 gives a factor of 2/3.
            idx.size * lam / (1 + idx.size * lam) * gRes.average() }
        /**
         * The 0.5 on the χ²₁ p-value accounts for σ_u²=0 lying on the boundary of the parameter
         * space.
         */
        val lrt = (2 * (opt.reml - ols.reml)).coerceAtLeast(0.0)
        val su2 = lam * opt.sigma2
        return Mixto(coef, su2, opt.sigma2, su2 / (su2 + opt.sigma2), efectos,
            lrt, 0.5 * Distribuciones.pJiCuadrado(lrt, 1.0), porGrupo.size, n)
    }

    // Determinante por eliminación gaussiana (para log|X'Σ⁻¹X| en la log-verosimilitud REML).
    private fun determinante(m: Array<DoubleArray>): Double {
        val n = m.size; val a = Array(n) { m[it].copyOf() }; var det = 1.0
        for (c in 0 until n) {
            val piv = (c until n).maxByOrNull { kotlin.math.abs(a[it][c]) } ?: return 0.0
            // A pivot that is effectively zero is treated as singular, giving determinant 0.
            if (kotlin.math.abs(a[piv][c]) < 1e-300) return 0.0
            // A row swap flips the sign of the determinant.
            if (piv != c) { val t = a[c]; a[c] = a[piv]; a[piv] = t; det = -det }
            det *= a[c][c]
            for (r in c + 1 until n) { val f = a[r][c] / a[c][c]; for (k in c until n) a[r][k] -= f * a[c][k] }
        }
        return det
    }
}
