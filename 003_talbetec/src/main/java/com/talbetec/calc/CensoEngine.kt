/*
 * Computes tree heights, gross and net volumes, defect percentages, 2 cm diameter-class stand
 * tables, sampling statistics and least-squares fits of seven height–diameter models for a forest
 * census. calcularArbol chains the pieces for one tree. alturaArbol picks a measured height or the
 * unit's H-D curve. volumenTotalOrNull evaluates the species equation text through EquationSyntax
 * and the private recursive-descent Parser. A defect percentage, either weighted per log or taken
 * from the sale's general value, then turns gross volume into net volume. The tablaRodal functions
 * bin per-tree results by DAP, and ajustarModelos produces coefficients that a Unidad can feed
 * back into alturaHD. The object keeps no state; only each Parser instance holds a mutable read
 * position.
 */
package com.talbetec.calc

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Motor de cálculo del censo: alturas, volúmenes, defectos, tablas de rodal
 * y ajuste de modelos H-D.
 *
 * Todas las fórmulas de volumen se guardan como ECUACIONES COMPLETAS
 * (no coeficientes).
 */
object CensoEngine {

    // ===== CATÁLOGO DE ECUACIONES DE VOLUMEN =====
    /**
     * @param modelo1 ecuación principal (DAP en cm)
     * @param modelo2 ecuación para DAP > limDap. Vacía si no aplica.
     * @param limDap  umbral de DAP para cambiar de modelo.
     */
    data class Especie(
        val id: String,
        val modelo1: String,
        val modelo2: String = "",
        val limDap: Double = 0.0,
        val nombre: String = "",
    )

    /**
     * Two-equation species: a DAP above 29.9 cm switches from modelo1 to modelo2. Both equations
     * read D in cm and H in m.
     */
    val PINUOO = Especie(
        id = "PINUOO",
        modelo1 = "0.0000282*D^2*H-0.0094",
        modelo2 = "-0.0394927+0.00002495*D^2*H+0.00005902*D^2",
        limDap = 29.9,
        nombre = "Pino",
    )
    /**
     * Uses the same 29.9 cm switch as PINUOO, with its own pair of equations.
     */
    val PINUCH = Especie(
        id = "PINUCH",
        modelo1 = "-0.0094+0.0000282*D^2*H",
        modelo2 = "-0.098205+0.00002446*D^2*H+0.00007356*D^2",
        limDap = 29.9,
        nombre = "Pino caribaea",
    )
    // Latifoliada genérica: cilindro con factor de forma 0.5.
    val LATIFOLIADA_GENERICA = Especie(
        id = "LATIF",
        modelo1 = "0.7854*(D/100)^2*H*0.5",
        nombre = "Latifoliada",
    )

    // ===== ALTURA (7 modelos H-D) =====
    val MODELOS_HD_VALIDOS = setOf(1, 2, 3, 4, 5, 6, 7)

    /**
     * Display text for each model number, copied into ModeloAjustado.nombre. The keys match
     * MODELOS_HD_VALIDOS, so the !! lookups in ajustarModelos always find an entry.
     */
    val NOMBRES_HD: Map<Int, String> = mapOf(
        1 to "H = a + bD",
        2 to "H = 1.3 + aD + bD2",
        3 to "H = a + b ln D",
        4 to "H = 1.3 + (D/(a+bD))^2",
        5 to "H = a + b exp(-0.06D)",
        6 to "H = 1.3 + exp(a + b/(1+D))",
        7 to "H = aD + bD2 + c",
    )

    /**
     * Guarded wrapper around alturaHD. It rejects unknown models, non-finite or non-positive D,
     * non-finite coefficients and the zero denominator of model 4. It then drops any non-finite
     * height, such as an exp overflow in model 6. Negative heights are not filtered here.
     */
    fun alturaHDOrNull(modelo: Int, D: Double, a: Double, b: Double, c: Double): Double? {
        if (modelo !in MODELOS_HD_VALIDOS || !D.isFinite() || D <= 0.0 ||
            !a.isFinite() || !b.isFinite() || !c.isFinite()
        ) return null
        /**
         * Caught before evaluation because a + bD = 0 would divide by zero in the model 4
         * denominator.
         */
        if (modelo == 4 && a + b * D == 0.0) return null
        val altura = alturaHD(modelo, D, a, b, c)
        return altura.takeIf(Double::isFinite)
    }

    /**
     * Unvalidated evaluation of model modelo at D. Unknown model numbers yield NaN. ajustarModelos
     * and alturaInventario call it directly.
     */
    fun alturaHD(modelo: Int, D: Double, a: Double, b: Double, c: Double): Double = when (modelo) {
        1 -> a + b * D
        // For a downward-opening parabola (b < 0), height peaks at D = -a/(2b), and larger
        // diameters are clamped to that vertex. Example: a = 1, b = -0.01 gives dMax = 50, so D =
        // 60 is evaluated at 50: 1.3 + 50 - 25 = 26.3.
        2 -> if (b >= 0) {
            1.3 + a * D + b * D * D
        } else {
            val dMax = -a / (2.0 * b)
            val dUsado = minOf(D, dMax)
            1.3 + a * dUsado + b * dUsado * dUsado
        }
        3 -> a + b * ln(D)
        4 -> 1.3 + (D / (a + b * D)).pow(2.0)
        5 -> a + b * exp(-0.06 * D)
        6 -> 1.3 + exp(a + b / (1 + D))
        // Same vertex clamp as model 2, but with the fitted intercept c in place of 1.3.
        7 -> if (b >= 0) c + a * D + b * D * D else {
            val dMax = -a / (2.0 * b)
            val dUsado = minOf(D, dMax)
            c + a * dUsado + b * dUsado * dUsado
        }
        else -> Double.NaN
    }

