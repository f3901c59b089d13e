package com.talbetec.data

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sqrt

object SibEngine {

    // ══════════════════════════════════════════════════════════════════
    // Modelos de altura — H/D
    // ══════════════════════════════════════════════════════════════════
    //  1) H = a + bD                      5) H = a + b·exp(−0.06·D)
    //  2) H = 1.3 + aD + bD²              6) H = 1.3 + exp[a + b/(1+D)]
    //  3) H = a + b·ln(D)
    //  4) H = 1.3 + [D/(a+bD)]²
    // ══════════════════════════════════════════════════════════════════

    val MODELOS_ALTURA: Set<Int> = setOf(1, 2, 3, 4, 5, 6)

    /** Calcula la altura (m) con el modelo indicado. Devuelve null si
     *  la entrada no es válida, si los coeficientes no son finitos o si
     *  el resultado no es finito. La altura nunca baja de 1.3 m. */
    fun alturaModeloOrNull(modelo: Int, d: Double, a: Double, b: Double): Double? {
        // Un modelo fuera de [1..6] no tiene H-D definida: null.
        if (modelo !in MODELOS_ALTURA) return null
        // D must be positive: model 3 takes ln(D), and models 4 and 6 divide by terms that include
        // D.
        if (!d.isFinite() || d <= 0) return null
        if (!a.isFinite() || !b.isFinite()) return null
        val h = when (modelo) {
            1 -> a + b * d
            2 -> 1.3 + a * d + b * d * d
            3 -> a + b * ln(d)
            4 -> {
                val den = a + b * d
                // A zero denominator would divide by zero. A negative one is allowed, since the
                // ratio is squared.
                if (den == 0.0) return null
                1.3 + (d / den).pow(2)
            }
            5 -> a + b * exp(-0.06 * d)
            6 -> 1.3 + exp(a + b / (1.0 + d))
            else -> return null
        }
        if (!h.isFinite()) return null
        // Any result below breast height is raised to 1.3 m.
        return max(h, 1.3)
    }

    val MODELOS_VOLUMEN: Set<Int> = setOf(1, 4, 5, 6, 7)

    const val SIN_ECUACION_VOLUMEN = "Sin ecuación de volumen aplicable"

    // Si el resultado no es finito o no es positivo, la ecuacion NO se
    // pudo aplicar: null, nunca un volumen de 0.0.
    fun volumenModeloOrNull(
        modelo: Int, d: Double, h: Double,
        a: Double, b: Double, c: Double, dd: Double
    ): Double? {
        if (modelo !in MODELOS_VOLUMEN) return null
        if (!d.isFinite() || !h.isFinite() || !a.isFinite() || !b.isFinite() || !c.isFinite() || !dd.isFinite()) return null
        val d2h = d * d * h
        val v = when (modelo) {
            // a: factor de forma.
            1 -> a * (PI / 4.0) * (d / 100.0).pow(2) * h
            // With dd = 0 the correction factor is 1 + c.
            4 -> (a + b * d2h) * (1.0 + c / d.pow(dd))
            5 -> a + b * d2h + c * d * d
            6 -> a * d2h.pow(b)
            7 -> a + b * d2h + c * d2h.pow(2)
            else -> return null
        }
        if (!v.isFinite()) return null
        // Small trees can go negative. For example, POO with D = 2 and H = 2 gives -0.006275 +
        // 0.000228 - 0.000101 ≈ -0.00615, which returns null.
        if (v <= 0.0) return null
        return v
    }

    data class EspecieVol(val modelo: Int, val a: Double, val b: Double, val c: Double,
                          val d: Double, val nombre: String)

    // Ecuaciones de volumen por codigo de especie; LAT es el respaldo
    // latifoliado generico.
    private val especies: Map<String, EspecieVol> = mapOf(
        "POO" to EspecieVol(5, -0.006275, 2.8469e-05, -2.522e-05, 0.0, "Pinus oocarpa"),
        "PCA" to EspecieVol(5, -0.006275, 2.8469e-05, -2.522e-05, 0.0, "Pinus caribaea"),
        "PMA" to EspecieVol(5, -0.006275, 2.8469e-05, -2.522e-05, 0.0, "Pinus maximinoi"),
        "PTE" to EspecieVol(5, -0.006275, 2.8469e-05, -2.522e-05, 0.0, "Pinus tecunumanii"),
        "LAT" to EspecieVol(1, 0.5, 0.0, 0.0, 0.0, "Latifoliada (genérico)"),
    )

    /** Ecuacion de volumen que corresponde al codigo de especie. */
    fun resolverEspecie(especie: String): EspecieVol = resolverEspecieDetallada(especie).ecuacion

    /** De donde salio la ecuacion. */
    enum class OrigenEcuacion {
        /** El codigo tiene ecuacion propia. */
        ESPECIE_PROPIA,
        /** Codigo de grupo de pino/conifera (PINU*, PIN*, CONI_*, PINO). */
        GRUPO_CONIFERA,
        /** Nombre no reconocido que la taxonomia del catalogo clasifica
         *  como conifera: se aplica la ecuacion de pino. */
        TAXONOMIA_CONIFERA,
        /** Nombre no reconocido que la taxonomia del catalogo clasifica
         *  como latifoliada. */
        TAXONOMIA_LATIFOLIADA,
        /** No se reconocio nada: respaldo latifoliado generico. */
        NO_RECONOCIDA
    }

