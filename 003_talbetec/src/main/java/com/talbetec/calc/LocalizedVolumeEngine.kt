package com.talbetec.calc

import java.math.BigDecimal
import java.math.RoundingMode
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Volumen LOCALIZADO: alturas medidas en el propio bosque y un ensamble de modelos hipsométricos
 * pesado por su error fuera de muestra. El criterio no es uno solo sino el conjunto:
 *
 *  - ENSAMBLE: pesos por mínimos cuadrados (suma 1, sin negativos) sobre predicciones fuera de
 *    muestra, validados con validación cruzada anidada. Solo sustituye al mejor modelo suelto si
 *    su error de predicción es claramente menor.
 *  - RESPALDO: cada modelo se prueba sobre TODO el rango de diámetros del inventario (no solo
 *    donde hubo medición), y se avisa de dónde la curva extrapola, interpola o los modelos discrepan.
 *
 * Nada aquí se adivina: si un error no se puede calcular de forma fiable, el modelo no entra al
 * ensamble y se avisa.
 */
object LocalizedVolumeEngine {

    const val VERSION = "loc-1.0"

    /** Altura máxima plausible. Por encima de ella no se cree al modelo. */
    const val ALTURA_MAXIMA_PLAUSIBLE = 80.0

    /** Mediciones reales mínimas para que la estimación sea fiable. */
    const val MIN_ALTURAS = 11

    /** Fraccion del rango de diametros que se recomienda cubrir con alturas. */
    const val COBERTURA_RECOMENDADA = 0.60

    /** Número mínimo de diámetros distintos en los que se midieron alturas. */
    const val MIN_DIAMETROS_DISTINTOS = 4

    /** Hasta este número de alturas se valida dejando uno fuera; por encima, en K_FOLDS grupos. */
    const val MAX_ALTURAS_LOOCV = 120
    const val K_FOLDS = 10
    const val DECIMALES_PESO = 6

    /** El ensamble debe mejorar al mejor modelo por más de este margen; de lo contrario se elige sencillez. */
    const val MARGEN_PARA_ENSAMBLAR = 0.02
    const val MIN_ALTURAS_PARA_ENSAMBLAR = 20

    // Mínimos cuadrados no lineales (Levenberg-Marquardt), autocontenido, con iteraciones fijas.
    const val MAX_ITERACIONES_NLS = 60
    const val TOLERANCIA_NLS = 1e-10

    data class ObservacionAltura(val dap: Double, val altura: Double)
    data class PesoModelo(val modelo: Int, val peso: Double)
    data class MetricasModelo(
        val modelo: Int,
        val nombre: String,
        val rmse: Double,
        val mae: Double,
        val sesgo: Double,
        val sesgoPct: Double,
        val r2: Double,
        val rEnMuestra: Double,
        val valido: Boolean,
        val motivoExclusion: String?
    )

    data class Cobertura(
        val nArboles: Int,
        val nAlturas: Int,
        val dapMinInventario: Double,
        val dapMaxInventario: Double,
        val dapMinConAltura: Double,
        val dapMaxConAltura: Double,
        val fraccionCubierta: Double,
        val huecos: List<Pair<Double, Double>>
    )

    data class Analisis(
        val modelos: List<CensoEngine.ModeloAjustado>,
        val mejorIndividual: Int,
        val metricas: List<MetricasModelo>,
        val pesos: List<PesoModelo>,
        val cobertura: Cobertura,
        val metodoValidacion: String,
        val rmseEnsamble: Double,
        val rmseMejorIndividual: Double,
        val rmseEstable: Double,
        val estrategia: String,
        val consensoMedio: Double,
        val avisos: List<String>,
        val habilitada: Boolean,
        val faltantes: List<String>,
        val expresionHens: String?,
        val notaExpresion: String?,
        val version: String = VERSION
    ) {
        private val pesoPorModelo = pesos.associate { it.modelo to it.peso }
        private val porNumero = modelos.associateBy { it.numero }

        /** Altura combinada ponderada para un DAP. NaN si algún modelo con peso cae en indefinido. */
        fun alturaCombinada(dap: Double): Double {
            var suma = 0.0
            for ((modelo, peso) in pesoPorModelo) {
                if (peso <= 0.0) continue
                // A weighted model with no fit is skipped rather than making the result NaN.
                val m = porNumero[modelo] ?: continue
                val h = CensoEngine.alturaHD(modelo, dap, m.a, m.b, m.c)
                if (!h.isFinite()) return Double.NaN
                suma += peso * h
            }
            return suma
        }

        /** Desviación típica entre los modelos usados para un DAP: mide la discrepancia, no el error. */
        fun dispersion(dap: Double): Double {
            // The weights sum to 1, so this is a weighted standard deviation around the combined
            // height. If the combined height is NaN, so is the result.
            val centro = alturaCombinada(dap)
            var suma = 0.0
            for ((modelo, peso) in pesoPorModelo) {
                if (peso <= 0.0) continue
                val m = porNumero[modelo] ?: continue
                val h = CensoEngine.alturaHD(modelo, dap, m.a, m.b, m.c)
                suma += peso * (h - centro) * (h - centro)
            }
            return sqrt(suma.coerceAtLeast(0.0))
        }

        val modelosUsados: List<Int> get() = pesos.filter { it.peso > 0.0 }.map { it.modelo }
    }