    // Altura de inventario: clase 2 => curva H-D;
    // otras clases => altura capturada si > 0, si no la curva H-D.
    fun alturaInventario(modelo: Int, D: Double, a: Double, b: Double, c: Double, clase: Int, alturaCapturada: Double): Double? =
        alturaInventarioCon(D, clase, alturaCapturada) { alturaHD(modelo, it, a, b, c) }

    /**
     * Class 2 trees always take the curve; other classes keep a positive captured height. The
     * result is rounded to one decimal and is null when not finite or not positive. Example:
     * captured 0, class 1, curve giving 14.26 returns 14.3.
     */
    fun alturaInventarioCon(
        D: Double,
        clase: Int,
        alturaCapturada: Double,
        curva: (Double) -> Double,
    ): Double? {
        val altura = if (alturaCapturada > 0 && clase != 2) alturaCapturada else curva(D)
        return if (altura.isFinite() && altura > 0.0) r1(altura) else null
    }

    /**
     * Rounding helpers to 1, 3 and 4 decimals. Math.round sends .5 toward positive infinity.
     * Examples: r3(0.12345) = 0.123 and r1(-0.25) = -0.2.
     */
    fun r1(x: Double): Double = Math.round(x * 10.0) / 10.0
    fun r3(x: Double): Double = Math.round(x * 1000.0) / 1000.0
    fun r4(x: Double): Double = Math.round(x * 10000.0) / 10000.0

    /**
     * Per-unit settings: species code, chosen H-D model number and its coefficients. Only model 7
     * reads coefC.
     */
    data class Unidad(
        val id: String,
        val especieId: String,
        val modeloH: Int,
        val coefA: Double,
        val coefB: Double,
        val coefC: Double = 0.0,
        val area: Double = 0.0,
    ) {
        /** Curva deshabilitada (a=0, b=0): se usa la altura medida o, si no hay, 1.3. */
        val sinCurva get() = coefA == 0.0 && coefB == 0.0
    }

    /**
     * Sale parameters. clase takes r1, r3 and r4 as DAP limits, and calcularArbol uses defGeneral
     * when a tree has no recorded defects.
     */
    data class Venta(
        val id: String,
        val r1: Double = 23.9,
        val r2: Double = 24.0,
        val r3: Double = 29.9,
        val r4: Double = 30.0,
        val defGeneral: Double = 2.0,
    )

    // ===== ALTURA =====
    fun alturaArbol(u: Unidad, D: Double, alturaMedida: Double): Double? = if (u.sinCurva) {
        /**
         * This branch never returns null: a missing measurement falls back to 1.3 m. The curve
         * branch can return null.
         */
        if (alturaMedida > 0) alturaMedida else 1.3
    } else {
        alturaHDOrNull(u.modeloH, D, u.coefA, u.coefB, u.coefC)
    }

    // ===== VOLUMEN =====
    /**
     * Ecuación de la especie evaluada con D (cm) y H (m): modelo2 si D > limDap,
     * si no modelo1. Devuelve null si el resultado no es finito o no es positivo.
     */
    fun volumenTotalOrNull(D: Double, H: Double, esp: Especie): Double? {
        // Bad inputs are rejected up front, so the parser never evaluates with zero, negative or
        // non-finite D or H.
        if (!D.isFinite() || D <= 0.0 || !H.isFinite() || H <= 0.0) return null
        // modelo2 is chosen only when it is non-blank, so LATIFOLIADA_GENERICA (limDap 0, no
        // modelo2) always uses modelo1. For PINUOO, D = 29.9 uses modelo1 and D = 30 uses modelo2.
        val f = if (D > esp.limDap && esp.modelo2.isNotBlank()) esp.modelo2 else esp.modelo1
        // Any parse or evaluation error, such as an unknown symbol, division by zero or ln of a
        // non-positive value, becomes null instead of propagating.
        val vol = runCatching { evalFormulaEstricta(f, D, H) }.getOrNull()
        return vol?.takeIf { it.isFinite() && it > 0.0 }
    }

    /**
     * Non-null variant with no input checks. A negative result is floored at 0, while exceptions
     * from evalFormulaEstricta propagate to the caller.
     */
    fun volumenTotal(D: Double, H: Double, esp: Especie): Double {
        val f = if (D > esp.limDap && esp.modelo2.isNotBlank()) esp.modelo2 else esp.modelo1
        val r = evalFormula(f, D, H)
        return if (r < 0) 0.0 else r
    }

    // ===== DEFECTOS =====
    private data class RangoDefecto(val a1: Int, val a2: Int, val h3: DoubleArray)

