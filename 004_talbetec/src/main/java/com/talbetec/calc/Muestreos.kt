package com.talbetec.calc

import kotlin.math.PI
import kotlin.math.sqrt

/**
 * Modalidades de muestreo, en contraste con el censo. Cada una devuelve la media
 * con su error estándar y el intervalo con la t de Student:
 *  - Bitterlich (conteo angular): cada árbol se expande por hectárea con su propio
 *    factor k = FAB/(π/4·DAP²); el punto es la unidad de muestra.
 *  - Conglomerados: media de razón sobre los totales por conglomerado, con la
 *    correlación intraclase y el efecto del diseño.
 *  - Dos fases estratificado: media ponderada por el tamaño de cada estrato de la
 *    primera fase, con la varianza muestral del campo más la del tamaño de estrato.
 *  - Dos fases por regresión, y razón o regresión con media auxiliar conocida.
 *  - Sistemático: varianza por diferencias sucesivas.
 *  - Aleatorio simple.
 */
object Muestreos {

    data class Estimacion(
        val media: Double,
        val errorEstandar: Double,
        val gradosLibertad: Int,
        val confianza: Double,
        val t: Double,
        val n: Int,
    ) {
        val semiamplitud get() = t * errorEstandar
        val inferior get() = media - semiamplitud
        val superior get() = media + semiamplitud
        /** % respecto de la media. */
        val errorRelativoPct get() =
            if (media != 0.0) semiamplitud / kotlin.math.abs(media) * 100.0 else Double.NaN
    }

    private fun estimacion(media: Double, varianza: Double, gl: Int, confianza: Double, n: Int): Estimacion {
        // Degrees of freedom are kept at least 1 so that TStudent always receives a valid value.
        val glOK = gl.coerceAtLeast(1)
        return Estimacion(
            media, sqrt(varianza.coerceAtLeast(0.0)), glOK,
            confianza, TStudent.valor(glOK, confianza), n,
        )
    }

    /**
     * Callers ensure at least two values; with one the result is 0/0 = NaN.
     */
    private fun varianzaMuestral(x: List<Double>): Double {
        val m = x.average()
        return x.sumOf { (it - m) * (it - m) } / (x.size - 1)
    }

    // ─── Bitterlich ────────────────────────────────────────────────────────

    /** Un árbol contado desde un punto. */
    data class ArbolContado(
        val punto: String,
        val dapCm: Double,
        val volumenM3: Double? = null,
        val distanciaM: Double? = null,
    )

    data class PuntoBitterlich(
        val punto: String,
        val arboles: Int,
        val arbolesHa: Double,
        val areaBasalHa: Double,
        val volumenHa: Double?,
    )

    data class Bitterlich(
        val fab: Double,
        val puntos: List<PuntoBitterlich>,
        val arbolesHa: Estimacion,
        val areaBasalHa: Estimacion,
        val volumenHa: Estimacion?,
        /** Árboles medidos más lejos que su radio límite. */
        val fueraDelRadio: Int,
    )

    /**
     * Radio límite (m) = DAP(cm)/(2·√FAB): hasta esa distancia el árbol cuenta.
     */
    fun radioLimite(dapCm: Double, fab: Double): Double = dapCm / (2.0 * sqrt(fab))