    data class EspecieResuelta(
        val codigoOriginal: String,
        val ecuacion: EspecieVol,
        val origen: OrigenEcuacion
    ) {
        /** True si NO se uso la ecuacion propia de la especie. */
        val esRespaldo get() = origen != OrigenEcuacion.ESPECIE_PROPIA

        /** Mensaje para el expediente. Null cuando la ecuacion es propia:
            no hay nada que advertir. */
        val advertencia: String?
            get() = when (origen) {
                OrigenEcuacion.ESPECIE_PROPIA -> null
                OrigenEcuacion.GRUPO_CONIFERA ->
                    "«$codigoOriginal»: sin ecuacion propia. Se aplico la ecuacion de " +
                    "volumen de pino, que es la que la metodologia oficial usa para este " +
                    "grupo de coniferas."
                OrigenEcuacion.TAXONOMIA_CONIFERA ->
                    "«$codigoOriginal»: sin ecuacion propia. Se aplico la ecuacion de " +
                    "pino porque la taxonomia del catalogo la clasifica como conifera."
                OrigenEcuacion.TAXONOMIA_LATIFOLIADA ->
                    "«$codigoOriginal»: sin ecuacion propia. Se aplico la latifoliada " +
                    "generica porque la taxonomia del catalogo la clasifica como latifoliada."
                OrigenEcuacion.NO_RECONOCIDA ->
                    "«$codigoOriginal»: ESPECIE NO RECONOCIDA. Se aplico la latifoliada " +
                    "generica como respaldo. El volumen es una aproximacion, no un dato " +
                    "de esa especie: verificalo antes de firmar el expediente."
            }
    }

    /** Resuelve el codigo de especie a su ecuacion de volumen e indica de
     *  donde salio: codigos de pino propios, grupo de coniferas, especie
     *  del catalogo y, por ultimo, la clasificacion taxonomica. */
    fun resolverEspecieDetallada(especie: String): EspecieResuelta {
        // Matching uses the uppercased, trimmed code, while original keeps the user's case. The
        // same species typed in two cases gives two different codigoOriginal values.
        val sp = especie.uppercase().trim()
        val original = especie.trim().ifBlank { "(sin codigo)" }
        return when {
            // The specific prefixes must stay ahead of the generic PINU/PIN test below. Otherwise
            // PINUCA, PINUMA and PINUTE would fall into GRUPO_CONIFERA and get the POO equation.
            sp.startsWith("PINUOO") || sp == "POO" ->
                EspecieResuelta(original, especies["POO"]!!, OrigenEcuacion.ESPECIE_PROPIA)
            sp.startsWith("PINUCA") || sp == "PCA" ->
                EspecieResuelta(original, especies["PCA"]!!, OrigenEcuacion.ESPECIE_PROPIA)
            sp.startsWith("PINUMA") || sp == "PMA" ->
                EspecieResuelta(original, especies["PMA"]!!, OrigenEcuacion.ESPECIE_PROPIA)
            sp.startsWith("PINUTE") || sp == "PTE" ->
                EspecieResuelta(original, especies["PTE"]!!, OrigenEcuacion.ESPECIE_PROPIA)
            sp.startsWith("PINU") || sp.startsWith("PIN") || sp.startsWith("CONI_") || sp == "PINO" ->
                EspecieResuelta(original, especies["POO"]!!, OrigenEcuacion.GRUPO_CONIFERA)
            // Of the table codes, only LAT can reach this branch; POO, PCA, PMA and PTE are
            // matched above.
            especies.containsKey(sp) ->
                // Especie de la tabla: usa su propia ecuacion.
                EspecieResuelta(original, especies[sp]!!, OrigenEcuacion.ESPECIE_PROPIA)
            else -> when (SpeciesTaxonomyClassifier.classify(especie)) {
                ForestSpeciesGroup.CONIFER ->
                    EspecieResuelta(original, especies["POO"]!!, OrigenEcuacion.TAXONOMIA_CONIFERA)
                ForestSpeciesGroup.BROADLEAF ->
                    EspecieResuelta(original, especies["LAT"]!!, OrigenEcuacion.TAXONOMIA_LATIFOLIADA)
                ForestSpeciesGroup.UNKNOWN ->
                    EspecieResuelta(original, especies["LAT"]!!, OrigenEcuacion.NO_RECONOCIDA)
            }
        }
    }

    fun nombreEspecie(especie: String): String = resolverEspecie(especie).nombre

    // ══════════════════════════════════════════════════════════════════
    // Ajuste de regresión de altura por cualquiera de los 6 modelos —
    // MC sobre transformación lineal; el modelo 6 se refina por búsqueda
    // local. corr = |r| × 100, sxy = sqrt(SSE/(n-2)).
    // ══════════════════════════════════════════════════════════════════

    data class AjusteAltura(val modelo: Int, val a: Double, val b: Double,
                             val corr: Double, val sxy: Double, val n: Int, val ok: Boolean)