    /**
     * Calcula el análisis completo a partir de las mediciones reales y de los DAP de todo el inventario.
     */
    fun analizar(dapsInventario: List<Double>, alturas: List<ObservacionAltura>): Analisis {
        // Heights below 1.3 are discarded. Sorting by diameter lets first and last stand in for
        // the minimum and maximum when the inventory is empty.
        val obs = alturas.filter { it.dap > 0.0 && it.altura >= 1.3 && it.dap.isFinite() && it.altura.isFinite() }
            .sortedBy { it.dap }
        val daps = dapsInventario.filter { it > 0.0 && it.isFinite() }
        val cobertura = cobertura(daps, obs)

        // Below 3 heights nothing is fitted, and only the coverage and the shortfall message are
        // returned.
        if (obs.size < 3) {
            return vacio(cobertura, listOf(mensajeAlturasInsuficientes(obs.size)))
        }

        val modelos = ajustarYRefinar(obs)
        if (modelos.isEmpty()) return vacio(cobertura, listOf("No se pudieron ajustar los modelos."))

        val mejorIndividual = CensoEngine.mejorModelo(modelos).numero
        val dapMin = if (daps.isEmpty()) obs.first().dap else daps.min()
        val dapMax = if (daps.isEmpty()) obs.last().dap else daps.max()

        // Comprobacion en espacio de parametros, sobre todo el rango de diametros del inventario.
        val motivo = HashMap<Int, String>()
        // Checks cover the whole inventory range, not just the measured range, so a model that is
        // well fitted but explodes beyond the data is excluded.
        for (m in modelos) comprobarModelo(m, dapMin, dapMax)?.let { motivo[m.numero] = it }

        // Up to 120 heights, k equals n and every fold holds one observation (leave-one-out).
        // Above that, 10 folds are used. For n = 125 and k = 10, folds 0–4 get 13 observations and
        // folds 5–9 get 12.
        val k = if (obs.size <= MAX_ALTURAS_LOOCV) obs.size else K_FOLDS
        val metodo = if (k == obs.size) "Validación cruzada dejando uno fuera (LOOCV)"
                     else "Validación cruzada en $k grupos"
        val folds = asignarFolds(obs.size, k)
        val oof = prediccionesFueraDeMuestra(obs, folds, k)

        // Si un modelo no produce predicción realmente fuera de muestra, queda fuera del ensamble.
        for (j in 0 until 7) {
            if (j + 1 !in motivo) {
                if ((0 until obs.size).any { oof[it][j].isNaN() } || (0 until obs.size).any { oof[it][j].isInfinite() }) {
                    motivo[j + 1] = "No se pudo validar: no produjo predicción en alguna partición."
                }
            }
        }

        val y = DoubleArray(obs.size) { obs[it].altura }
        // Todas las variantes se miden con las mismas predicciones fuera de muestra antes de nombrar ganador.
        val metricasModelos = modelos.map {
            val j = it.numero - 1
            val pred = DoubleArray(obs.size) { i -> oof[i][j] }
            metricas(it, pred, y, valido = it.numero !in motivo, motivo = motivo[it.numero])
        }

        val validos = metricasModelos.filter { it.valido }.map { it.modelo }
        if (validos.isEmpty()) {
            return vacio(cobertura, listOf("Ningún modelo hipsométrico resultó estable en el rango de este inventario."))
        }

        // Pesos del ensamble calculados solo con predicciones honestas; luego se fijan a suma exacta 1.
        val pesosEnsamble = fijarPesos(pesosSimplex(oof, y, validos))
        val rmseEnsamble = rmseEnsambleAnidado(obs, folds, k)
        val rmseEstable = rmseEstableAnidado(obs, folds, k)

        // El criterio del ensamble es el ERROR de predicción, no la correlación.
        // Conserva el modelo sencillo salvo mejora clara y medida con el mismo protocolo de ambos lados.
        val estableAptas = mejorIndividual in validos
        val hayMuestraParaComparar = obs.size >= MIN_ALTURAS_PARA_ENSAMBLAR
        // With rmseEstable = 2.0, the ensemble must reach an RMSE below 1.96 to win. Below 20
        // heights it can only be used when the best single model failed its checks.
        val ensambleGana = estableAptas &&
            hayMuestraParaComparar &&
            rmseEnsamble.isFinite() && rmseEstable.isFinite() &&
            rmseEnsamble < rmseEstable * (1.0 - MARGEN_PARA_ENSAMBLAR)
        // Combining is forced when the best single model is not valid, even without a measured
        // gain.
        val usaEnsamble = !estableAptas || ensambleGana

        val pesos = if (usaEnsamble) {
            pesosEnsamble
        } else {
            // The single-model case is expressed as weight 1 on that model, so every later step
            // reads the same seven-weight list.
            val crudos = DoubleArray(7)
            crudos[mejorIndividual - 1] = 1.0
            fijarPesos(crudos)
        }

        val estrategia = when {
            !estableAptas -> "M$mejorIndividual no pasó las comprobaciones, así que se combinan los modelos que sí."
            ensambleGana -> "Combinación de modelos: predice mejor que M$mejorIndividual solo."
            !hayMuestraParaComparar ->
                "M$mejorIndividual solo, con sus coeficientes refinados. " +
                    "Con ${obs.size} alturas no hay muestra suficiente para decidir si combinar los siete mejora algo."
            else -> "M$mejorIndividual solo, con sus coeficientes refinados. " +
                "Combinar los siete no mejoró la predicción con estas alturas."
        }

        val comparables = metricasModelos.filter { it.valido && it.rmse.isFinite() }
        // This is the lowest out-of-sample RMSE among valid models in the single pass, which is a
        // different figure from the nested rmseEstable.
        val rmseMejor = comparables.minOfOrNull { it.rmse } ?: Double.NaN
        // The model with the lowest error can differ from the one chosen by
        // CensoEngine.mejorModelo; a warning is added when they differ.
        val mejorValidado = comparables.minByOrNull { it.rmse }?.modelo ?: mejorIndividual

        // The partial analysis already carries the final weights, so the consensus and
        // plausibility checks see the curve that will be published. The copy at the end fills in
        // the rest.
        val analisisParcial = Analisis(
            modelos, mejorIndividual, metricasModelos, pesos, cobertura, metodo,
            rmseEnsamble, rmseMejor, rmseEstable, estrategia, 0.0, emptyList(), false, emptyList(), null, null
        )
        val consensoPar = consenso(analisisParcial, dapMin, dapMax)
        val consensoMedio = consensoPar.first
        val avisosConsenso = consensoPar.second

        val avisoExpresion = expresionEnsamble(modelos, pesos)

        // Habilitación: condiciones que faltan para usar el volumen localizado.
        val faltantes = mutableListOf<String>()
        if (obs.size < MIN_ALTURAS) faltantes.add(mensajeAlturasInsuficientes(obs.size))
        // Diameters are compared to 0.1 cm, so 25.04 and 25.01 both round to 250 and count as one.
        val diametrosDistintos = obs.map { Math.round(it.dap * 10.0) }.distinct().size
        if (diametrosDistintos < MIN_DIAMETROS_DISTINTOS) {
            faltantes.add("Las alturas se midieron en solo $diametrosDistintos diámetro(s) distinto(s); hacen falta al menos 4 repartidos por el rango.")
        }
        if (cobertura.dapMaxInventario - cobertura.dapMinInventario <= 0.0) {
            faltantes.add("Todo el inventario tiene el mismo diámetro; no hay rango que respaldar.")
        }
        if (validos.size < 2) faltantes.add("Solo un modelo hipsométrico resultó estable; no hay ensamble que construir.")
        if (!rmseEnsamble.isFinite()) faltantes.add("La validación cruzada no fue estable con estos datos.")
        // The combined curve is rejected if any of the 61 points is undefined, below 1.3 or above
        // 80.
        val ensambleImplausible = recorrer(dapMin, dapMax).any {
            val h = analisisParcial.alturaCombinada(it)
            !h.isFinite() || h < 1.3 || h > ALTURA_MAXIMA_PLAUSIBLE
        }
        if (ensambleImplausible) faltantes.add("La curva combinada produce alturas fuera de lo plausible en parte del rango.")

        val avisos = mutableListOf<String>()
        if (cobertura.fraccionCubierta < COBERTURA_RECOMENDADA) {
            avisos.add(String.format(
                "Las alturas medidas cubren el %.0f %% del rango de diámetros; por debajo del %.0f %% la curva se apoya en poco.",
                cobertura.fraccionCubierta * 100, COBERTURA_RECOMENDADA * 100))
        }
        for ((d0, d1) in cobertura.huecos) {
            avisos.add(String.format(
                "Sin alturas medidas entre %.0f y %.0f cm de DAP: ahí la curva interpola a ciegas.", d0, d1))
        }
        avisos.addAll(avisosConsenso)
        for (mm in metricasModelos.filter { !it.valido }) {
            avisos.add("M${mm.modelo} quedó fuera del ensamble: ${mm.motivoExclusion}")
        }
        if (mejorValidado != mejorIndividual) {
            avisos.add("El modelo de mayor correlación es M$mejorIndividual, pero el de menor error de predicción es " +
                "M$mejorValidado. El ensamble usa el error, no la correlación.")
        }
        // Only the upper end is warned about as extrapolation.
        if (cobertura.dapMaxInventario > cobertura.dapMaxConAltura) {
            avisos.add(String.format(
                "Por encima de %.1f cm de DAP la curva extrapola: no hay alturas medidas en esa zona.",
                cobertura.dapMaxConAltura))
        }

        return analisisParcial.copy(
            pesos = pesos,
            consensoMedio = consensoMedio,
            avisos = avisos,
            habilitada = faltantes.isEmpty(),
            faltantes = faltantes,
            expresionHens = avisoExpresion.first,
            notaExpresion = avisoExpresion.second
        )
    }