    fun bitterlich(
        arboles: List<ArbolContado>,
        fab: Double,
        confianza: Double = .95,
        /** Puntos en cero — sin ellos la media es de lo contado, no del bosque. */
        puntosSinArboles: List<String> = emptyList(),
    ): Bitterlich? {
        if (fab <= 0.0) return null
        /**
         * Trees with DAP ≤ 0 are dropped to avoid dividing by zero in the factor. A point left
         * without trees then disappears unless it is listed in puntosSinArboles.
         */
        val porPunto = arboles.filter { it.dapCm > 0 }.groupBy { it.punto }
        /**
         * distinct() keeps a point named both with trees and as empty from being counted twice.
         * Empty points enter with 0 trees and 0 area.
         */
        val puntos = (porPunto.keys + puntosSinArboles).distinct().map { p ->
            val grupo = porPunto[p].orEmpty()
            // Área basal del árbol en m² con el DAP en cm.
            val factores = grupo.map { fab / (PI / 4.0 / 10_000.0 * it.dapCm * it.dapCm) }
            // Volume per hectare is given only when every tree at the point has a volume. An empty
            // point passes all() and gets 0.0.
            val volumenHa = if (grupo.all { it.volumenM3 != null })
                factores.mapIndexed { i, fk -> fk * grupo[i].volumenM3!! }.sum() else null
            PuntoBitterlich(
                punto = p, arboles = grupo.size,
                arbolesHa = factores.sum(),
                areaBasalHa = fab * grupo.size,
                volumenHa = volumenHa,
            )
        }
        /**
         * The sample variance over points needs at least two points.
         */
        if (puntos.size < 2) return null
        val vols = puntos.map { it.volumenHa }
        return Bitterlich(
            fab = fab,
            puntos = puntos,
            // Los puntos ya VIENEN expandidos a 1/ha: son la muestra unidad del IC.
            arbolesHa = estimacionBitterlich(confianza, puntos.map { it.arbolesHa }),
            areaBasalHa = estimacionBitterlich(confianza, puntos.map { it.areaBasalHa }),
            volumenHa = if (vols.all { it != null })
                estimacionBitterlich(confianza, vols.map { it!! }) else null,
            fueraDelRadio = arboles.count { it.distanciaM != null && it.distanciaM > radioLimite(it.dapCm, fab) },
        )
    }

    /**
     * The variance of the mean is s²/n over the points, with no finite population correction.
     */
    private fun estimacionBitterlich(confianza: Double, valores: List<Double>): Estimacion =
        estimacion(valores.average(), varianzaMuestral(valores) / valores.size, valores.size - 1, confianza, valores.size)

    // ─── Conglomerados ─────────────────────────────────────────────────────

    /**
     * Una subparcela con su valor reducido POR HECTÁREA. Se cargan TODAS, con ceros:
     * la fracción de éxito es parte de la respuesta, no un filtro.
     */
    data class Subparcela(val conglomerado: String, val valor: Double)

    data class Conglomerados(
        val estimacion: Estimacion,
        val conglomerados: Int,
        val subparcelasMedias: Double,
        val correlacionIntraclase: Double?,
        /** Cuánto más (o menos) varianza que muestrear las mismas subparcelas al azar. */
        val efectoDelDiseno: Double?,
    )

    /**
     * Conglomerados de una etapa: la media es la razón Σ totales / Σ subparcelas y su
     * varianza sale de los desvíos de cada total respecto de esa razón, con gl = n − 1.
     * La correlación intraclase se obtiene de los cuadrados medios entre y dentro de
     * conglomerados. null con menos de 2 conglomerados.
     */
    fun conglomerados(
        subparcelas: List<Subparcela>,
        confianza: Double = .95,
    ): Conglomerados? {
        val grupos = subparcelas.groupBy { it.conglomerado }
        val n = grupos.size
        if (n < 2) return null
        // Each pair is (cluster total, number of subplots in it).
        val totales = grupos.values.map { g -> g.sumOf { it.valor } to g.size }
        val media = totales.sumOf { it.first } / totales.sumOf { it.second }
        val mMedia = totales.map { it.second }.average()
        // This is the ratio variance over cluster totals. Totals 10 and 20, each from 2 subplots,
        // give r = 7.5, deviations −5 and 5, and V = 50/(2·1·2²) = 6.25.
        val v = totales.sumOf { (y, m) -> (y - media * m).let { it * it } } / (n * (n - 1) * mMedia * mMedia)
        val todos = subparcelas.map { it.valor }
        val gran = todos.average()
        val scEntre = grupos.values.sumOf { g ->
            g.size.toDouble() * (g.map { it.valor }.average() - gran).let { it * it }
        }
        val scDentro = grupos.values.sumOf { g ->
            val mg = g.map { it.valor }.average()
            g.sumOf { (it.valor - mg) * (it.valor - mg) }
        }
        val glDentro = todos.size - n
        val cmEntre = scEntre / (n - 1)
        val cmDentro = if (glDentro > 0) scDentro / glDentro else Double.NaN
        // Intraclass correlation needs within-cluster degrees of freedom and more than one subplot
        // per cluster on average; otherwise it is null.
        val rho = if (glDentro > 0 && mMedia > 1.0)
            (cmEntre - cmDentro) / (cmEntre + (mMedia - 1) * cmDentro) else null
        val vSueltas = if (todos.size > 1) varianzaMuestral(todos) / todos.size else null
        return Conglomerados(
            estimacion = estimacion(media, v, n - 1, confianza, n),
            conglomerados = n,
            subparcelasMedias = mMedia,
            correlacionIntraclase = rho?.takeIf { it.isFinite() },
            efectoDelDiseno = vSueltas?.takeIf { it > 0.0 }?.let { v / it },
        )
    }