    fun ajustarAltura(modelo: Int, pares: List<Pair<Double, Double>>): AjusteAltura {
        // Solo pares finitos con D > 0 y H >= 1.3.
        val datos = pares.filter { (d, h) -> d.isFinite() && d > 0.0 && h.isFinite() && h >= 1.3 }
        /**
         * The failed result still reports the number of filtered pairs.
         */
        val nulo = AjusteAltura(modelo, 0.0, 0.0, 0.0, 0.0, datos.size, false)
        if (modelo !in MODELOS_ALTURA) return nulo
        /**
         * At least 3 points and 2 distinct diameters are required. Otherwise the slope variance is
         * zero and sxy has no degrees of freedom.
         */
        if (datos.size < 3) return nulo
        if (datos.map { it.first }.distinct().size < 2) return nulo

        // Modelo 4: se linealiza como D/sqrt(H - 1.3) = a + b·D, solo con
        // los datos de H > 1.3. Sin al menos 3 de ellos con 2 diametros
        // distintos devuelve ok=false.
        if (modelo == 4) {
            // H exactly 1.3 would divide by sqrt(0), so those points are excluded.
            val utiles = datos.filter { it.second > 1.3 }
            if (utiles.size < 3 || utiles.map { it.first }.distinct().size < 2)
                return nulo
            val xs = utiles.map { it.first }
            // H - 1.3 = (D/(a+bD))² gives D/sqrt(H - 1.3) = a + bD. For example, D = 20 and H =
            // 17.3 give y = 20/4 = 5.
            val ys = utiles.map { it.first / sqrt(it.second - 1.3) }
            val (a0, b0) = lineal(xs, ys)
            // For model 4, corr is measured on observed against predicted heights, as for the
            // other models, so ajustarMejorAltura compares the same kind of value.
            val corr0 = bondad(4, utiles, a0, b0)?.first ?: return nulo
            var sse = 0.0
            for ((d, h) in utiles) {
                // alturaModeloOrNull floors the prediction at 1.3. A zero denominator returns
                // null, and that rejects the fit.
                val pred = alturaModeloOrNull(4, d, a0, b0) ?: return nulo
                val err = h - pred
                sse += err * err
            }
            val sxy = if (utiles.size > 2) sqrt(sse / (utiles.size - 2)) else 0.0
            // n here is the number of points with H > 1.3, not all filtered pairs.
            return validado(AjusteAltura(4, a0, b0, corr0, sxy, utiles.size, true))
        }

        val (a, b) = when (modelo) {
            1 -> lineal(datos.map { it.first }, datos.map { it.second })
            // This fits H - 1.3 on D and D² with no intercept. If det is zero the coefficients are
            // (0, 0), which gives constant predictions, so corr is 0 and validado rejects the fit.
            2 -> porElOrigen(datos)
            3 -> lineal(datos.map { ln(it.first) }, datos.map { it.second })
            5 -> lineal(datos.map { exp(-0.06 * it.first) }, datos.map { it.second })
            6 -> {
                // The log-linear fit supplies the starting point. refinar then minimizes SSE on
                // the height scale.
                val inicio = arranqueLogaritmico(datos) ?: return nulo
                refinar(6, datos, inicio)
            }
            else -> return nulo
        }
        val (corr, sxy) = bondad(modelo, datos, a, b) ?: return nulo
        return validado(AjusteAltura(modelo, a, b, corr, sxy, datos.size, true))
    }

    /** Un ajuste con coeficientes o estadisticos no finitos, o con corr
     *  no positiva, se devuelve en cero y marcado ok=false. */
    private fun validado(aj: AjusteAltura): AjusteAltura =
        if (!aj.a.isFinite() || !aj.b.isFinite() ||
            !aj.corr.isFinite() || aj.corr <= 0.0 ||
            !aj.sxy.isFinite())
            aj.copy(a = 0.0, b = 0.0, corr = 0.0, sxy = 0.0, ok = false)
        else aj

    private fun lineal(xs: List<Double>, ys: List<Double>): Pair<Double, Double> {
        val mx = xs.average(); val my = ys.average()
        var sxx = 0.0; var sxy = 0.0
        for (i in xs.indices) { val dx = xs[i] - mx; sxx += dx * dx; sxy += dx * (ys[i] - my) }
        val b = if (sxx != 0.0) sxy / sxx else 0.0
        // Returns (intercept, slope). With all xs equal the slope is 0 and the intercept is the
        // mean of ys.
        return (my - b * mx) to b
    }

    private fun porElOrigen(datos: List<Pair<Double, Double>>): Pair<Double, Double> {
        var s2 = 0.0; var s3 = 0.0; var s4 = 0.0; var t1 = 0.0; var t2 = 0.0
        for ((d, h) in datos) {
            val y = h - 1.3
            val d2 = d * d
            s2 += d2
            s3 += d2 * d
            s4 += d2 * d2
            t1 += d * y
            t2 += d2 * y
        }
        // det = s2·s4 - s3² is the determinant of the 2x2 normal equations. With positive D it is
        // zero only when all diameters are equal.
        val det = s2 * s4 - s3 * s3
        if (det == 0.0) return 0.0 to 0.0
        // Cramer's rule gives a (the D coefficient) and b (the D² coefficient).
        return ((t1 * s4 - t2 * s3) / det) to ((s2 * t2 - s3 * t1) / det)
    }

    /** Arranque por técnica logarítmica para el Modelo 6. Linealiza
     *      ln(h - 1.3) = a + b*(1/(1+d))
     *      ajusta y = c + e*x por MC ordinario. Devuelve (a, b) = (c, e). */
    private fun arranqueLogaritmico(datos: List<Pair<Double, Double>>): Pair<Double, Double>? {
        // ln(h - 1.3) needs h > 1.3; fewer than 3 such points gives no fit.
        val utiles = datos.filter { it.second > 1.3 }
        if (utiles.size < 3) return null
        val xs = utiles.map { 1.0 / (1.0 + it.first) }
        val ys = utiles.map { ln(it.second - 1.3) }
        val (c, e) = lineal(xs, ys)
        return c to e
    }