    private fun mensajeAlturasInsuficientes(n: Int) =
        "Hacen falta al menos $MIN_ALTURAS alturas reales medidas; este inventario tiene $n."

    /**
     * mejorIndividual = 0 and empty weights mark that no model is available; habilitada is always
     * false here.
     */
    private fun vacio(cobertura: Cobertura, faltantes: List<String>) = Analisis(
        modelos = emptyList(), mejorIndividual = 0, metricas = emptyList(), pesos = emptyList(),
        cobertura = cobertura, metodoValidacion = "—", rmseEnsamble = Double.NaN,
        rmseMejorIndividual = Double.NaN, rmseEstable = Double.NaN, consensoMedio = Double.NaN, estrategia = "",
        avisos = emptyList(), habilitada = false, faltantes = faltantes,
        expresionHens = null, notaExpresion = null
    )

    // ----------------------------------------------------------------------------------- cobertura

    /** Clasifica el rango de diámetros en zonas cubiertas y no cubiertas por mediciones de altura. */
    internal fun cobertura(daps: List<Double>, obs: List<ObservacionAltura>): Cobertura {
        if (daps.isEmpty() && obs.isEmpty()) {
            return Cobertura(0, 0, 0.0, 0.0, 0.0, 0.0, 0.0, emptyList())
        }
        val dapMin = if (daps.isNotEmpty()) daps.min() else obs.minOf { it.dap }
        val dapMax = if (daps.isNotEmpty()) daps.max() else obs.maxOf { it.dap }
        val hMin = if (obs.isNotEmpty()) obs.minOf { it.dap } else 0.0
        val hMax = if (obs.isNotEmpty()) obs.maxOf { it.dap } else 0.0

        val rango = dapMax - dapMin
        // The covered fraction is the overlap of the measured range with the inventory range. For
        // an inventory of 10–50 cm with heights from 15–35 cm, it is 20/40 = 0.5. With a zero
        // range it is 1 if there is any height, else 0.
        val fraccion = if (rango <= 0) (if (obs.isNotEmpty()) 1.0 else 0.0) else
            ((min(hMax, dapMax) - max(hMin, dapMin)) / rango).coerceIn(0.0, 1.0)

        // Huecos: cursos de 10 cm del rango de diámetros en los que hay árboles pero ninguna
        // altura de respaldo. El hueco no cuenta lo que falta, sino DÓNDE: una altura real del
        // otro extremo del bosque no respalda una zona intermedia. Solo se marcan cursos con
        // árboles de verdad: un curso sin árboles no es un hueco.
        val huecos = mutableListOf<Pair<Double, Double>>()
        if (daps.isNotEmpty() && obs.isNotEmpty() && rango > 0) {
            var desde: Double? = null
            // The 10 cm bins start at the multiple of 10 below the minimum. Taking trees in 12–47
            // cm and heights only in 10–20 and 40–50, the bins 20–30 and 30–40 merge into one gap
            // (20, 40).
            var b0 = kotlin.math.floor(dapMin / 10.0) * 10.0
            while (b0 < dapMax) {
                val hasta = b0 + 10.0
                val hayArboles = daps.any { it >= b0 && it < hasta }
                val hayAlturas = obs.any { it.dap >= b0 && it.dap < hasta }
                if (hayArboles && !hayAlturas) {
                    if (desde == null) desde = b0
                } else {
                    // A bin with no trees also closes an open gap, so empty bins never join two
                    // gaps.
                    desde?.let { huecos.add(Pair(it, b0)) }
                    desde = null
                }
                b0 = hasta
            }
            // A gap still open at the top closes at the multiple of 10 above the maximum.
            desde?.let { huecos.add(Pair(it, kotlin.math.ceil(dapMax / 10.0) * 10.0)) }
        }
        return Cobertura(daps.size, obs.size, dapMin, dapMax, hMin, hMax, fraccion, huecos)
    }
    // ----------------------------------------------------------------------------------- ajuste y refinado