    /**
     * Dos fases estratificado: la primera fase da el tamaño de cada estrato y el campo
     * las parcelas de cada uno.
     *
     *   media = Σ w_h · media_h            (w_h = N_h/N)
     *   V     = Σ w_h² · s_h² / n_h  +  Σ w_h · (media_h − media)² / N
     *   gl = n − nº estratos; t(gl, conf).
     *
     * Cada estrato usa solo sus muestras. Entrada: `primeraFase` = estrato → tamaño
     * N_h de la 1ª fase; `campo` = las parcelas de la 2ª fase, cada una con su estrato
     * y su valor. null si N no es positivo o si algún estrato tiene menos de 2
     * parcelas de campo.
     */
    fun dosFasesEstratificado(
        primeraFase: Map<String, Int>,
        campo: List<Fase2>,
        confianza: Double = .95,
    ): Estimacion? {
        val N = primeraFase.values.sum()
        if (N <= 0) return null
        val porEstrato = campo.groupBy { it.estrato }
        // Every first-phase stratum needs at least 2 field plots so that its sample variance is
        // defined.
        if (primeraFase.keys.any { (porEstrato[it]?.size ?: 0) < 2 }) return null // algún estrato con menos de 2 parcelas
        // Weights N_h/N sum to 1. Sizes 30 and 70 give 0.3 and 0.7.
        val yMedia = primeraFase.mapValues { (_, np) -> np.toDouble() / N } // w_h
        val medias = porEstrato.mapValues { (_, fs) -> fs.map { it.valor }.average() }
        // getValue cannot fail here, because the check above guarantees field plots for every
        // first-phase stratum.
        val media = yMedia.entries.sumOf { (h, w) -> w * medias.getValue(h) }
        val varianza = yMedia.entries.sumOf { (h, wh) ->
            val v = campo.filter { it.estrato == h }.map { it.valor }
            wh * wh * varianzaMuestral(v) / v.size
        } + yMedia.entries.sumOf { (h, wh) -> wh * (medias.getValue(h) - media).let { d -> d * d } } / N
        // gl = n − nº de estratos.
        val gl = campo.size - primeraFase.size
        return estimacion(media, varianza, gl, confianza, campo.size)
    }

    /** Una parcela de la segunda fase: su estrato y su valor por hectárea. */
    data class Fase2(val estrato: String, val valor: Double)

    /**
     * Regresión de dos fases: la primera fase da la auxiliar en n′ unidades y el campo
     * n pares (x, y).
     *   media = ȳ + b·(x̄′ − x̄),  V = s_yx²·(1/n − 1/n′) + s_y²/n′,  gl = n − 2.
     * null si n < 3, si n′ ≤ n o si x no varía.
     */
    fun dosFasesRegresion(
        auxiliarPrimeraFase: List<Double>, // auxiliar de la 1ª fase (n′ > n)
        pares: List<Pair<Double, Double>>, // (x, y) de la 2ª fase (n); n≥3
        confianza: Double = .95,
    ): Estimacion? {
        val n = pares.size
        val np = auxiliarPrimeraFase.size
        /**
         * n′ must exceed n so that 1/n − 1/n′ stays positive.
         */
        if (n < 3 || np <= n) return null
        /**
         * Returns null when x does not vary.
         */
        val (b, sYX2, sy2) = regresion(pares) ?: return null
        val ybar = pares.map { it.second }.average()
        val xbarp = auxiliarPrimeraFase.average()
        val mediaDeFase2 = ybar + b * (xbarp - pares.map { it.first }.average())
        val varianza = sYX2 * (1.0 / n - 1.0 / np) + sy2 / np
        return estimacion(mediaDeFase2, varianza, n - 2, confianza, n)
    }