    /** Refinamiento por búsqueda local de dos parámetros: 200 iteraciones
     *  probando los vecinos de (a, b); el paso se reduce a la mitad cuando
     *  ningún vecino mejora el SSE. */
    private fun refinar(
        modelo: Int, datos: List<Pair<Double, Double>>,
        inicio: Pair<Double, Double>
    ): Pair<Double, Double> {
        var a = inicio.first
        var b = inicio.second
        var mejor = refinarSse(datos, modelo, a, b)
        // Steps start at 10% of each coefficient, never below 0.1. For example, a = 3.2 gives 0.32
        // and b = -0.4 gives 0.1.
        var pasoA = max(abs(a), 1.0) * 0.1
        var pasoB = max(abs(b), 1.0) * 0.1
        repeat(200) {
            var movio = false
            for (da in listOf(-pasoA, 0.0, pasoA))
                for (db in listOf(-pasoB, 0.0, pasoB)) {
                    if (da == 0.0 && db == 0.0) continue
                    val e = refinarSse(datos, modelo, a + da, b + db)
                    // An improving neighbour is taken at once. The remaining neighbours of the
                    // same round are then tried around the new point.
                    if (e < mejor) { mejor = e; a += da; b += db; movio = true }
                }
            // Steps halve only after a round with no move.
            if (!movio) { pasoA /= 2; pasoB /= 2 }
        }
        return a to b
    }

    /** Grilla 2D sobre un rango por modelo, refinada tres veces alrededor
     *  del mejor punto. Devuelve el punto (a, b) con menor SSE válido o
     *  null si ningún punto da un SSE finito. */
    private fun gridSearch(modelo: Int, datos: List<Pair<Double, Double>>): Pair<Double, Double>? {
        val (rangoA, rangoB) = when (modelo) {
            2 -> doubleArrayOf(-1.0, 2.0) to doubleArrayOf(-0.05, 0.05)   // 1.3 + a·D + b·D²
            3 -> doubleArrayOf(-10.0, 40.0) to doubleArrayOf(-5.0, 5.0)   // a + b·ln(D)
            4 -> doubleArrayOf(0.1, 8.0) to doubleArrayOf(0.01, 1.0)      // 1.3 + [D/(a+bD)]²
            5 -> doubleArrayOf(5.0, 45.0) to doubleArrayOf(-90.0, 0.0)    // a + b·exp(-0.06·D)
            6 -> doubleArrayOf(1.0, 6.0) to doubleArrayOf(-40.0, 0.0)     // 1.3 + exp[a + b/(1+D)]
            else -> doubleArrayOf(-10.0, 40.0) to doubleArrayOf(-5.0, 5.0)
        }
        var mejorA = rangoA[0]; var mejorB = rangoB[0]
        var mejorE = Double.MAX_VALUE
        var stepA = (rangoA[1] - rangoA[0]) / 50.0
        var stepB = (rangoB[1] - rangoB[0]) / 50.0
        var a = rangoA[0]
        while (a <= rangoA[1]) {
            var b = rangoB[0]
            while (b <= rangoB[1]) {
                val e = gridSearchSse(datos, modelo, a, b)
                if (e < mejorE) { mejorE = e; mejorA = a; mejorB = b }
                b += stepB
            }
            a += stepA
        }
        // Refinamiento local cerca del mejor.
        repeat(3) {
            stepA /= 10.0; stepB /= 10.0
            val cenA = mejorA; val cenB = mejorB
            var aa = cenA - 10 * stepA
            while (aa <= cenA + 10 * stepA) {
                var bb = cenB - 10 * stepB
                while (bb <= cenB + 10 * stepB) {
                    val e = gridSearchSse(datos, modelo, aa, bb)
                    if (e < mejorE) { mejorE = e; mejorA = aa; mejorB = bb }
                    bb += stepB
                }
                aa += stepA
            }
        }
        if (mejorE >= Double.MAX_VALUE) return null
        return mejorA to mejorB
    }

    private fun refinarSse(datos: List<Pair<Double, Double>>, modelo: Int,
                            a: Double, b: Double): Double {
        var sse = 0.0
        for ((d, h) in datos) {
            // Double.MAX_VALUE acts as a penalty, so a point where the model gives no height never
            // wins.
            val pred = alturaModeloOrNull(modelo, d, a, b) ?: return Double.MAX_VALUE
            sse += (h - pred).pow(2)
        }
        return if (sse.isFinite()) sse else Double.MAX_VALUE
    }

    private fun gridSearchSse(datos: List<Pair<Double, Double>>, modelo: Int,
                                a: Double, b: Double): Double {
        var sse = 0.0
        for ((d, h) in datos) {
            val pred = alturaModeloOrNull(modelo, d, a, b) ?: return Double.MAX_VALUE
            sse += (h - pred).pow(2)
        }
        return if (sse.isFinite()) sse else Double.MAX_VALUE
    }

    /** r = corr(H_obs, H_pred) × 100 (corr absoluta) y SEe = sqrt(SSE/(n-2)).
     *  Devuelve null si el modelo no da altura para algún dato. */
    private fun bondad(modelo: Int, datos: List<Pair<Double, Double>>, a: Double, b: Double)
            : Pair<Double, Double>? {
        val obs = datos.map { it.second }
        // The return inside this map lambda leaves bondad itself with null, because map is inline.
        // One height the model cannot produce therefore fails the whole fit.
        val pred = datos.map { (d, _) -> alturaModeloOrNull(modelo, d, a, b) ?: return null }
        val mo = obs.average(); val mp = pred.average()
        var sop = 0.0; var soo = 0.0; var spp = 0.0; var sse = 0.0
        for (i in obs.indices) {
            sop += (obs[i] - mo) * (pred[i] - mp)
            soo += (obs[i] - mo).pow(2)
            spp += (pred[i] - mp).pow(2)
            sse += (obs[i] - pred[i]).pow(2)
        }
        val r = if (soo != 0.0 && spp != 0.0) sop / sqrt(soo * spp) else 0.0
        val corr = abs(r) * 100.0
        val sxy = if (datos.size > 2) sqrt(sse / (datos.size - 2)) else 0.0
        return corr to sxy
    }