    /**
     * Refinado por mínimos cuadrados no lineales (Levenberg-Marquardt) de los coeficientes del
     * modelo, partiendo del ajuste clásico. Si no mejora la suma de cuadrados, se conserva la semilla.
     */
    internal fun refinarPorNLS(
        semilla: CensoEngine.ModeloAjustado,
        datos: List<ObservacionAltura>
    ): CensoEngine.ModeloAjustado {
        // Only model 7 fits a third coefficient (c). The others still pass p[2] to alturaHD, but
        // it is never perturbed.
        val usaC = semilla.numero == 7
        val nParam = if (usaC) 3 else 2

        // Suma de cuadrados de los residuos; MAX_VALUE si alguna predicción falla o no es finita.
        fun sse(v: DoubleArray): Double {
            var s = 0.0
            for ((d, h) in datos.map { it.dap to it.altura }) {
                val pred = runCatching { CensoEngine.alturaHD(semilla.numero, d, v[0], v[1], v[2]) }.getOrNull()
                    ?: return Double.MAX_VALUE
                if (!pred.isFinite()) return Double.MAX_VALUE
                val e = h - pred
                s += e * e
            }
            return s
        }

        var p = doubleArrayOf(semilla.a, semilla.b, semilla.c)
        if (p.take(nParam).any { !it.isFinite() }) return semilla
        var mejor = sse(p)
        if (mejor == Double.MAX_VALUE) return semilla
        var lambda = 1e-3
        for (iter in 0 until MAX_ITERACIONES_NLS) {
            // Jacobiano numérico.
            val jt = Array(nParam) { DoubleArray(datos.size) }
            val residuos = DoubleArray(datos.size)
            for (i in datos.indices) {
                val d = datos[i].dap
                val base = CensoEngine.alturaHD(semilla.numero, d, p[0], p[1], p[2])
                residuos[i] = datos[i].altura - base
                for (k in 0 until nParam) {
                    // The step is relative to the parameter, with a floor of 1e-9 so that a
                    // parameter equal to zero still gets a nonzero step.
                    val paso = (abs(p[k]) * 1e-6).coerceAtLeast(1e-9)
                    val q = p.copyOf(); q[k] += paso
                    val mas = CensoEngine.alturaHD(semilla.numero, d, q[0], q[1], q[2])
                    // The derivative is a forward difference. A non-finite evaluation gets
                    // derivative 0, so that parameter simply does not move for that observation.
                    jt[k][i] = if (mas.isFinite() && base.isFinite()) (mas - base) / paso else 0.0
                }
            }
            // Ecuaciones normales amortiguadas.
            val a = Array(nParam) { DoubleArray(nParam + 1) }
            for (r in 0 until nParam) {
                for (c in 0 until nParam) {
                    var acc = 0.0
                    for (i in datos.indices) acc += jt[r][i] * jt[c][i]
                    a[r][c] = acc
                }
                var acc = 0.0
                // The residual is observed minus predicted, so solving J'J·δ = J'r gives an
                // increment that is added straight to p.
                for (i in datos.indices) acc += jt[r][i] * residuos[i]
                a[r][nParam] = acc
            }
            // This is Marquardt damping: scaling the diagonal by (1 + λ) moves the step from
            // Gauss-Newton (small λ) toward scaled gradient descent (large λ).
            for (r in 0 until nParam) a[r][r] *= (1.0 + lambda)
            val paso = resolver(a, nParam) ?: continue
            val candidato = p.copyOf()
            for (k in 0 until nParam) candidato[k] = p[k] + paso[k]
            if (candidato.take(nParam).any { !it.isFinite() }) { lambda *= 10.0; continue }
            val nuevo = sse(candidato)
            // An accepted step loosens damping (λ/3, never below 1e-9), and a rejected one
            // tightens it tenfold. Since sse returns MAX_VALUE on failure, a candidate that breaks
            // the model can never be accepted.
            if (nuevo < mejor) {
                val ganancia = (mejor - nuevo) / mejor
                p = candidato; mejor = nuevo
                lambda = (lambda / 3.0).coerceAtLeast(1e-9)
            } else {
                lambda *= 10.0
            }
        }
        // El refinado debe mejorar realmente al ajuste linealizado; si no, se conserva este.
        val sseSemilla = sse(doubleArrayOf(semilla.a, semilla.b, semilla.c))
        // The negated comparison also returns the seed when either sum is NaN.
        if (!(mejor < sseSemilla)) return semilla
        // Coefficients are rounded to 8 decimals, c is zeroed for every model other than 7, and
        // the seed's r is carried over unchanged.
        return CensoEngine.ModeloAjustado(
            semilla.numero, r8(p[0]), r8(p[1]), if (usaC) r8(p[2]) else 0.0,
            semilla.r, semilla.nombre
        )
    }