    /**
     * Estimador de razón con la media auxiliar conocida:
     *   media = (ȳ/x̄)·X̄,  s_d² = Σ(y − r·x)²/(n−1),  V = (1−f)/n · s_d²,  gl = n − 1.
     * null si n < 2 o x̄ = 0.
     */
    fun razon(
        pares: List<Pair<Double, Double>>, // (x auxiliar, y)
        mediaAuxiliar: Double, // media conocida de la auxiliar
        fraccion: Double = 0.0,
        confianza: Double = .95,
    ): Estimacion? {
        val n = pares.size
        if (n < 2) return null
        val mediaDeX = pares.map { it.first }.average()
        // The ratio is undefined when the mean of x is zero.
        if (mediaDeX == 0.0) return null
        val cociente = pares.map { it.second }.average() / mediaDeX
        val sd2 = pares.sumOf { (x, y) -> (y - cociente * x).let { r -> r * r } } / (n - 1)
        val mediaDeFase2 = cociente * mediaAuxiliar
        // fraccion is the sampling fraction; 0 applies no correction.
        val varianza = (1 - fraccion) / n * sd2
        return estimacion(mediaDeFase2, varianza, n - 1, confianza, n)
    }

    /**
     * Estimador de regresión con la media auxiliar conocida:
     *   media = ȳ + b·(X̄ − x̄),  V = (1−f)/n · s_yx²,  gl = n − 2.
     * null si n < 3 o si x no varía.
     */
    fun regresionConMediaConocida(
        pares: List<Pair<Double, Double>>, // (x auxiliar, y); n≥3
        mediaAuxiliar: Double, // media conocida de la auxiliar
        fraccion: Double = 0.0,
        confianza: Double = .95,
    ): Estimacion? {
        val n = pares.size
        if (n < 3) return null
        val (b, sYX2, _) = regresion(pares) ?: return null
        val mediaDeFase2 = pares.map { it.second }.average() +
            b * (mediaAuxiliar - pares.map { it.first }.average())
        val varianza = (1 - fraccion) / n * sYX2
        return estimacion(mediaDeFase2, varianza, n - 2, confianza, n)
    }

    /**
     * Ajuste lineal sobre los pares: devuelve (b, s_yx², s_y²) — la pendiente, la
     * varianza residual (gl n−2) y la varianza de y (gl n−1). null si x no varía.
     */
    private fun regresion(pares: List<Pair<Double, Double>>): Triple<Double, Double, Double>? {
        val n = pares.size
        val xbar = pares.map { it.first }.average()
        val ybar = pares.map { it.second }.average()
        val sxx = pares.sumOf { (x, _) -> (x - xbar) * (x - xbar) }
        if (sxx <= 0.0) return null
        val sxy = pares.sumOf { (x, y) -> (x - xbar) * (y - ybar) }
        val b = sxy / sxx
        // The residual variance divides by n − 2, so callers require at least 3 pairs.
        val errorRegresion = pares.sumOf { (x, y) -> (y - ybar - b * (x - xbar)).let { dr -> dr * dr } } / (n - 2)
        val sy2 = pares.sumOf { (_, y) -> (y - ybar) * (y - ybar) } / (n - 1)
        return Triple(b, errorRegresion, sy2)
    }

    // ─── Sistemático ───────────────────────────────────────────────────────

    /**
     * Muestreo sistemático con las parcelas en orden de recorrido. La media es la
     * muestral y la varianza se estima con las diferencias sucesivas:
     *   s_d² = Σ(yᵢ₊₁−yᵢ)²/(2(n−1)),  V = (1−f)/n · s_d²,  gl = n − 1.
     * null si n < 3.
     */
    fun sistematico(
        valoresEnOrden: List<Double>,
        fraccion: Double = 0.0,
        confianza: Double = .95,
    ): Estimacion? {
        val n = valoresEnOrden.size
        if (n < 3) return null
        // Order matters: reordering the values changes this variance. Values 1, 3, 2 give
        // differences 2 and −1, so s_d² = 5/(2·2) = 1.25.
        val sd2 = valoresEnOrden.zipWithNext().sumOf { (a, b) -> (b - a) * (b - a) } / (2.0 * (n - 1))
        val mediaDeFase2 = valoresEnOrden.average()
        val varianza = (1 - fraccion) / n * sd2
        return estimacion(mediaDeFase2, varianza, n - 1, confianza, n)
    }

    /** Aleatorio simple: s² con gl n−1; con fracción se aplica el FPC. null si n<2. */
    fun aleatorioSimple(
        valores: List<Double>,
        fraccion: Double = 0.0,
        confianza: Double = .95,
    ): Estimacion? {
        val n = valores.size
        if (n < 2) return null
        return estimacion(valores.average(), (1 - fraccion) / n * varianzaMuestral(valores), n - 1, confianza, n)
    }
}