    /**
     * Class II defect table. Each row covers a band a1..a2 of rounded estimated heights, and h3
     * holds percentages indexed by rounded commercial height minus 3. The first band is empty, so
     * estimated heights up to 10 always give 0.
     */
    private val DEFECTOS_PIMP = listOf(
        RangoDefecto(0, 10, doubleArrayOf()),
        RangoDefecto(11, 14, doubleArrayOf(58.0, 44.0, 30.0, 24.0, 18.0, 12.0, 6.0)),
        RangoDefecto(15, 20, doubleArrayOf(63.4, 51.2, 39.0, 31.2, 23.4, 15.6, 7.8, 0.0)),
        RangoDefecto(21, 26, doubleArrayOf(73.6, 64.8, 56.0, 49.2, 42.4, 35.6, 28.8, 22.0, 17.6, 13.2, 8.8, 4.4)),
        RangoDefecto(
            27,
            29,
            doubleArrayOf(79.6, 72.8, 66.0, 60.0, 54.6, 48.6, 42.8, 37.0, 32.6, 28.2, 23.8, 19.4, 15.0, 12.0, 9.0, 6.0, 3.0),
        ),
        RangoDefecto(
            30,
            35,
            doubleArrayOf(
                83.2, 77.6, 72.0, 67.2, 62.4, 57.6, 52.8, 48.0, 44.0, 40.0, 36.0, 32.0,
                28.0, 24.8, 21.6, 18.4, 15.2, 12.0, 9.6, 7.2, 4.8, 2.4,
            ),
        ),
        RangoDefecto(
            36,
            41,
            doubleArrayOf(
                85.6, 80.8, 76.0, 71.8, 67.6, 63.4, 59.2, 55.0, 51.4, 47.8, 44.2, 40.6,
                37.0, 33.8, 30.6, 27.4, 24.2, 21.0, 18.4, 15.8, 13.2, 10.6, 8.0, 6.4,
                4.8, 3.2, 1.6,
            ),
        ),
        RangoDefecto(
            42,
            44,
            doubleArrayOf(
                86.8, 82.4, 78.0, 74.0, 70.0, 66.0, 62.0, 58.0, 54.4, 50.8, 47.2, 43.6,
                40.0, 36.8, 33.6, 30.4, 27.2, 24.0, 21.2, 18.4, 15.6, 12.8, 10.0, 8.0,
                6.0, 4.0, 2.0,
            ),
        ),
        RangoDefecto(
            45,
            47,
            doubleArrayOf(
                88.6, 84.8, 81.0, 77.4, 73.8, 70.2, 66.6, 63.0, 59.6, 56.2, 52.8, 49.4,
                46.0, 43.2, 40.4, 37.6, 34.8, 32.0, 29.6, 27.2, 24.8, 22.4, 20.0, 17.8,
                15.6, 13.4, 11.2, 9.0, 7.2, 5.4, 3.6, 1.8,
            ),
        ),
    )

    // fracciones de troza por rango de altura
    private val FRACCIONES_TROZA: List<Pair<IntRange, DoubleArray>> = listOf(
        (0..10) to doubleArrayOf(100.0),
        (11..14) to doubleArrayOf(70.0, 30.0),
        (15..20) to doubleArrayOf(61.0, 39.0),
        (21..26) to doubleArrayOf(44.0, 34.0, 22.0),
        (27..29) to doubleArrayOf(34.0, 29.0, 22.0, 15.0),
        (30..35) to doubleArrayOf(28.0, 24.0, 20.0, 16.0, 12.0),
        (36..41) to doubleArrayOf(24.0, 21.0, 18.0, 16.0, 13.0, 8.0),
        (42..44) to doubleArrayOf(22.0, 20.0, 18.0, 16.0, 14.0, 10.0),
        (45..47) to doubleArrayOf(19.0, 18.0, 17.0, 14.0, 12.0, 11.0, 9.0),
    )

    /**
     * Rounds to the nearest integer, but an exact .5 tie (within 1e-9) goes down. Examples: 14.5
     * becomes 14, 14.51 becomes 15, and -0.5 becomes -1.
     */
    private fun Double.enteroCenso(): Int {
        val base = floor(this)
        // Los empates en .5 se redondean hacia abajo.
        return if (abs(this - base - 0.5) < 1e-9) base.toInt() else floor(this + 0.5).toInt()
    }

    /** Porcentaje de defecto de clase II según la altura estimada y la altura comercial (3 a 34). */
    fun porcentajeClaseII(alturaEstimada: Double, alturaComercial: Double): Double {
        // Estimated heights above 47 match no row and give 0, as do commercial heights outside
        // 3..34. An index past a short row also gives 0. Example: estimated 22.5 rounds to 22
        // (band 21..26), and commercial 5 gives index 2, which is 56.0.
        val alturaRedondeada = alturaEstimada.enteroCenso()
        val h = alturaComercial.enteroCenso()
        if (h !in 3 until 35) return 0.0
        val fila = DEFECTOS_PIMP.firstOrNull { alturaRedondeada in it.a1..it.a2 } ?: return 0.0
        return fila.h3.getOrNull(h - 3) ?: 0.0
    }

    /**
     * Returns the log fractions in percent for the rounded height; each row sums to 100. A height
     * above 47 uses the last row, and one below 0 uses the first.
     */
    private fun fraccionesTroza(H: Double): DoubleArray {
        val h = H.enteroCenso()
        FRACCIONES_TROZA.firstOrNull { h in it.first }?.let { return it.second }
        return when {
            h > 47 -> FRACCIONES_TROZA.last().second
            else -> FRACCIONES_TROZA.first().second
        }
    }

    /** Defecto efectivo en %, ponderado por las fracciones de troza de la altura. */
    fun defectoEfectivo(defecto1: Double, defecto2: Double, defecto3: Double, H: Double): Double {
        // Only the first three fractions weight the three defect inputs, and a missing fraction
        // counts as 0. Example: H = 12 gives 70/30, so defects 10, 20 and 5 give 7 + 6 + 0 = 13%.
        // From 27 m upward the first three fractions sum to less than 100.
        val fr = fraccionesTroza(H)
        fun f(i: Int): Double = if (i < fr.size) fr[i] / 100.0 else 0.0
        return defecto1 * f(0) + defecto2 * f(1) + defecto3 * f(2)
    }

    /** Vol_neto = Vol_tot * (1 - def / 100). */
    fun volumenNeto(volTot: Double, defectoPct: Double): Double = volTot * (1 - defectoPct / 100.0)

    // ===== CLASE =====
    /** 1 si D < r1 ; 3 si D >= r4 ; 2 en otro caso */
    fun clase(D: Double, r1: Double = 23.9, r3: Double = 29.9, r4: Double = 30.0): Int = when {
        // Boundary examples with the defaults: D = 23.9 is class 2 and D = 30.0 is class 3.
        D < r1 -> 1
        D >= r4 -> 3
        else -> 2
    }

    // ===== CÁLCULO COMPLETO DE UN ÁRBOL =====
    data class ArbolResult(
        val dap: Double,
        val altura: Double,
        val clase: Int,
        val volTotal: Double,   // m3
        val defecto: Double,    // %
        val volNeto: Double,    // m3
    )