    private fun r8(x: Double) = Math.round(x * 1E8) / 1E8

    /** Ajusta y refina los siete modelos, blindando cada uno por separado. */
    internal fun ajustarYRefinar(datos: List<ObservacionAltura>): List<CensoEngine.ModeloAjustado> {
        if (datos.size < 2) return emptyList()
        return try {
            // Each model's refinement is caught on its own, so if one model fails it keeps its
            // seed. Only a failure of the base fit empties the whole list.
            CensoEngine.ajustarModelos(datos.map { it.dap }.toDoubleArray(), datos.map { it.altura }.toDoubleArray())
                .map { m -> runCatching { refinarPorNLS(m, datos) }.getOrDefault(m) }
        } catch (e: Throwable) { emptyList() }
    }

    // ----------------------------------------------------------------------------------- validación fuera de muestra

    /** Asignación reproducible, sin azar, de alturas a particiones k-fold. */
    internal fun asignarFolds(n: Int, k: Int): IntArray = IntArray(n) { it % k }

    /**
     * Predicciones de los 7 modelos para cada altura, EXCLUYENDO ésta de su propio entrenamiento.
     * Cada partición vuelve a ajustar y refinar los modelos con su entrenamiento: la altura que se
     * mide jamás forma parte del ajuste que la predice.
     */
    internal fun prediccionesFueraDeMuestra(
        obs: List<ObservacionAltura>, folds: IntArray, k: Int
    ): Array<DoubleArray> {
        val n = obs.size
        val salida = Array(n) { DoubleArray(7) { Double.NaN } }
        for (f in 0 until k) {
            val entrena = (0 until n).filter { folds[it] != f }
            val prueba = (0 until n).filter { folds[it] == f }
            // Fewer than 2 training points cannot be fitted (ajustarYRefinar returns empty), so
            // that fold's predictions stay NaN.
            if (prueba.isEmpty() || entrena.size < 2) continue
            val ajuste = runCatching { ajustarYRefinar(entrena.map { obs[it] }) }.getOrNull() ?: continue
            if (ajuste.isEmpty()) continue
            for (i in prueba) {
                for (m in ajuste) {
                    val h = runCatching {
                        CensoEngine.alturaHD(m.numero, obs[i].dap, m.a, m.b, m.c)
                    }.getOrDefault(Double.NaN)
                    // Negative or non-finite predictions are stored as NaN, and a single NaN later
                    // excludes the model from the ensemble.
                    salida[i][m.numero - 1] = if (h.isFinite() && h >= 0) h else Double.NaN
                }
            }
        }
        return salida
    }

    /**
     * RMSE del ENSAMBLE con pesos por mínimos cuadrados, con validación anidada: en cada partición
     * externa los modelos se ajustan SIN esa partición, y los pesos se calculan con predicciones
     * generadas DENTRO de su entrenamiento. Así el número que se publica no lo escoge el propio ensamble.
     */
    internal fun rmseEnsambleAnidado(obs: List<ObservacionAltura>, folds: IntArray, k: Int): Double {
        val n = obs.size
        var suma = 0.0
        var cuenta = 0
        for (f in 0 until k) {
            val entrenaIdx = (0 until n).filter { folds[it] != f }
            val pruebaIdx = (0 until n).filter { folds[it] == f }
            // Outer folds with fewer than 4 training heights are skipped in both nested estimates,
            // so both count the same folds.
            if (pruebaIdx.isEmpty() || entrenaIdx.size < 4) continue
            val entrena = entrenaIdx.map { obs[it] }

            // Panel interno: predicciones FUERA de la propia sub-partición de entrenamiento.
            val kInterno = if (entrena.size <= 40) entrena.size else 5
            val foldsInternos = asignarFolds(entrena.size, kInterno)
            val oofInterno = prediccionesFueraDeMuestra(entrena, foldsInternos, kInterno)
            val yInterno = DoubleArray(entrena.size) { entrena[it].altura }
            val validos = (1..7).filter { modelo ->
                entrena.indices.all { oofInterno[it][modelo - 1].isFinite() }
            }
            if (validos.isEmpty()) continue
            val pesos = fijarPesos(pesosSimplex(oofInterno, yInterno, validos))

            val ajuste = runCatching { ajustarYRefinar(entrena) }.getOrNull() ?: continue
            if (ajuste.isEmpty()) continue
            val porNumero = ajuste.associateBy { it.numero }
            for (i in pruebaIdx) {
                var h = 0.0
                var ok = true
                for (p in pesos) {
                    if (p.peso <= 0.0) continue
                    val m = porNumero[p.modelo]
                    if (m == null) { ok = false; break }
                    val hj = CensoEngine.alturaHD(p.modelo, obs[i].dap, m.a, m.b, m.c)
                    if (!hj.isFinite()) { ok = false; break }
                    h += p.peso * hj
                }
                // A test height whose weighted prediction fails is left out of the RMSE and not
                // counted as an error.
                if (ok) { val e = obs[i].altura - h; suma += e * e; cuenta++ }
            }
        }
        return if (cuenta > 0) sqrt(suma / cuenta) else Double.NaN
    }