    /** Ajusta todos los modelos y devuelve el válido de mayor corr (ante
     *  empate, el primero en el orden 2, 4, 1, 3, 5, 6). */
    fun ajustarMejorAltura(pares: List<Pair<Double, Double>>): AjusteAltura {
        // maxByOrNull returns the first maximum, so this list order breaks ties. runCatching turns
        // a model that throws into a skipped model. With no valid fit, the result is model 1 with
        // ok=false and n = pares.size.
        return listOf(2, 4, 1, 3, 5, 6)
            .mapNotNull { m -> runCatching { ajustarAltura(m, pares) }.getOrNull()
                ?.takeIf { it.ok && it.corr.isFinite() } }
            .maxByOrNull { it.corr }
            ?: AjusteAltura(1, 0.0, 0.0, 0.0, 0.0, pares.size, false)
    }

    /** Clase diamétrica de 2 cm: etiqueta "low-(low+2)" y su centro. */
    private fun claseDe(dap: Double): Pair<String, Double> {
        // dap > 0, so toInt acts as floor. For example, 23.7 falls in "22-24" with centre 23.0.
        val low = (dap / 2).toInt() * 2
        return "$low-${low + 2}" to low + 1.0
    }

    /**
     * Without a valid fit, no height is estimated.
     */
    private fun alturaEstimadaDe(ajuste: AjusteAltura, dap: Double): Double? =
        if (!ajuste.ok) null else alturaModeloOrNull(ajuste.modelo, dap, ajuste.a, ajuste.b)

    // ══════════════════════════════════════════════════════════════════
    // Cálculo SIB / Rodal
    // ══════════════════════════════════════════════════════════════════

    data class ClaseDiam(val clase: String, val centro: Double, val n: Int,
                          val alturaProm: Double, val areaBasal: Double, val volumen: Double)

    data class SibResult(val ajusteAltura: AjusteAltura, val tamanoParcelaM2: Double,
        val factorExpansion: Double, val numArbolesMedidos: Int, val numConAltura: Int,
        val numEstimados: Int,
        val arbolesHa: Double, val areaBasalHa: Double, val volumenHa: Double,
        val dapPromedio: Double, val alturaPromedio: Double,
        val areaTotalHa: Double?, val volumenTotal: Double?, val arbolesTotal: Double?,
        val clases: List<ClaseDiam>, val advertencia: String?,
        /** Advertencias de respaldo de ecuación, una por código de especie. */
        val avisosEspecie: List<String> = emptyList())

    data class ArbolResult(val especie: String, val dap: Double, val altura: Double,
        val volumen: Double, val areaBasal: Double, val biomasa: Double, val carbono: Double,
        val modeloVol: String, val nombreEspecie: String,
        /** false si la ecuación no se pudo aplicar: el volumen de arriba
         *  entonces es 0.0. */
        val volumenAplicable: Boolean = true,
        /** De donde salio la ecuacion. */
        val origenEcuacion: OrigenEcuacion = OrigenEcuacion.ESPECIE_PROPIA,
        /** Mensaje para el expediente (null = ecuacion propia). */
        val advertenciaEspecie: String? = null)

    data class RodalResult(val numArboles: Int, val volumenTotal: Double,
        val areaBasalTotal: Double, val dapPromedio: Double, val alturaPromedio: Double,
        val volumenPromedio: Double, val errorEstandar: Double, val coefVariacion: Double,
        val biomasaTotal: Double, val carbonoTotal: Double, val numConAltura: Int,
        val numEstimados: Int, val ajuste: AjusteAltura, val distribucion: Map<String, Int>,
        /** Árboles descartados: sin ecuación de volumen, sin altura
         *  estimable o con volumen no aplicable. */
        val numSinEcuacion: Int = 0)

    data class PremuestreoSib(val numParcelas: Int, val volHaPorParcela: List<Double>,
        val volMedioHa: Double, val desviacion: Double, val cvPct: Double, val t: Double,
        val errorObjetivoPct: Double, val nNecesario: Int, val parcelasFaltantes: Int,
        val errorActualPct: Double, val areaParcelaHa: Double, val areaTotalHa: Double?,
        val areaMuestreadaHa: Double, val intensidadMuestreoPct: Double?)