    /**
     * Per-tree pipeline in order: height, gross volume, defect, net volume. Any null or non-finite
     * step makes the whole result null. Recorded defects are used only when their sum is positive;
     * otherwise the sale's defGeneral applies. Example: zero defects, defGeneral 2.0 and vt 0.5
     * give volNeto 0.49.
     */
    fun calcularArbol(
        D: Double,
        alturaMedida: Double,
        esp: Especie,
        u: Unidad,
        venta: Venta,
        defecto1: Double = 0.0,
        defecto2: Double = 0.0,
        defecto3: Double = 0.0,
    ): ArbolResult? {
        val H = alturaArbol(u, D, alturaMedida) ?: return null
        val vt = volumenTotalOrNull(D, H, esp) ?: return null
        val def = if (defecto1 + defecto2 + defecto3 > 0) {
            defectoEfectivo(defecto1, defecto2, defecto3, H)
        } else {
            venta.defGeneral
        }
        /**
         * A NaN or infinite defect passed by the caller would otherwise reach volumenNeto.
         */
        if (!def.isFinite()) return null
        val vn = volumenNeto(vt, def)
        if (!vn.isFinite()) return null
        /**
         * Volumes are rounded to 4 decimals and the defect to 2. dap and altura are stored as
         * computed; a captured height is not rounded.
         */
        return ArbolResult(
            dap = D,
            altura = H,
            clase = clase(D, venta.r1, venta.r3, venta.r4),
            volTotal = r4(vt),
            defecto = Math.round(def * 100.0) / 100.0,
            volNeto = r4(vn),
        )
    }

    /** DAP válido para censo: >= DAP_MINIMO. */
    fun dapValido(D: Double): Boolean = D >= DAP_MINIMO

    /**
     * A DAP of exactly 10.0 cm passes dapValido.
     */
    const val DAP_MINIMO = 10.0

    // ===== TABLA RODAL =====
    data class ArbolEntrada(val dap: Double, val volTotal: Double, val volNeto: Double)

    /**
     * Only trees with DAP ≥ dapMinTabla enter the table. They are grouped into 2 cm classes keyed
     * by the even lower bound, and the sorted map returns the classes in ascending order. Example:
     * DAP 19.7 gives floor(9.85)*2 = 18, class 18–19.99, with height taken at 19 cm.
     */
    fun tablaRodal(arboles: List<ArbolEntrada>, u: Unidad, dapMinTabla: Double = 18.0): List<ClaseRodal> {
        val bins = sortedMapOf<Int, MutableList<ArbolEntrada>>()
        for (a in arboles) {
            if (a.dap < dapMinTabla) continue
            val ci = (floor(a.dap / 2.0) * 2).toInt()
            bins.getOrPut(ci) { mutableListOf() }.add(a)
        }
        return bins.map { (ci, lst) ->
            val ab = lst.sumOf { 0.785398 * (it.dap / 100.0).pow(2.0) }
            val vt = lst.sumOf { it.volTotal }
            val vn = lst.sumOf { it.volNeto }
            val centro = ci + 1.0
            // Altura H-D evaluada en el centro de la clase.
            val hClase = alturaHDOrNull(u.modeloH, centro, u.coefA, u.coefB, u.coefC) ?: 0.0
            ClaseRodal(ci, ci + 1.99, hClase.roundDecimals(1), lst.size, r3(ab), r3(vt), r3(vn))
        }
    }

    // ===== TABLA RODAL CLASE III =====
    data class ArbolClaseIII(val dap: Double, val volTotal: Double, val defecto: Double)

    /**
     * Unlike tablaRodal, this table has no DAP floor, so every tree is binned. Net volume applies
     * the class's mean defect plus defectoGeneral, clamped to 0..100, to the rounded total volume.
     * Example: defects 10 and 30 with general 2 give 22%, so vt 1.5 gives 1.17.
     */
    fun tablaRodalClaseIII(
        arboles: List<ArbolClaseIII>,
        u: Unidad,
        defectoGeneral: Double,
        curvaAltura: ((Double) -> Double)? = null,
    ): List<ClaseRodal> {
        /**
         * A caller-supplied curve replaces the unit's H-D model. The default maps a failed height
         * to 0.
         */
        val curva: (Double) -> Double = curvaAltura
            ?: { d -> alturaHDOrNull(u.modeloH, d, u.coefA, u.coefB, u.coefC) ?: 0.0 }
        val bins = sortedMapOf<Int, MutableList<ArbolClaseIII>>()
        for (arbol in arboles) {
            val limiteInferior = (floor(arbol.dap / 2.0) * 2).toInt()
            bins.getOrPut(limiteInferior) { mutableListOf() }.add(arbol)
        }
        return bins.map { (limiteInferior, lst) ->
            val areaBasal = lst.sumOf { 0.7854 * (it.dap / 100.0).pow(2.0) }
            val volumenTotal = r4(lst.sumOf { it.volTotal })
            // Never divides by zero, because a bin exists only after a tree has been added to it.
            val defectoPromedio = lst.sumOf { it.defecto.coerceIn(0.0, 100.0) } / lst.size
            val volumenNeto = r4(volumenTotal * (1.0 - (defectoPromedio + defectoGeneral).coerceIn(0.0, 100.0) / 100.0))
            val centro = limiteInferior + 1.0
            ClaseRodal(
                limiteInferior,
                limiteInferior + 1.99,
                r1(curva(centro)),
                lst.size,
                r3(areaBasal),
                volumenTotal,
                volumenNeto,
            )
        }
    }

    // ===== TABLA RODAL GENERAL =====
    data class ArbolRodalGeneral(
        val dap: Double,
        val volTotal: Double,
        val volNetoFueraClaseIII: Double,
        val defecto: Double,
        val clase: Int,
    )