    /**
     * RMSE del mejor modelo suelto con el mismo protocolo anidado: en cada partición externa se
     * ajusta, refina y elige el mejor modelo sin ver las alturas que se evalúan.
     */
    internal fun rmseEstableAnidado(obs: List<ObservacionAltura>, folds: IntArray, k: Int): Double {
        val n = obs.size
        var suma = 0.0
        var cuenta = 0
        for (f in 0 until k) {
            val entrenaIdx = (0 until n).filter { folds[it] != f }
            val pruebaIdx = (0 until n).filter { folds[it] == f }
            if (pruebaIdx.isEmpty() || entrenaIdx.size < 4) continue
            val ajuste = runCatching { ajustarYRefinar(entrenaIdx.map { obs[it] }) }.getOrNull() ?: continue
            if (ajuste.isEmpty()) continue
            val ajustado = runCatching { CensoEngine.mejorModelo(ajuste) }.getOrNull() ?: continue
            for (i in pruebaIdx) {
                val h = runCatching {
                    CensoEngine.alturaHD(ajustado.numero, obs[i].dap, ajustado.a, ajustado.b, ajustado.c)
                }.getOrNull() ?: continue
                if (h.isFinite()) { val e = obs[i].altura - h; suma += e * e; cuenta++ }
            }
        }
        return if (cuenta > 0) sqrt(suma / cuenta) else Double.NaN
    }

    // ----------------------------------------------------------------------------------- estadísticos

    internal fun metricas(
        m: CensoEngine.ModeloAjustado, pred: DoubleArray, y: DoubleArray,
        valido: Boolean, motivo: String?
    ): MetricasModelo {
        val n = y.size
        val utiles = (0 until n).filter { pred[it].isFinite() }
        if (utiles.isEmpty()) {
            return MetricasModelo(m.numero, CensoEngine.NOMBRES_HD[m.numero] ?: "M${m.numero}",
                Double.NaN, Double.NaN, Double.NaN, Double.NaN, Double.NaN, m.r,
                false, motivo ?: "Sin predicciones válidas.")
        }
        var sse = 0.0; var sae = 0.0; var sesgo = 0.0
        // The error is predicted minus observed, so a positive bias means the curve overestimates.
        for (i in utiles) { val e = pred[i] - y[i]; sse += e * e; sae += abs(e); sesgo += e }
        val cuenta = utiles.size
        val rmse = sqrt(sse / cuenta)
        val mae = sae / cuenta
        val sesgoMedio = sesgo / cuenta
        val mediaObs = utiles.sumOf { y[it] } / cuenta
        val sst = utiles.sumOf { (y[it] - mediaObs) * (y[it] - mediaObs) }
        // R² comes from out-of-sample predictions and can be negative; rEnMuestra keeps the
        // in-sample r of the fit.
        val r2 = if (sst > 0) 1.0 - sse / sst else Double.NaN
        return MetricasModelo(
            m.numero, CensoEngine.NOMBRES_HD[m.numero] ?: "M${m.numero}",
            rmse, mae, sesgoMedio,
            if (mediaObs != 0.0) sesgoMedio / mediaObs * 100.0 else Double.NaN,
            r2, m.r, valido, motivo
        )
    }

    // ----------------------------------------------------------------------------------- comprobaciones físicas

    /**
     * La ecuación se evalúa sobre todo el rango de diámetros del inventario, no solo sobre el rango
     * de las mediciones. Una ecuación que produce valores indefinidos o alturas no plausibles en
     * parte de ese rango no respalda el inventario, aunque ajuste bien donde hubo medición.
     * Devuelve el motivo de exclusión, o null si el modelo es válido.
     */
    internal fun comprobarModelo(m: CensoEngine.ModeloAjustado, dapMin: Double, dapMax: Double): String? {
        if (!m.a.isFinite() || !m.b.isFinite() || !m.c.isFinite()) {
            return "sus coeficientes no son números válidos."
        }
        var imposible = 0
        var total = 0
        // The model is excluded outright at the first undefined point or exception. Otherwise
        // every implausible point counts: for example, 6 of 61 points is reported as "10 %".
        for (d in recorrer(dapMin, dapMax)) {
            val h = runCatching { CensoEngine.alturaHD(m.numero, d, m.a, m.b, m.c) }.getOrNull()
            total++
            when {
                h == null || !h.isFinite() ->
                    return "produce valores indefinidos dentro del rango de diámetros."
                h < 1.3 || h > ALTURA_MAXIMA_PLAUSIBLE -> imposible++
            }
        }
        return if (imposible > 0)
            "produce alturas fuera de lo plausible en ${porcentaje(imposible, total)} del rango."
        else null
    }

    private fun porcentaje(parte: Int, total: Int) =
        if (total <= 0) "0 %" else String.format("%.0f %%", parte * 100.0 / total)

    /** Puntos del rango de diámetros por los que se recorre una curva. */
    internal fun recorrer(dapMin: Double, dapMax: Double, pasos: Int = 60): List<Double> {
        // A degenerate or non-finite range gives the single point dapMin. Otherwise there are
        // pasos + 1 evenly spaced points, both ends included.
        if (!dapMin.isFinite() || !dapMax.isFinite() || dapMax <= dapMin) return listOf(dapMin)
        val paso = (dapMax - dapMin) / pasos
        return (0..pasos).map { dapMin + it * paso }
    }