    /**
     * @param areaTotalHa Si se provee (>0), calcula volumenTotal (vol/ha × ha)
     *   y arbolesTotal (N/ha × ha). Si es null, esos campos quedan null.
     * @param modeloAltura nro de modelo (1..6) a forzar, o null para
     *   elegir el mejor por corr.
     */
    fun calcular(trees: List<InventoryTree>, tamanoParcelaM2: Double, numParcelas: Int,
                  areaTotalHa: Double? = null, modeloAltura: Int? = null): SibResult? {
        // A null DAP counts as 0 and the tree is left out.
        val conDap = trees.filter { (it.dap ?: 0.0) > 0 }
        if (conDap.isEmpty() || tamanoParcelaM2 <= 0 || numParcelas <= 0) return null

        // La regresión H-D se ajusta solo con alturas medidas de al menos 1.3 m.
        val paresMedidos = conDap.filter { (it.alt ?: 0.0) >= 1.3 }
            .map { it.dap!! to it.alt!! }
        if (paresMedidos.isEmpty()) return null
        val ajuste = if (modeloAltura != null) ajustarAltura(modeloAltura, paresMedidos)
                     else ajustarMejorAltura(paresMedidos)

        val areaMuestreadaM2 = tamanoParcelaM2 * numParcelas
        // Expands to one hectare over the total area sampled. For example, 4 plots of 500 m² make
        // 2000 m², so the factor is 5.
        val factor = 10000.0 / areaMuestreadaM2

        var nMed = 0; var nEst = 0
        // Keys are ordered by their lower bound, so "10-12" sorts after "8-10" rather than by
        // text.
        val clases = sortedMapOf<String, MutableList<Triple<Double, Double, Double>>>(
            compareBy<String> { it.substringBefore("-").toIntOrNull() })
        var suVol = 0.0; var suAB = 0.0; var suDap = 0.0; var suAlt = 0.0
        var nSinEc = 0
        var nSinAlt = 0
        // Código de especie -> advertencia de respaldo (la primera se conserva).
        val respaldosPorEspecie = linkedMapOf<String, String>()

        for (t in conDap) {
            val dap = t.dap!!
            // A blank species code is treated as POO.
            val resuelta = resolverEspecieDetallada(t.especie.ifBlank { "POO" })
            val esp = resuelta.ecuacion
            // Warnings are keyed by codigoOriginal and only the first one is kept. linkedMapOf
            // keeps first-seen order for the report.
            resuelta.advertencia?.let { respaldosPorEspecie.getOrPut(resuelta.codigoOriginal) { it } }
            val alt = t.alt
            val h: Double
            when {
                // A height below 1.3 m is treated as missing and estimated instead.
                alt != null && alt >= 1.3 -> {
                    h = alt
                    nMed++
                }
                else -> {
                    // Sin altura medida: se estima con la curva H-D; si no hay
                    // curva válida el árbol queda fuera del cálculo.
                    val estimada = alturaEstimadaDe(ajuste, dap)
                    if (estimada == null) {
                        nSinAlt++
                        continue
                    }
                    h = estimada
                    nEst++
                }
            }
            val vol: Double? = volumenModeloOrNull(
                esp.modelo, dap, h, esp.a, esp.b, esp.c, esp.d
            )
            // Basal area in m². For example, dap 30 cm gives π/4·0.3² ≈ 0.0707.
            val ab = PI / 4.0 * (dap / 100.0).pow(2)
            suAB += ab; suDap += dap; suAlt += h
            // Sin ecuación aplicable el árbol no aporta volumen, pero sigue
            // contando en n, área basal, diámetros y clases.
            if (vol == null) nSinEc++ else suVol += vol
            val claseKey = claseDe(dap).first
            clases.getOrPut(claseKey) { mutableListOf() }.add(Triple(dap, h, vol ?: 0.0))
        }

        // This counts trees that got a height, whether measured or estimated, including those
        // without a volume equation.
        val nMedidos = conDap.size - nSinAlt
        if (nMedidos <= 0) return null
        // For example, 40 trees with factor 5 give 200 trees/ha.
        val arbolesHa = nMedidos * factor
        val areaBasalHa = suAB * factor
        val volumenHa = suVol * factor
        val clasesRes = clases.map { (clase, datos) ->
            val centro = (clase.substringBefore("-").toInt() + 1).toDouble()
            // The expanded count is truncated. For example, 3 trees with factor 6.25 give 18.75,
            // reported as 18.
            ClaseDiam(clase, centro, (datos.size * factor).toInt(),
                datos.map { it.second }.average(),
                datos.sumOf { PI / 4.0 * (it.first / 100.0).pow(2) } * factor,
                datos.sumOf { it.third } * factor)
        }
        // An area of zero or less is treated as absent, but areaTotalHa is still returned
        // unchanged.
        val volTotal = areaTotalHa?.takeIf { it > 0 }?.let { volumenHa * it }
        val arbolesTotal = areaTotalHa?.takeIf { it > 0 }?.let { arbolesHa * it }

        val partesAviso = mutableListOf<String>()
        partesAviso.addAll(respaldosPorEspecie.values)
        if (nSinAlt > 0) partesAviso.add(
            "$nSinAlt arbol(es) sin altura medida y sin curva H-D valida para estimarla: " +
            "quedan fuera del calculo. Mide mas alturas para poder ajustar la regresion.")
        if (nSinEc > 0) partesAviso.add(
            "$nSinEc arbol(es) sin ecuacion de volumen aplicable: su volumen NO " +
            "esta incluido en los totales.")
        if (nMed < 30) partesAviso.add(
            "Solo $nMed arboles con altura medida. Se recomiendan >=30 " +
            "distribuidos en todas las clases para una regresion confiable.")
        // The warning parts are joined by spaces; the result is null when there is nothing to
        // report.
        val aviso = partesAviso.joinToString(" ").takeIf { it.isNotBlank() }
        return SibResult(ajuste, tamanoParcelaM2, factor, nMedidos, nMed, nEst,
            arbolesHa, areaBasalHa, volumenHa, if (nMedidos > 0) suDap / nMedidos else 0.0,
            if (nMedidos > 0) suAlt / nMedidos else 0.0,
            areaTotalHa, volTotal, arbolesTotal, clasesRes, aviso,
            respaldosPorEspecie.values.toList())
    }