    /**
     * Combines two net-volume sources. Precomputed volNetoFueraClaseIII is summed for every tree
     * whose class is not 3. Class 3 trees get the same mean-defect treatment as in
     * tablaRodalClaseIII. Tree count, basal area and total volume include every tree.
     */
    fun tablaRodalGeneral(
        arboles: List<ArbolRodalGeneral>,
        u: Unidad,
        defectoGeneral: Double,
        curvaAltura: ((Double) -> Double)? = null,
    ): List<ClaseRodal> {
        val curva: (Double) -> Double = curvaAltura
            ?: { d -> alturaHDOrNull(u.modeloH, d, u.coefA, u.coefB, u.coefC) ?: 0.0 }
        val bins = sortedMapOf<Int, MutableList<ArbolRodalGeneral>>()
        for (arbol in arboles) {
            val limiteInferior = (floor(arbol.dap / 2.0) * 2).toInt()
            bins.getOrPut(limiteInferior) { mutableListOf() }.add(arbol)
        }
        return bins.map { (limiteInferior, lst) ->
            val areaBasal = lst.sumOf { 0.7854 * (it.dap / 100.0).pow(2.0) }
            val volumenTotal = r4(lst.sumOf { it.volTotal })
            val volumenNetoFueraClaseIII = lst.filter { it.clase != 3 }.sumOf { it.volNetoFueraClaseIII }
            val clase3 = lst.filter { it.clase == 3 }
            // Skips the averaging, and its division by the size, when a DAP class has no class 3
            // trees.
            val volumenNetoClaseIII = if (clase3.isEmpty()) {
                0.0
            } else {
                val volumenTotalClaseIII = r4(clase3.sumOf { it.volTotal })
                val defectoPromedio = clase3.sumOf { it.defecto.coerceIn(0.0, 100.0) } / clase3.size
                r4(volumenTotalClaseIII * (1.0 - (defectoPromedio + defectoGeneral).coerceIn(0.0, 100.0) / 100.0))
            }
            val centro = limiteInferior + 1.0
            ClaseRodal(
                limiteInferior,
                limiteInferior + 1.99,
                r1(curva(centro)),
                lst.size,
                r3(areaBasal),
                volumenTotal,
                r4(volumenNetoFueraClaseIII + volumenNetoClaseIII),
            )
        }
    }

    /**
     * Same half-up rounding as r1/r3/r4, with a variable number of decimals.
     */
    private fun Double.roundDecimals(dec: Int): Double {
        val f = 10.0.pow(dec.toDouble())
        return Math.round(this * f) / f
    }

    /**
     * One stand-table row: claseSup is the lower bound plus 1.99 (18 gives 19.99), and the volumes
     * are sums of the input tree volumes.
     */
    data class ClaseRodal(
        val claseInf: Int,
        val claseSup: Double,
        val altura: Double,
        val arboles: Int,
        val areaBasal: Double,
        val volTotal: Double,
        val volNeto: Double,
    )

    data class ResumenClase(
        val arboles1: Int,
        val arboles2: Int,
        val arboles3: Int,
        val volNeto1: Double,
        val volNeto2: Double,
        val volNeto3: Double,
    )

    /**
     * Three tree counts and three net-volume totals, the volumes rounded to 3 decimals. Trees
     * whose class is outside 1..3 are not counted.
     */
    fun resumenPorClase(arboles: List<ArbolResult>): ResumenClase = ResumenClase(
        contarClase(arboles, 1), contarClase(arboles, 2), contarClase(arboles, 3),
        r3(volNetoClase(arboles, 1)), r3(volNetoClase(arboles, 2)), r3(volNetoClase(arboles, 3)),
    )

    private fun contarClase(arboles: List<ArbolResult>, c: Int) = arboles.count { it.clase == c }
    private fun volNetoClase(arboles: List<ArbolResult>, c: Int) =
        arboles.filter { it.clase == c }.sumOf { it.volNeto }

    // ===== ESTADÍSTICA =====
    /** Media/Desv/CV/Error%; error% = t * CV / sqrt(n) con t = 2 por defecto. */
    data class EstMuestreo(val media: Double, val desv: Double, val cv: Double, val errorPct: Double)

    /**
     * Uses the sample variance with n - 1. Fewer than two values give all zeros, and a zero mean
     * gives CV 0. Example: values 10, 12 and 14 give mean 12, desv 2, cv 16.667 and error
     * 2*16.667/√3 ≈ 19.245. Rounding happens only at the end.
     */
    fun estadisticaMuestreo(valores: List<Double>, t: Double = 2.0): EstMuestreo {
        val nn = valores.size
        if (nn < 2) return EstMuestreo(0.0, 0.0, 0.0, 0.0)
        val media = valores.average()
        val varz = valores.sumOf { (it - media) * (it - media) } / (nn - 1)
        val desv = sqrt(varz)
        val cv = if (media != 0.0) (desv / media) * 100.0 else 0.0
        val err = t * cv / sqrt(nn.toDouble())
        return EstMuestreo(r3(media), r3(desv), r3(cv), r3(err))
    }

    // ===== EDITOR DE ECUACIONES =====
    fun formulaUsaAltura(formula: String) = Regex("\\bH\\b", RegexOption.IGNORE_CASE).containsMatchIn(formula)
    fun validarFormulaVolumen(formula: String): String? = EquationSyntax.validarVolumen(formula).error

    /** Canonicaliza la ecuación a la sintaxis interna del evaluador (para persistir). */
    fun canonizarFormula(formula: String): String? = EquationSyntax.normalizar(formula).canonica

    /**
     * Evaluador de expresiones matemáticas con variables `D` (DAP cm) y `H`
     * (altura m). Soporta + - * / ^, paréntesis, y ln/log/exp/sqrt. Suficiente
     * para `0.0000282*D^2*H-0.0094`, `0.7854*(D/100)^2*H*0.5`, etc.
     */
    fun evalFormula(formula: String, D: Double, H: Double): Double =
        evalFormulaEstricta(formula, D, H)