    // ----------------------------------------------------------------------------------- consenso por curso

    /**
     * Mide la discrepancia ENTRE MODELOS, no su error. Donde todos coinciden la altura es estable;
     * donde divergen, depende de qué modelo aceptemos. Devuelve la discrepancia media y en qué
     * zonas del rango de diámetros hay conflicto.
     */
    internal fun consenso(a: Analisis, dapMin: Double, dapMax: Double): Pair<Double, List<String>> {
        val puntos = recorrer(dapMin, dapMax)
        if (puntos.isEmpty()) return Double.NaN to emptyList()
        val dispersiones = puntos.map { a.dispersion(it) }
        // average() of an empty list is NaN, which turns off the zone warnings below.
        val medio = dispersiones.filter { it.isFinite() }.average()
        val avisos = mutableListOf<String>()
        // Zonas donde la discrepancia dobla el promedio: ahí la altura estimada es frágil.
        val umbral = medio * 2.0
        // Zones are flagged only when the mean discrepancy exceeds 0.25, so small absolute
        // differences are not reported even if they double the average.
        if (medio.isFinite() && umbral > 0.5) {
            var desde: Double? = null
            var ultimo = puntos.first()
            for (i in puntos.indices) {
                val dv = dispersiones[i]
                val alto = dv.isFinite() && dispersiones[i] > umbral
                if (alto && desde == null) desde = puntos[i]
                if (!alto && desde != null) {
                    // The zone ends at the last high point, not at the first point that falls back
                    // below the threshold.
                    avisos.add(discrepancia(desde, ultimo)); desde = null
                }
                ultimo = puntos[i]
            }
            desde?.let { avisos.add(discrepancia(it, puntos.last())) }
        }
        return medio to avisos
    }

    private fun discrepancia(desde: Double, hasta: Double) = String.format(
        "Los modelos discrepan entre %.0f y %.0f cm de DAP: la altura estimada ahí es menos firme.",
        desde, hasta)

    // ----------------------------------------------------------------------------------- mínimos cuadrados con restricciones

    internal fun pesosSimplex(P: Array<DoubleArray>, y: DoubleArray, columnas: List<Int>): DoubleArray {
        val salida = DoubleArray(7)
        val cols = columnas.filter { it in 1..7 }.distinct().sorted()
        if (cols.isEmpty()) return salida
        // A single candidate takes all the weight, with no fitting.
        if (cols.size == 1) {
            salida[cols[0] - 1] = 1.0
            return salida
        }

        // Se prueba cada subconjunto de modelos y se queda la solución sin pesos negativos de menor residuo.
        var mejorObjetivo = Double.MAX_VALUE
        var mejor: Pair<List<Int>, DoubleArray>? = null
        // With at most 7 columns there are at most 127 non-empty subsets, so exhaustive search is
        // cheap. Each subset is solved with only the sum-to-1 constraint. Any solution with a
        // weight below −1e-9 is discarded, which enforces non-negativity without a dedicated
        // solver.
        val total = 1 shl cols.size
        for (mascara in 1 until total) {
            val soporte = cols.filterIndexed { idx, _ -> (mascara shr idx) and 1 == 1 }
            val ds = minimosCuadradosConSuma(P, y, soporte) ?: continue
            val w = ds
            if (w.any { it < -1e-9 }) continue
            val obj = residuo(P, y, soporte, w)
            // Only an improvement of more than 1e-12 replaces the incumbent, so on ties the
            // earlier (lower mask) subset is kept.
            if (obj.isFinite() && obj < mejorObjetivo - 1e-12) {
                mejorObjetivo = obj
                mejor = soporte to w
            }
        }
        mejor?.let { (soporte, w) ->
            soporte.forEachIndexed { idx, numero -> salida[numero - 1] = w[idx].coerceAtLeast(0.0) }
        }
        // Equal weights over the candidate columns are the fallback when no subset yields an
        // admissible solution.
        if (salida.sum() <= 0.0) for (c in cols) salida[c - 1] = 1.0 / cols.size
        return salida
    }

    private fun minimosCuadradosConSuma(P: Array<DoubleArray>, y: DoubleArray, soporte: List<Int>): DoubleArray? {
        val s = soporte.size; val n = y.size
        // G = P'P, b = P'y sobre el soporte.
        val g = Array(s) { DoubleArray(s) }
        val b = DoubleArray(s)
        for (i in 0 until s) {
            val ci = soporte[i] - 1
            for (j in 0 until s) {
                val cj = soporte[j] - 1
                var acc = 0.0
                for (r in 0 until n) acc += P[r][ci] * P[r][cj]
                g[i][j] = acc
            }
            // The tiny ridge on the diagonal keeps G invertible when two models give almost
            // identical out-of-sample predictions.
            g[i][i] += 1e-9
            var acc = 0.0
            for (r in 0 until n) acc += P[r][ci] * y[r]
            b[i] = acc
        }
        // Sistema KKT: [2G 1; 1' 0][w;lambda] = [2b;1].
        val m = Array(s + 1) { DoubleArray(s + 2) }
        for (i in 0 until s) {
            for (j in 0 until s) m[i][j] = 2.0 * g[i][j]
            m[i][s] = 1.0
            m[i][s + 1] = 2.0 * b[i]
        }
        for (j in 0 until s) m[s][j] = 1.0
        m[s][s] = 0.0; m[s][s + 1] = 1.0
        val sol = resolver(m, s + 1) ?: return null
        return sol.copyOf(s)
    }