    fun volumenArbol(especie: String, dapCm: Double, alturaM: Double): ArbolResult {
        val resuelta = resolverEspecieDetallada(especie)
        val esp = resuelta.ecuacion
        // null = la ecuacion no se pudo aplicar. Se usa 0.0 como volumen y
        // volumenAplicable lo marca.
        val volOrNull = volumenModeloOrNull(esp.modelo, dapCm, alturaM, esp.a, esp.b, esp.c, esp.d)
        val vol = volOrNull ?: 0.0
        val ab = PI / 4.0 * (dapCm / 100.0).pow(2)
        // Any name without "Pinus" counts as broadleaf, with density 0.60 instead of 0.45.
        val esLatif = esp.nombre.contains("Latifoliada") || !esp.nombre.contains("Pinus")
        val dens = if (esLatif) 0.60 else 0.45
        // Biomass = vol·density·1.3, and carbono = biomass·0.47·44/12. For example, 1.0 of pine
        // volume gives 0.585, then ≈ 1.008.
        val bio = vol * dens * 1.3; val carb = bio * 0.47 * (44.0 / 12.0)
        // The label follows esp.modelo, not whether the volume could be applied.
        val modelo = when (esp.modelo) {
            1 -> "V = a·g·H  (modelo 1, cilíndrica)"
            4 -> "V = (a + b·D²·H)(1 + c/D^d)  (modelo 4)"
            5 -> "V = a + b·D²·H + c·D²  (modelo 5)"
            6 -> "V = a·(D²·H)^b  (modelo 6)"
            7 -> "V = a + b·D²·H + c·(D²·H)²  (modelo 7)"
            else -> SIN_ECUACION_VOLUMEN
        }
        return ArbolResult(especie, dapCm, alturaM, vol, ab, bio, carb, modelo, esp.nombre,
            volOrNull != null, resuelta.origen, resuelta.advertencia)
    }

    fun calcularRodal(trees: List<InventoryTree>, modeloAltura: Int? = null): RodalResult? {
        val conDap = trees.filter { (it.dap ?: 0.0) > 0 }
        if (conDap.isEmpty()) return null
        // Ajuste H-D solo con alturas medidas de al menos 1.3 m.
        val pares = conDap.filter { (it.alt ?: 0.0) >= 1.3 }.map { it.dap!! to it.alt!! }
        if (pares.isEmpty()) return null
        val ajuste = if (modeloAltura != null) ajustarAltura(modeloAltura, pares)
                     else ajustarMejorAltura(pares)
        var nMed = 0; var nEst = 0
        var nSinEc = 0   // árboles descartados
        val vols = mutableListOf<Double>()
        var suAB = 0.0; var suDap = 0.0; var suAlt = 0.0; var suBio = 0.0; var suCarb = 0.0
        val dist = sortedMapOf<String, Int>(compareBy<String> { it.substringBefore("-").toIntOrNull() })
        for (t in conDap) {
            val dap = t.dap!!
            val esp = t.especie.ifBlank { "POO" }
            // Especies cuyo modelo no tiene ecuación de volumen se descartan.
            if (resolverEspecie(esp).modelo !in MODELOS_VOLUMEN) { nSinEc++; continue }
            // Sin altura medida se estima por la regresión; si no hay
            // regresión válida, el árbol se descarta.
            val alt = t.alt
            val h: Double
            if (alt != null && alt >= 1.3) { nMed++; h = alt }
            else {
                val estimada = alturaEstimadaDe(ajuste, dap)
                // Trees with no estimable height are counted in nSinEc too.
                if (estimada == null) { nSinEc++; continue }
                nEst++
                h = estimada
            }
            val r = volumenArbol(esp, dap, h)
            // Sin volumen aplicable el árbol se descarta y se cuenta en nSinEc.
            if (!r.volumenAplicable) { nSinEc++; continue }
            vols.add(r.volumen); suAB += r.areaBasal; suDap += dap; suAlt += h
            suBio += r.biomasa; suCarb += r.carbono
            // Same class key as claseDe.
            val d0 = (dap / 2).toInt() * 2
            val k = "$d0-${d0 + 2}"; dist[k] = (dist[k] ?: 0) + 1
        }
        val n = vols.size
        if (n == 0) return null
        val volTot = vols.sum(); val volProm = vols.average()
        // Desviación estándar muestral (n-1).
        val sd = if (n > 1) sqrt(vols.sumOf { (it - volProm).pow(2) } / (n - 1)) else 0.0
        // Standard error of the mean tree volume. For example, sd 0.2 with n = 4 gives 0.1.
        val ee = sd / sqrt(n.toDouble())
        val cv = if (volProm != 0.0) sd / volProm * 100.0 else 0.0
        return RodalResult(n, volTot, suAB, suDap / n, suAlt / n, volProm, ee, cv,
            suBio, suCarb, nMed, nEst, ajuste, dist, nSinEc)
    }

    /** CV (%) del volumen para el premuestreo. Con dos o más parcelas se
     *  calcula sobre el volumen por hectárea de cada parcela; con una sola,
     *  sobre el volumen de cada árbol. Devuelve null si algún árbol no
     *  tiene volumen o si no hay datos para calcularlo. Usa la misma
     *  regresión H-D que calcular(). */
    fun cvVolumenParaPremuestreo(trees: List<InventoryTree>,
                                  tamanoParcelaM2: Double,
                                  modeloAltura: Int? = null): Double? {
        val conDap = trees.filter { (it.dap ?: 0.0) > 0 }
        if (conDap.isEmpty() || tamanoParcelaM2 <= 0) return null
        // La regresión se ajusta solo con alturas medidas de al menos 1.3 m.
        val pares = conDap.filter { (it.alt ?: 0.0) >= 1.3 }.map { it.dap!! to it.alt!! }
        if (pares.isEmpty()) return null
        val ajuste = if (modeloAltura != null) ajustarAltura(modeloAltura, pares)
                     else ajustarMejorAltura(pares)
        // Plots are grouped by headerId. Each one is expanded with its own plot size, not with the
        // total sampled area as in calcular.
        val parcelas = conDap.groupBy { it.headerId }
        val funcionExpansion = 10_000.0 / tamanoParcelaM2
        if (parcelas.size >= 2) {
            val volumenesPorParcelaHa = parcelas.values.map { grupo ->
                grupo.sumOf { t -> volDeCv(ajuste, t) ?: return null } * funcionExpansion
            }
            val mu = volumenesPorParcelaHa.average()
            if (mu == 0.0) return null
            val sd = sqrt(
                volumenesPorParcelaHa.sumOf { (it - mu).pow(2) } / (volumenesPorParcelaHa.size - 1)
            )
            return sd / mu * 100.0
        }
        // Una sola parcela: CV entre árboles.
        val vols = conDap.map { volDeCv(ajuste, it) ?: return null }
        val mu = vols.average()
        // One tree or a zero mean leaves the CV undefined, so the result is null.
        if (mu != 0.0 && vols.size >= 2) {
            val sd = sqrt(vols.sumOf { (it - mu).pow(2) } / (vols.size - 1))
            return sd / mu * 100.0
        }
        return null
    }