    /**
     * Keys are upper-cased to match the Parser, which upper-cases identifiers before lookup. Any
     * parse or evaluation error yields null.
     */
    fun evalFormulaConVariables(formula: String, D: Double, H: Double, extras: Map<String, Double>): Double? {
        val normalizadas = extras.mapKeys { it.key.uppercase() }
        return runCatching { evalFormulaConVariablesEstricta(formula, D, H, normalizadas) }.getOrNull()
    }

    /**
     * Bypasses EquationSyntax. Before parsing, only commas between digits become points, so
     * "0,5*D" becomes "0.5*D". Errors throw.
     */
    fun evalFormulaConVariablesEstricta(
        formula: String, D: Double, H: Double, extras: Map<String, Double>,
    ): Double {
        val normalizada = normalizarDecimales(formula)
        val normalizadas = extras.mapKeys { it.key.uppercase() }
        return Parser(normalizada, D, H, normalizadas).parse()
    }

    /**
     * Returns identifiers other than D, H, PI and the four functions, upper-cased and
     * de-duplicated in order of first appearance. Example: "a*D^2+B1*H+a" gives [A, B1]. These are
     * the names evalFormulaConVariables expects in extras.
     */
    fun variablesRequeridas(formula: String): List<String> {
        val funciones = setOf("LN", "LOG", "EXP", "SQRT")
        return Regex("[A-Za-z][A-Za-z0-9]*").findAll(formula)
            .map { it.value.uppercase() }
            .filterNot { it in setOf("D", "H", "PI") || it in funciones }
            .distinct()
            .toList()
    }

    /**
     * Always canonicalises through EquationSyntax first. A null canonical form throws with its
     * error text or a fallback message, so Parser receives only canonical text here.
     */
    fun evalFormulaEstricta(formula: String, D: Double, H: Double): Double {
        val normalizada = EquationSyntax.normalizar(formula)
        val canonica = normalizada.canonica ?: throw IllegalArgumentException(normalizada.error ?: "No se pudo interpretar la ecuacion.")
        return Parser(canonica, D, H).parse()
    }

    /**
     * The lookbehind and lookahead require digits on both sides, so "1,5" becomes "1.5" while
     * "f(1, 2)" is unchanged.
     */
    private fun normalizarDecimales(formula: String): String =
        formula.replace(Regex("(?<=\\d),(?=\\d)"), ".")

    // ===== MOTOR NUMÉRICO (regresiones H-D) =====
    private fun linfit(xs: DoubleArray, ys: DoubleArray): Pair<Double, Double> {
        // y = A + B*x  (mínimos cuadrados) -> devuelve Pair(A, B)
        val n = xs.size
        var sx = xs.sum(); var sy = ys.sum(); var sxx = 0.0; var sxy = 0.0
        for (i in 0 until n) { sxx += xs[i]*xs[i]; sxy += xs[i]*ys[i] }
        // Closed-form least-squares slope and intercept. If every xs value is equal, the
        // denominator is 0 and the results are not finite. Example: xs 1,2,3 and ys 2,4,6 give b =
        // (84 - 72)/(42 - 36) = 2 and a = (12 - 12)/3 = 0.
        val b = (n*sxy - sx*sy) / (n*sxx - sx*sx)
        val a = (sy - b*sx) / n
        return Pair(a, b)
    }
    /**
     * Pearson correlation. It returns 0 when either series is constant, instead of dividing by
     * zero.
     */
    private fun corr(xs: DoubleArray, ys: DoubleArray): Double {
        val n = xs.size
        val mx = xs.average(); val my = ys.average()
        var num = 0.0; var dx = 0.0; var dy = 0.0
        for (i in 0 until n) { num += (xs[i]-mx)*(ys[i]-my); dx += (xs[i]-mx).pow(2); dy += (ys[i]-my).pow(2) }
        val den = sqrt(dx*dy)
        return if (den == 0.0) 0.0 else num/den
    }
    /**
     * Two-predictor fit through the origin, solved with Cramer's rule on the 2x2 normal equations.
     */
    private fun fit2(x1: DoubleArray, x2: DoubleArray, ys: DoubleArray): Pair<Double, Double> {
        // y = A*x1 + B*x2  (mínimos cuadrados) -> Pair(A, B)
        var s11 = 0.0; var s22 = 0.0; var s12 = 0.0; var sy1 = 0.0; var sy2 = 0.0
        for (i in x1.indices) {
            s11 += x1[i]*x1[i]; s22 += x2[i]*x2[i]; s12 += x1[i]*x2[i]
            sy1 += x1[i]*ys[i]; sy2 += x2[i]*ys[i]
        }
        // det is 0 when x1 and x2 are proportional, and the coefficients are then not finite.
        val det = s11*s22 - s12*s12
        val a = (sy1*s22 - sy2*s12) / det
        val b = (s11*sy2 - s12*sy1) / det
        return Pair(a, b)
    }

    /**
     * Cofactor expansion along the first row.
     */
    private fun det3(m: Array<DoubleArray>): Double =
        m[0][0] * (m[1][1] * m[2][2] - m[1][2] * m[2][1]) -
        m[0][1] * (m[1][0] * m[2][2] - m[1][2] * m[2][0]) +
        m[0][2] * (m[1][0] * m[2][1] - m[1][1] * m[2][0])