    private fun residuo(P: Array<DoubleArray>, y: DoubleArray, soporte: List<Int>, w: DoubleArray): Double {
        var suma = 0.0
        for (r in y.indices) {
            var h = 0.0
            soporte.forEachIndexed { idx, numero -> h += w[idx] * P[r][numero - 1] }
            val e = y[r] - h
            suma += e * e
        }
        return suma
    }

    /** Gauss-Jordan con pivoteo parcial sobre la matriz ampliada; null si es singular o no finita. */
    private fun resolver(m: Array<DoubleArray>, n: Int): DoubleArray? {
        for (i in 0 until n) {
            var piv = i
            for (r in i until n) if (abs(m[r][i]) > abs(m[piv][i])) piv = r
            if (abs(m[piv][i]) < 1e-12) return null
            val tmp = m[i]; m[i] = m[piv]; m[piv] = tmp
            val d = m[i][i]
            for (j in i..n) m[i][j] /= d
            for (r in 0 until n) {
                if (r == i) continue
                val f = m[r][i]
                if (f == 0.0) continue
                for (j in i..n) m[r][j] -= f * m[i][j]
            }
        }
        val sol = DoubleArray(n) { m[it][n] }
        return sol.takeIf { it.all { v -> v.isFinite() } }
    }

    /** Redondeo a DECIMALES_PESO decimales y suma exacta 1 ajustando solo el mayor peso. */
    internal fun fijarPesos(crudos: DoubleArray): List<PesoModelo> {
        val factor = 10.0.pow(DECIMALES_PESO)
        val redondeados = DoubleArray(crudos.size) { Math.round(crudos[it] * factor) / factor }
        val suma = redondeados.sum()
        // If every weight rounds to zero, nothing is adjusted and all seven weights stay at 0.
        if (suma > 0.0) {
            val mayor = redondeados.indices.maxByOrNull { redondeados[it] } ?: 0
            // Rounding each weight on its own can leave the sum slightly off 1, so the whole
            // remainder goes onto the largest weight. For example, three raw weights of 0.3333334,
            // 0.3333333 and 0.3333333 round to 0.333333 each, which sums to 0.999999, so the first
            // gets 0.333334. On a tie, maxByOrNull takes the first index.
            redondeados[mayor] = Math.round((redondeados[mayor] + (1.0 - suma)) * factor) / factor
        }
        return (0 until 7).map { PesoModelo(modelo = it + 1, peso = redondeados.getOrElse(it) { 0.0 }) }
    }

    // ----------------------------------------------------------------------------------- expresión

    /** Expresión del ENSAMBLE en forma expandida: suma de peso·modelo. */
    internal fun expresionEnsamble(
        modelos: List<CensoEngine.ModeloAjustado>, pesos: List<PesoModelo>
    ): Pair<String?, String?> {
        val porNumero = modelos.associateBy { it.numero }
        val partes = mutableListOf<String>()
        for (p in pesos) {
            if (p.peso <= 0.0) continue
            val m = porNumero[p.modelo] ?: return null to "Falta el ajuste del modelo M${p.modelo}."
            val expr = expresionModelo(m)
                ?: return null to "M${p.modelo} se acota en su vértice para no decrecer, y esa condición no se puede escribir como fórmula. Se muestra la forma compuesta."
            partes.add("${num(p.peso)}*$expr")
        }
        if (partes.isEmpty()) return null to "No hay modelos con peso asignado."
        // The pair holds either the expression or a note explaining why there is none, never both.
        return partes.joinToString(" + ") to null
    }

    /** Expresión de UN modelo mediante sus coeficientes; null si el número de modelo no se conoce. */
    internal fun expresionModelo(m: CensoEngine.ModeloAjustado): String? = when (m.numero) {
        1 -> "(${num(m.a)}+${num(m.b)}*D)"
        2 -> "(1.3+${num(m.a)}*${variable(m)}+${num(m.b)}*${variable(m)}^2)"
        3 -> "(${num(m.a)}+${num(m.b)}*LN(D))"
        4 -> "(1.3+(D/(${num(m.a)}+${num(m.b)}*D))^2)"
        5 -> "(${num(m.a)}+${num(m.b)}*EXP(-0.06*D))"
        6 -> "(1.3+EXP(${num(m.a)}+${num(m.b)}/(1+D)))"
        7 -> "(${num(m.c)}+${num(m.a)}*${variable(m)}+${num(m.b)}*${variable(m)}^2)"
        else -> null
    }

    /** Con b negativo, D se acota en el vértice de la parábola para que la curva no decrezca. */
    private fun variable(m: CensoEngine.ModeloAjustado): String {
        if (m.b >= 0) return "D"
        val vertice = num(-m.a / (2.0 * m.b))
        // (D + v − |D − v|)/2 equals min(D, v). With v = 40: D = 50 gives (50 + 40 − 10)/2 = 40,
        // and D = 30 gives 30. The curve stays flat past the vertex.
        return "((D+$vertice-SQRT((D-$vertice)^2))/2)"
    }

    internal fun num(x: Double): String {
        // BigDecimal(x) starts from the exact binary value, so scale 10 with HALF_UP hides the
        // binary tail. toPlainString avoids exponent notation, and the parentheses let negative
        // values compose. NaN or infinite x throws NumberFormatException.
        val texto = BigDecimal(x)
            .setScale(10, RoundingMode.HALF_UP)
            .stripTrailingZeros()
            .toPlainString()
        return "($texto)"
    }

    // ----------------------------------------------------------------------------------- integración al motor

    /** Sustituye la variable H de la fórmula de volumen por la expresión del ensamble. */
    fun expresionVolumenLocalizado(formulaBase: String, expresionHens: String) =
        formulaBase.replace(Regex("""\bH\b""", RegexOption.IGNORE_CASE)) { expresionHens }
}