    /** Análisis del premuestreo: a partir del CV del volumen por hectárea
     *  entre parcelas (se necesitan al menos 2), calcula cuántas parcelas
     *  hacen falta para el error objetivo y el error actual.
     *  t = 2.0 por defecto. */
    fun analizarPremuestreo(
        trees: List<InventoryTree>, tamanoParcelaM2: Double,
        errorObjetivoPct: Double = 15.0, t: Double = 2.0,
        areaTotalHa: Double? = null,
        /** Modelo de altura a forzar (1-6), o null para elegir el de mayor corr. */
        modeloAltura: Int? = null
    ): PremuestreoSib? {
        val conDap = trees.filter { (it.dap ?: 0.0) > 0 }
        if (conDap.isEmpty() || tamanoParcelaM2 <= 0) return null
        // La regresión se ajusta solo con alturas medidas de al menos 1.3 m.
        val paresAnalisis = conDap.filter { (it.alt ?: 0.0) >= 1.3 }.map { it.dap!! to it.alt!! }
        if (paresAnalisis.isEmpty()) return null
        val ajuste = if (modeloAltura != null) ajustarAltura(modeloAltura, paresAnalisis)
                     else ajustarMejorAltura(paresAnalisis)
        val porParcela = conDap.groupBy { it.headerId }
        val n = porParcela.size
        if (n < 2) return null   // hace falta ≥2 para medir el CV entre parcelas
        val expansionFactor = 10_000.0 / tamanoParcelaM2
        val porHa = porParcela.values.map { grupo ->
            grupo.sumOf { tr -> volDeAnalisis(ajuste, tr) ?: return null } * expansionFactor
        }
        val mu = porHa.average()
        if (mu <= 0.0) return null   // sin volumen el CV no está definido
        val sd = sqrt(porHa.sumOf { (it - mu).pow(2) } / (n - 1))   // desviación MUESTRAL
        val cv = sd / mu * 100.0
        // A non-positive t or target error falls back to the defaults 2.0 and 15.0.
        val tEff = if (t > 0) t else 2.0
        val eObj = if (errorObjetivoPct > 0) errorObjetivoPct else 15.0
        // Parcelas necesarias: N = ⌈(CV·t/E)²⌉.
        val nNec = ceil((cv * cv) * (tEff * tEff) / (eObj * eObj)).toInt()
        val faltan = (nNec - n).coerceAtLeast(0)
        // The error equals CV·t/sqrt(n). For example, CV 30, t 2 and n = 4 give 30%.
        val errActual = sqrt((cv * cv) * (tEff * tEff) / n)
        val areaParcelaHa = tamanoParcelaM2 / 10_000.0
        val areaMuestreada = areaParcelaHa * n
        // For example, 4 plots of 0.05 ha make 0.2 ha, which over 10 ha is 2%.
        val intensidad = areaTotalHa?.takeIf { it > 0 }?.let { areaMuestreada / it * 100.0 }
        return PremuestreoSib(n, porHa, mu, sd, cv, tEff, eObj, nNec, faltan,
            errActual, areaParcelaHa, areaTotalHa, areaMuestreada, intensidad)
    }

    /** Número de parcelas distintas con al menos un árbol con DAP. */
    fun numParcelasInventario(trees: List<InventoryTree>): Int =
        trees.filter { (it.dap ?: 0.0) > 0 }.map { it.headerId }.distinct().size

    fun especiesDisponibles(): List<Pair<String, String>> = CommercialSpeciesCatalog.all

    /** Fórmula legible de cada modelo de altura. */
    val nombresModeloAltura: Map<Int, String> = mapOf(
        1 to "H = a + bD",
        2 to "H = 1.3 + aD + bD²",
        3 to "H = a + b·ln(D)",
        4 to "H = 1.3 + [D/(a+bD)]²",
        5 to "H = a + b·exp(-0.06D)",
        6 to "H = 1.3 + exp[a + b/(1+D)]",
    )

    private fun volDeCv(ajuste: AjusteAltura, t: InventoryTree): Double? {
        val d = t.dap!!
        val alt = t.alt
        val h = if (alt != null && alt >= 1.3) alt
                else alturaEstimadaDe(ajuste, d) ?: return null
        val esp = resolverEspecie(t.especie.ifBlank { "POO" })
        // null si no hay altura estimable o la ecuación no se pudo aplicar.
        return volumenModeloOrNull(esp.modelo, d, h, esp.a, esp.b, esp.c, esp.d)
    }

    private fun volDeAnalisis(ajuste: AjusteAltura, t: InventoryTree): Double? {
        val d = t.dap!!
        val alt = t.alt
        val h = if (alt != null && alt >= 1.3) alt
                else alturaEstimadaDe(ajuste, d) ?: return null
        val esp = resolverEspecie(t.especie.ifBlank { "POO" })
        return volumenModeloOrNull(esp.modelo, d, h, esp.a, esp.b, esp.c, esp.d)
    }
}