    private fun fit3(dap: DoubleArray, h: DoubleArray): Triple<Double, Double, Double> {
        // h = aD + bD^2 + c  (mínimos cuadrados, 3 parámetros): regla de Cramer sobre las
        // ecuaciones normales.
        val n = dap.size.toDouble()
        var sD = 0.0; var sD2 = 0.0; var sD3 = 0.0; var sD4 = 0.0
        var sH = 0.0; var sDH = 0.0; var sD2H = 0.0
        for (i in dap.indices) {
            val d = dap[i]; val hh = h[i]; val d2 = d * d
            sD += d; sD2 += d2; sD3 += d2 * d; sD4 += d2 * d2
            sH += hh; sDH += d * hh; sD2H += d2 * hh
        }
        // The rows are the normal equations for the unknowns in the order a (D), b (D²), c
        // (intercept), matching rhs.
        val m = arrayOf(
            doubleArrayOf(sD2, sD3, sD),
            doubleArrayOf(sD3, sD4, sD2),
            doubleArrayOf(sD, sD2, n),
        )
        val rhs = doubleArrayOf(sDH, sD2H, sH)
        val dd = det3(m)
        // A singular system returns zero coefficients. alturaHD model 7 evaluates those to height
        // 0, and a Unidad holding them counts as sinCurva.
        if (dd == 0.0) return Triple(0.0, 0.0, 0.0)
        val res = DoubleArray(3)
        for (k in 0..2) {
            // Cramer's rule: column k of a copy is replaced with rhs. Copying keeps m intact for
            // the next k.
            val mk = Array(3) { i -> m[i].copyOf() }
            for (i in 0..2) mk[i][k] = rhs[i]
            res[k] = det3(mk) / dd
        }
        return Triple(res[0], res[1], res[2])
    }

    // Correlación %: |Pearson| entre las variables transformadas de cada modelo;
    // para el modelo 7, entre la altura predicha con sus coeficientes y la altura observada.
    fun ajustarModelos(dap: DoubleArray, alt: DoubleArray): List<ModeloAjustado> {
        // Fewer than two points give an empty list, which mejorModelo cannot accept.
        if (dap.size < 2) return emptyList()
        val out = mutableListOf<ModeloAjustado>()
        // Models 1–6 are scored on the linearised pair they were fitted on; model 7 is scored on
        // predicted against observed heights.
        fun ajustarModelosRTransformada(x: DoubleArray, y: DoubleArray): Double = abs(corr(x, y)) * 100
        fun ajustarModelosRAltura(modelo: Int, a: Double, b: Double, c: Double): Double {
            val pred = DoubleArray(dap.size) { alturaHD(modelo, dap[it], a, b, c) }
            return abs(corr(pred, alt)) * 100
        }
        // 1: H = a + bD
        run { val (a,b) = linfit(dap, alt); out.add(ModeloAjustado(1, a, b, 0.0, ajustarModelosRTransformada(dap, alt), NOMBRES_HD[1]!!)) }
        // 2: H = 1.3 + aD + bD2  ->  (H-1.3)/D = a + b D   => x=D, y=(H-1.3)/D
        run {
            // Dividing H - 1.3 = aD + bD² by D leaves a + bD, so a straight-line fit on (D, y)
            // gives a and b.
            val y = DoubleArray(alt.size) { (alt[it] - 1.3) / dap[it] }
            val (a,b) = linfit(dap, y); out.add(ModeloAjustado(2, a, b, 0.0, ajustarModelosRTransformada(dap, y), NOMBRES_HD[2]!!))
        }
        // 3: H = a + b ln D  ->  x=ln D, y=H
        run {
            val x = DoubleArray(dap.size) { ln(dap[it]) }
            val (a,b) = linfit(x, alt); out.add(ModeloAjustado(3, a, b, 0.0, ajustarModelosRTransformada(x, alt), NOMBRES_HD[3]!!))
        }
        // 4: H = 1.3 + (D/(a+bD))^2  ->  D/sqrt(H-1.3) = a + b D
        run {
            // Heights below 1.3 are floored at 1e-4 before the square root, so the transform stays
            // finite.
            val y = DoubleArray(dap.size) { dap[it] / sqrt((alt[it] - 1.3).coerceAtLeast(1e-4)) }
            val (a,b) = linfit(dap, y); out.add(ModeloAjustado(4, a, b, 0.0, ajustarModelosRTransformada(dap, y), NOMBRES_HD[4]!!))
        }
        // 5: H = a + b exp(-0.06D)  ->  x=exp(-0.06D), y=H
        run {
            // The -0.06 rate is fixed, so only a and b are estimated.
            val x = DoubleArray(dap.size) { exp(-0.06 * dap[it]) }
            val (a,b) = linfit(x, alt); out.add(ModeloAjustado(5, a, b, 0.0, ajustarModelosRTransformada(x, alt), NOMBRES_HD[5]!!))
        }
        // 6: H = 1.3 + exp(a + b/(1+D))  ->  ln(H-1.3) = a + b (1/(1+D))
        run {
            val x = DoubleArray(dap.size) { 1.0 / (1 + dap[it]) }
            // Applies the same 1e-4 floor so ln never receives zero or a negative value.
            val y = DoubleArray(alt.size) { ln((alt[it] - 1.3).coerceAtLeast(1e-4)) }
            val (a,b) = linfit(x, y); out.add(ModeloAjustado(6, a, b, 0.0, ajustarModelosRTransformada(x, y), NOMBRES_HD[6]!!))
        }
        // 7: H = aD + bD2 + c (3 parámetros); correlación = Pearson(predichos, observados)
        run {
            // The only model fitted in three parameters; its r is computed from the unrounded
            // coefficients.
            val (a,b,c) = fit3(dap, alt)
            out.add(ModeloAjustado(7, a, b, c, ajustarModelosRAltura(7, a, b, c), NOMBRES_HD[7]!!))
        }
        // Coefficients are rounded to 8 decimals and r to one decimal, after all the r values have
        // been computed.
        return out.map { it.copy(a = it.a.round8(), b = it.b.round8(), c = it.c.round8(), r = Math.round(it.r * 10.0) / 10.0) }
    }

    /**
     * Rounds to 8 decimals, the precision kept for fitted coefficients.
     */
    private fun Double.round8(): Double {
        val f = 1e8
        return Math.round(this * f) / f
    }

    /** Modelo H-D ajustado: coeficientes y correlación en %. */
    data class ModeloAjustado(
        val numero: Int,
        val a: Double, val b: Double, val c: Double,
        val r: Double,
        val nombre: String,
    )

    /**
     * The highest r wins, and a tie keeps the earliest model. An empty list makes !! throw
     * NullPointerException.
     */
    fun mejorModelo(modelos: List<ModeloAjustado>): ModeloAjustado = modelos.maxByOrNull { it.r }!!

    // ===== PARSER INTERNO (recursivo descendente) =====
    private class Parser(
        val s: String,
        val D: Double,
        val H: Double,
        val extras: Map<String, Double> = emptyMap(),
    ) {
        /**
         * Read cursor shared by every parsing method; each Parser instance is meant for one parse
         * call.
         */
        var pos = 0
        /**
         * Precedence from lowest to highest: expr (+, -), term (*, /), pow (^, right-associative),
         * unary, atom. Only whitespace may follow the expression; leftover text throws, quoting up
         * to 12 characters. A non-finite result also throws.
         */
        fun parse(): Double {
            require(D.isFinite()) { "D debe ser un numero finito" }
            require(H.isFinite()) { "H debe ser un numero finito" }
            val value = expr(); skip(); require(pos == s.length) { "Expresion incompleta cerca de '${s.substring(pos).take(12)}'" }; require(value.isFinite()) { "La ecuacion produjo un resultado no finito" }; return value
        }
        /**
         * The NUL sentinel at the end of input matches no operator, so each loop stops there.
         */
        private fun peek() = if (pos < s.length) s[pos] else '\u0000'
        private fun skip() { while (pos < s.length && s[pos].isWhitespace()) pos++ }
        private fun expr(): Double {
            var v = term()
            // Loops so that a chain like 1 - 2 - 3 associates left: (1 - 2) - 3 = -4.
            while (true) when (skip().let { peek() }) {
                '+' -> { pos++; v += term() }
                '-' -> { pos++; v -= term() }
                else -> return v
            }
        }
        private fun term(): Double {
            var v = pow()
            while (true) when (skip().let { peek() }) {
                '*' -> { pos++; v *= pow() }
                '/' -> { pos++; val divisor = pow(); require(divisor != 0.0) { "División entre cero" }; v /= divisor }
                else -> return v
            }
        }
        /**
         * Recursion on the right makes ^ right-associative: 2^3^2 = 2^9 = 512. The base comes from
         * unary, so -2^2 evaluates as (-2)^2 = 4, and 2^-1 = 0.5.
         */
        private fun pow(): Double {
            val b = unary()
            return if (skip().let { peek() } == '^') { pos++; b.pow(pow()) } else b
        }
        /**
         * Signs can stack: "--3" is 3 and "+-3" is -3.
         */
        private fun unary(): Double {
            skip()
            return when (peek()) {
                '-' -> { pos++; -unary() }
                '+' -> { pos++; unary() }
                else -> atom()
            }
        }
        private fun atom(): Double {
            skip()
            val c = peek()
            // Handles a parenthesised subexpression; a missing ')' throws.
            if (c == '(') {
                pos++; val v = expr(); skip()
                require(peek() == ')') { "Falta parentesis de cierre" }
                pos++; return v
            }
            // An identifier is a letter followed by letters or digits. If '(' follows it, possibly
            // after spaces, it is a function call with a case-insensitive name.
            if (c.isLetter()) {
                val sb = StringBuilder()
                while (pos < s.length && s[pos].isLetterOrDigit()) { sb.append(s[pos]); pos++ }
                val id = sb.toString()
                // función seguida de (
                if (skip().let { peek() } == '(') {
                    pos++; val arg = expr(); skip()
                    require(peek() == ')') { "Falta parentesis de cierre" }
                    pos++
                    return when (id.lowercase()) {
                        "ln" -> { require(arg > 0.0) { "ln() necesita un valor mayor que cero" }; ln(arg) }
                        "log" -> { require(arg > 0.0) { "log() necesita un valor mayor que cero" }; log10(arg) }
                        "exp" -> exp(arg)
                        "sqrt" -> { require(arg >= 0.0) { "sqrt() no acepta valores negativos" }; sqrt(arg) }
                        else -> throw IllegalArgumentException("Función desconocida: $id")
                    }
                }
                // Variables are case-insensitive, so d reads D. Other names are looked up in
                // extras by upper-cased key, and a missing one throws.
                return when (id.uppercase()) {
                    "D" -> D
                    "H" -> H
                    "PI" -> PI
                    else -> extras[id.uppercase()] ?: throw IllegalArgumentException("Falta el valor de ${id.uppercase()}")
                }
            }
            return numero()
        }
        private fun numero(): Double {
            val inicio = pos
            var digitos = 0
            while (pos < s.length && s[pos].isDigit()) { pos++; digitos++ }
            if (pos < s.length && s[pos] == '.') {
                pos++
                while (pos < s.length && s[pos].isDigit()) { pos++; digitos++ }
            }
            require(digitos > 0) { "Se esperaba un número en la posición $inicio" }
            if (pos < s.length && (s[pos] == 'e' || s[pos] == 'E')) {
                pos++
                if (pos < s.length && (s[pos] == '+' || s[pos] == '-')) pos++
                val inicioExponente = pos
                while (pos < s.length && s[pos].isDigit()) pos++
                require(pos != inicioExponente) { "Exponente incompleto en la posición $inicio" }
            }
            val texto = s.substring(inicio, pos)
            return texto.toDoubleOrNull() ?: throw IllegalArgumentException("Número mal escrito: $texto")
        }
    }
}
