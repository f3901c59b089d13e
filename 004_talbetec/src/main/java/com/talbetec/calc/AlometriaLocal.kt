/*
 * Fits local biomass equations from felled, sectioned trees and turns volume equations into
 * biomass equations. derivar gives each usable tree a measured biomass (section volume × density ×
 * expansion factor). It fits three log-log power forms by least squares, plus a converted volume
 * equation when one is given, and ranks them by RMSE. convertirEcuacion evaluates a volume
 * expression on inventory trees or on a grid, checks the form factor and monotonicity it implies,
 * and fits a power law to exact synthetic biomasses. Both paths share ols, resolver, estadisticas
 * and num, and the object keeps no mutable state.
 */
package com.talbetec.calc

import java.math.BigDecimal
import java.math.MathContext
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sqrt

object AlometriaLocal {

    /**
     * Minimum number of usable trees before derivar fits anything; below it, derivar returns vacio
     * with an explanation.
     */
    const val MIN_ARBOLES = 10

    // Rango plausible del factor de forma de un fuste.
    private const val FORMA_MIN = 0.15
    /**
     * Inclusive bounds tested by sospecha, both on the raw form factor and on scaled versions of
     * it.
     */
    private const val FORMA_MAX = 1.2

    /**
     * One tree reduced to what fitting needs; biomasaT is volume × density × expansion factor. In
     * convertirEcuacion these rows are synthetic, with empty id and species.
     */
    data class ArbolApeado(
        val id: String,
        val especie: String,
        val dapCm: Double,
        val alturaM: Double,
        val volumenM3: Double,
        val densidad: Double,
        val biomasaT: Double
    )

    /**
     * parametros is the number of regression coefficients and so the size of the normal equations
     * in ols; CONVERSION has 0 because it is never fitted by regression. expresion is only a
     * display template.
     */
    enum class Forma(val etiqueta: String, val expresion: String, val parametros: Int) {
        POTENCIA_DH(
            "Potencial con diámetro y altura",
            "B = a·D^b·H^c",
            3
        ),
        VARIABLE_COMBINADA(
            "Potencial de la variable combinada",
            "B = a·(D²H)^b",
            2
        ),
        POTENCIA_D(
            "Potencial solo con el diámetro",
            "B = a·D^b",
            2
        ),
        CONVERSION(
            "Conversión de la ecuación de volumen",
            "B = ρ·FEB·V(D, H)",
            0
        )
    }

    /**
     * coeficientes holds the back-transformed multiplier a followed by the exponents, or only the
     * density × expansion factor for CONVERSION.
     */
    data class Ajuste(
        val forma: Forma,
        val expresion: String,
        val coeficientes: List<Double>,
        /** Factor de corrección de Baskerville, exp(σ²/2); null si no se aplica. */
        val factorCorreccion: Double?,
        /** Error estándar residual en escala logarítmica. */
        val sigmaLog: Double,
        /** RMSE en toneladas. */
        val rmse: Double,
        /** MAE en toneladas. */
        val mae: Double,
        /** Sesgo en porcentaje del total medido. */
        val sesgoPct: Double,
        val r2: Double,
        val n: Int,
        /** Sesgo por clase diamétrica: (diámetro inicial, n, sesgo medio en toneladas). */
        val sesgoPorClase: List<Triple<Int, Int, Double>>
    )

    data class Comparacion(
        val arboles: Int,
        val biomasaMedidaT: Double,
        val biomasaChaveT: Double,
        val biomasaLocalT: Double
    ) {
        /**
         * Percent deviation of a total from the measured total, e.g. measured 10 t and Chave 12 t
         * give +20%; a measured total of zero gives an infinite or NaN result.
         */
        val desvioChavePct: Double get() = (biomasaChaveT - biomasaMedidaT) / biomasaMedidaT * 100.0
        val desvioLocalPct: Double get() = (biomasaLocalT - biomasaMedidaT) / biomasaMedidaT * 100.0
    }

    /**
     * motivo is non-null whenever no fit is available; the four range fields are 0.0 when there
     * are no trees.
     */
    data class Resultado(
        val estudio: String,
        val especies: List<String>,
        val arboles: List<ArbolApeado>,
        val densidad: Double,
        val fuenteDensidad: String,
        val factorExpansion: Double,
        val ajustes: List<Ajuste>,
        val mejor: Ajuste?,
        val comparacion: Comparacion?,
        val dapMinCm: Double,
        val dapMaxCm: Double,
        val alturaMinM: Double,
        val alturaMaxM: Double,
        val motivo: String?
    )

    /**
     * Deriva una ecuación de biomasa a partir de los árboles seccionados del estudio.
     *
     * La densidad de cada especie la da [densidadDe].
     */
    fun derivar(
        estudio: String,
        arboles: List<ArbolSeccionado>,
        conCorteza: Boolean,
        densidadDe: (String) -> Pair<Double, String>,
        factorExpansion: Double,
        ecuacionVolumen: AjusteVolumen?
    ): Resultado {
        /**
         * Drops trees without a section volume, or with non-positive DBH, total height at or below
         * breast height (1.3 m), or non-positive volume; the log-scale fits need positive D, H and
         * biomass.
         */
        val apeados = arboles.mapNotNull { a ->
            val v = StemSectionEngine.volumenPorSecciones(a, conCorteza) ?: return@mapNotNull null
            val volumen = v.volumenM3
            if (a.dapCm <= 0.0 || a.alturaTotalM <= 1.3 || volumen <= 0.0) return@mapNotNull null
            // The species code is preferred and the name is used only when the code is blank; the
            // same key drives the density lookup and the species list.
            val especieDensidad = a.codigoEspecie.ifBlank { a.especie }
            val densidad = densidadDe(especieDensidad).first
            ArbolApeado(
                id = a.id,
                especie = especieDensidad,
                dapCm = a.dapCm,
                alturaM = a.alturaTotalM,
                volumenM3 = volumen,
                densidad = densidad,
                biomasaT = volumen * densidad * factorExpansion
            )
        }
        /**
         * Trimming and upper-casing make "pinus " and "PINUS" count once, while each ArbolApeado
         * keeps its key untouched.
         */
        val especies = apeados.map { it.especie.trim().uppercase() }.distinct()
        val primera = apeados.firstOrNull()?.especie.orEmpty()
        /**
         * The study-level density is that of the first kept tree's species; CONVERSION applies it
         * to every tree, even in mixed studies. With no trees it is 0.0 with an empty source.
         */
        val (densidad, fuente) = if (primera.isNotBlank()) densidadDe(primera) else 0.0 to ""

        /**
         * This guard also keeps the list non-empty, which the minOf/maxOf calls in the final
         * Resultado require.
         */
        if (apeados.size < MIN_ARBOLES) {
            return vacio(
                estudio, especies, apeados, densidad, fuente, factorExpansion,
                "El estudio tiene ${apeados.size} árboles con volumen medido; se necesitan al " +
                    "menos $MIN_ARBOLES para ajustar y validar una ecuación alométrica."
            )
        }

        val formas = buildList {
            add(Forma.POTENCIA_DH)
            add(Forma.VARIABLE_COMBINADA)
            add(Forma.POTENCIA_D)
            // CONVERSION is only added when a volume equation exists, which the !! in the mapping
            // below depends on.
            if (ecuacionVolumen != null) add(Forma.CONVERSION)
        }

        /**
         * A form whose fit fails yields null and is dropped. Sorting by ascending RMSE makes the
         * first entry the best, though log forms carry leave-one-out RMSE and the conversion
         * carries a floored in-sample RMSE.
         */
        val ajustes = formas.mapNotNull { forma ->
            if (forma == Forma.CONVERSION) {
                conversion(ecuacionVolumen!!, apeados, densidad, factorExpansion)
            } else {
                ajustarEnLogaritmos(forma, apeados)
            }
        }.sortedBy { it.rmse }

        val mejor = ajustes.firstOrNull()
        val comparacion = mejor?.let {
            val real = apeados.sumOf { a -> a.biomasaT }
            val chave = apeados.sumOf { a ->
                // Ecuación pantropical de Chave con la densidad de cada árbol.
                val wd = a.densidad
                // Chave's pantropical equation returns kilograms; dividing by 1000 puts it in
                // tonnes, like biomasaT.
                0.0673 * (wd * a.dapCm * a.dapCm * a.alturaM).pow(0.976) / 1000.0
            }
            val local = apeados.sumOf { a ->
                evaluar(it.expresion, a.dapCm, a.alturaM) ?: 0.0
            }
            Comparacion(apeados.size, real, chave, local)
        }

        return Resultado(
            estudio = estudio,
            especies = especies,
            arboles = apeados,
            densidad = densidad,
            fuenteDensidad = fuente,
            factorExpansion = factorExpansion,
            ajustes = ajustes,
            mejor = mejor,
            comparacion = comparacion,
            dapMinCm = apeados.minOf { it.dapCm },
            dapMaxCm = apeados.maxOf { it.dapCm },
            alturaMinM = apeados.minOf { it.alturaM },
            alturaMaxM = apeados.maxOf { it.alturaM },
            motivo = if (mejor == null) "Ninguna forma pudo ajustarse con estos árboles." else null
        )
    }

    /**
     * Evalúa la expresión con D y H. Devuelve null si no da un número finito y no negativo.
     */
    fun evaluar(expresion: String, dapCm: Double, alturaM: Double): Double? {
        // No extra variables are supplied, so only D and H are bound. Zero is accepted here,
        // unlike in convertirEcuacion's point filter.
        val v = CensoEngine.evalFormulaConVariables(expresion, dapCm, alturaM, emptyMap())
        return v?.takeIf { !it.isInfinite() && !it.isNaN() && it >= 0.0 }
    }

    /**
     * Convierte una ecuación de volumen a biomasa (B = ρ·FEB·V), ajusta una potencial que la
     * reproduce y diagnostica sus unidades y su comportamiento en el dominio.
     */
    fun convertirEcuacion(
        expresion: String,
        densidad: Double,
        fuenteDensidad: String,
        factorExpansion: Double,
        dominio: Dominio,
        /** Pares (D cm, H m) de los árboles reales del inventario, si los hay. */
        arbolesReales: List<Pair<Double, Double>> = emptyList()
    ): Conversion {
        // Strips a leading "V =" or "V(D,H) =", so "V(D,H) = 0.00005*D^2*H" becomes
        // "0.00005*D^2*H".
        val limpia = expresion.trim()
            .replace(Regex("^[Vv]\\s*(\\([^)]*\\))?\\s*="), "")
            .trim()

        // Every early rejection returns the cleaned equation with null fits, empty text fields and
        // the given diagnosis.
        fun conversionVacia(error: String, diag: Diagnostico) = Conversion(
            ecuacionVolumen = limpia,
            densidad = densidad,
            fuenteDensidad = fuenteDensidad,
            factorExpansion = factorExpansion,
            algebraica = "",
            potencial = null,
            desvioMedioPct = null,
            desvioMaximoPct = null,
            desvioChavePct = null,
            dominio = dominio,
            puntos = "",
            diagnostico = diag,
            error = error
        )

        // Las variables que no son el diámetro ni la altura no pueden evaluarse: la ecuación se rechaza.
        val ajenas = CensoEngine.variablesRequeridas(limpia)
            .filter { it.uppercase() !in setOf("D", "H", "PI") }
        val usaAltura = CensoEngine.formulaUsaAltura(limpia)
        // Diagnosis for rejections made before any point is evaluated: zero points and no form
        // factor.
        val diagVacio = Diagnostico(0, 0, null, false, false, usaAltura, null)
        if (limpia.isBlank()) {
            return conversionVacia("La ecuación está vacía.", diagVacio)
        }
        if (ajenas.isNotEmpty()) {
            return conversionVacia(
                "La ecuación usa variables que no son D ni H: ${ajenas.joinToString(", ")}. " +
                    "Para convertirla deben sustituirse por su valor.", diagVacio)
        }

        // Se prefieren los árboles reales válidos (al menos 20); si faltan, una malla del dominio.
        val reales = arbolesReales.filter { (d, h) -> d > 0.0 && h > 1.3 }
        // At least 20 valid inventory trees are needed to use them; otherwise the grid has 15×15 =
        // 225 points when H is used, or 15 points otherwise.
        val puntos = if (reales.size >= 20) reales else malla(dominio, usaAltura)
        val origen = if (reales.size >= 20) "los ${reales.size} árboles del inventario"
            else "una malla de ${puntos.size} combinaciones de diámetro y altura del dominio"

        val evaluados = puntos.map { (d, h) ->
            CensoEngine.evalFormulaConVariables(limpia, d, h, emptyMap())
        }
        // Keeps only points with a finite, strictly positive volume, because the synthetic
        // biomasses are later fitted in log scale.
        val indicesValidos = evaluados.indices.filter {
            evaluados[it]?.let { v -> !v.isInfinite() && !v.isNaN() && v > 0.0 } == true
        }

        // Factor de forma que implica la ecuación en los puntos: V = factor·π/4·D²·H.
        val factores = indicesValidos.map { i ->
            val (d, h) = puntos[i]
            // D is converted from cm to m. Example: D=30, H=20, V=0.7 gives a cylinder of
            // π/4·0.09·20 ≈ 1.414 m³ and a factor ≈ 0.495.
            evaluados[i]!! / (PI / 4.0 * (d / 100.0).pow(2) * h)
        }.sorted()
        // Index size/2 picks the upper middle for even counts, e.g. the third of four sorted
        // factors.
        val medianaForma = factores.getOrNull(factores.size / 2)
        val sospechada = medianaForma?.let { sospecha(it, limpia) }

        // Monotonía; una ecuación que no usa H se da por creciente con la altura.
        val creceConElDiametro = crece(limpia, dominio, porDiametro = true)
        val creceConLaAltura = !usaAltura || crece(limpia, dominio, porDiametro = false)
        val diagnostico = Diagnostico(
            puntosEvaluados = puntos.size,
            puntosInvalidos = puntos.size - indicesValidos.size,
            factorDeFormaMediano = medianaForma,
            creceConElDiametro = creceConElDiametro,
            creceConLaAltura = creceConLaAltura,
            usaAltura = usaAltura,
            unidadesSospechosas = sospechada?.first,
            correccionSugerida = sospechada?.second
        )

        // The rejection here still carries the full diagnosis, so the caller can see why no point
        // was valid.
        if (indicesValidos.isEmpty()) {
            return conversionVacia(
                "La ecuación no da ningún volumen positivo en el dominio.", diagnostico
            )
        }
        // Example: density 0.5 and expansion factor 1.3 give "0.65*(expr)", an exact algebraic
        // biomass equation.
        val factorConversion = densidad * factorExpansion
        val algebraica = "${num(factorConversion)}*($limpia)"

        // Árboles sintéticos: biomasa exacta (sin error de modelo) sobre los puntos evaluables.
        val sinteticos = indicesValidos.map { i ->
            val (d, h) = puntos[i]
            // volumenM3 recovers the evaluated volume by undoing the multiplication.
            val biomasa = evaluados[i]!! * factorConversion
            ArbolApeado(
                id = "",
                especie = "",
                dapCm = d,
                alturaM = h,
                volumenM3 = biomasa / factorConversion,
                densidad = densidad,
                biomasaT = biomasa
            )
        }

        // Ajuste potencial que reproduce el comportamiento de la ecuación.
        val forma = if (usaAltura) Forma.POTENCIA_DH else Forma.POTENCIA_D
        // No Baskerville factor is applied here, because the synthetic biomasses carry no model
        // error. The errors below are in-sample, not leave-one-out.
        val potencial = ols(forma, sinteticos)?.let { l ->
            val a = exp(l.beta[0])
            val expr = if (usaAltura) {
                "${num(a)}*D^${num(l.beta[1])}*H^${num(l.beta[2])}"
            } else {
                "${num(a)}*D^${num(l.beta[1])}"
            }
            val errores = sinteticos.map { (evaluar(expr, it.dapCm, it.alturaM) ?: 0.0) - it.biomasaT }
            estadisticas(forma, expr, listOf(a) + l.beta.drop(1), null, l.see, errores, sinteticos)
        }

        // Desvío del ajuste potencial frente a la conversión algebraica, en los puntos evaluados.
        val desvios = potencial?.let { p ->
            sinteticos.map { abs((evaluar(p.expresion, it.dapCm, it.alturaM) ?: 0.0) / it.biomasaT - 1.0) * 100.0 }
        }
        // Compares the Chave total with the exact synthetic total. The result is only reported
        // when the equation uses H.
        val desvioChave = sinteticos.sumOf { a ->
            0.0673 * (a.densidad * a.dapCm * a.dapCm * a.alturaM).pow(0.976) / 1000.0
        }.let { chave ->
            val real = sinteticos.sumOf { it.biomasaT }
            if (real > 0.0) (chave - real) / real * 100.0 else null
        }

        return Conversion(
            ecuacionVolumen = limpia,
            densidad = densidad,
            fuenteDensidad = fuenteDensidad,
            factorExpansion = factorExpansion,
            algebraica = algebraica,
            potencial = potencial,
            desvioMedioPct = desvios?.average(),
            desvioMaximoPct = desvios?.maxOrNull(),
            desvioChavePct = if (desvioChave != null && usaAltura) desvioChave else null,
            dominio = dominio,
            puntos = origen,
            diagnostico = diagnostico,
            error = null
        )
    }

    /** Rango de diámetros y alturas en que se evalúa la ecuación. */
    data class Dominio(
        val dapMinCm: Double,
        val dapMaxCm: Double,
        val alturaMinM: Double,
        val alturaMaxM: Double
    )

    data class Conversion(
        val ecuacionVolumen: String,
        val densidad: Double,
        val fuenteDensidad: String,
        val factorExpansion: Double,
        val algebraica: String,
        val potencial: Ajuste?,
        val desvioMedioPct: Double?,
        val desvioMaximoPct: Double?,
        val desvioChavePct: Double?,
        val dominio: Dominio,
        val puntos: String,
        val diagnostico: Diagnostico,
        /** Si no es null, la conversión no pudo realizarse y este es el motivo. */
        val error: String?
    )

    /**
     * Qué implica la ecuación de volumen en el dominio evaluado.
     */
    data class Diagnostico(
        val puntosEvaluados: Int,
        val puntosInvalidos: Int,
        /** Factor de forma mediano que la ecuación implica: V = factor·π/4·D²·H. */
        val factorDeFormaMediano: Double?,
        val creceConElDiametro: Boolean,
        val creceConLaAltura: Boolean,
        /** Si la expresión usa H. */
        val usaAltura: Boolean,
        /** Explicación en lenguaje llano cuando hay señales de unidades incorrectas. */
        val unidadesSospechosas: String?,
        /** Expresión con la corrección aplicada, si se detectó y se puede corregir sola. */
        val correccionSugerida: String? = null
    )

    /**
     * 15 evenly spaced diameters, ends included; e.g. 10–80 cm gives steps of 5 cm. If min equals
     * max, every point coincides.
     */
    private fun malla(dominio: Dominio, usaAltura: Boolean): List<Pair<Double, Double>> {
        val n = 15
        val ds = List(n) { dominio.dapMinCm + (dominio.dapMaxCm - dominio.dapMinCm) * it / (n - 1) }
        // Si la expresión no usa H, una sola altura de referencia basta: la malla no necesita 2D.
        val hs = if (usaAltura) {
            List(n) { dominio.alturaMinM + (dominio.alturaMaxM - dominio.alturaMinM) * it / (n - 1) }
        } else {
            listOf((dominio.alturaMinM + dominio.alturaMaxM) / 2.0)
        }
        return ds.flatMap { d -> hs.map { h -> d to h } }
    }

    /** ¿No decrece con una variable manteniendo la otra fija? Barre la variable por su dominio. */
    private fun crece(expresion: String, dominio: Dominio, porDiametro: Boolean): Boolean {
        // Four fixed values of the other variable, at 0, 1/3, 2/3 and the end of its range, each
        // with a 12-point sweep. The result is true only if every series is finite and
        // non-decreasing within 1e-12.
        val n = 12
        // Varias alturas (o diámetros) fijas, para no concluir por un solo punto casual.
        return List(4) { j ->
            if (porDiametro) {
                dominio.alturaMinM + (dominio.alturaMaxM - dominio.alturaMinM) * j / 3.0
            } else {
                dominio.dapMinCm + (dominio.dapMaxCm - dominio.dapMinCm) * j / 3.0
            }
        }.all { fijo ->
            val serie = List(n) { i ->
                val barrida = if (porDiametro) {
                    dominio.dapMinCm + (dominio.dapMaxCm - dominio.dapMinCm) * i / (n - 1)
                } else {
                    dominio.alturaMinM + (dominio.alturaMaxM - dominio.alturaMinM) * i / (n - 1)
                }
                if (porDiametro) {
                    CensoEngine.evalFormulaConVariables(expresion, barrida, fijo, emptyMap())
                } else {
                    CensoEngine.evalFormulaConVariables(expresion, fijo, barrida, emptyMap())
                }
            }
            // Any null or non-finite value fails the check first, so the !! in the pairwise
            // comparison never meets null.
            serie.all { it != null && !it.isInfinite() && !it.isNaN() } &&
                serie.zipWithNext().all { (a, b) -> b!! >= a!! - 1e-12 }
        }
    }

    /**
     * Detecta un factor de forma implausible y, cuando reconoce un error de escala típico,
     * sugiere la expresión corregida. Devuelve null si el factor es plausible.
     */
    private fun sospecha(f: Double, expresion: String): Pair<String, String?>? {
        // Matches D or d only as a standalone token, not inside names such as DAP. Replacements
        // always write an uppercase D.
        val varD = Regex("(?<![A-Za-z0-9_])[Dd](?![A-Za-z0-9_])")
        val componente = "El factor de forma resultante es ${num3(f)}"
        // Branch order matters, and the scaled ranges do not overlap. f in 1500–12000 suggests
        // metres (D² is 10⁴ too large), 150–1200 suggests dm³, and 0.0015–0.012 suggests
        // millimetres. Example: f=4500 gives 0.45, so D is rewritten as (D/100).
        return when {
            f in FORMA_MIN..FORMA_MAX -> null
            f / 10000 in FORMA_MIN..FORMA_MAX ->
                "$componente, unas diez mil veces mayor que el de un fuste real (0.3 a 0.6): la ecuación " +
                    "parece esperar el diámetro en metros y no en centímetros." to
                    expresion.replace(varD, "(D/100)")
            f / 1000 in FORMA_MIN..FORMA_MAX ->
                "$componente, unas mil veces mayor que el de un fuste real (0.3 a 0.6): la ecuación " +
                    "parece devolver el volumen en decímetros cúbicos y no en metros cúbicos." to
                    "($expresion)/1000"
            f * 100 in FORMA_MIN..FORMA_MAX ->
                "$componente, unas cien veces menor que el de un fuste real (0.3 a 0.6): la ecuación " +
                    "parece esperar el diámetro en milímetros y no en centímetros." to
                    expresion.replace(varD, "(D*10)")
            // Implausible factors that no scale rule explains get an explanation but no automatic
            // correction.
            f < FORMA_MIN ->
                "$componente, demasiado bajo para un fuste (0.3 a 0.6): deben revisarse " +
                    "las unidades de la ecuación." to null
            else ->
                "$componente, demasiado alto para un fuste (0.3 a 0.6): deben revisarse " +
                    "las unidades de la ecuación." to null
        }
    }

    /** Tres cifras significativas, sin notación científica. */
    private fun num3(v: Double): String =
        BigDecimal(v).round(MathContext(3)).stripTrailingZeros().toPlainString()

    // ── Regresión en logaritmos ──────────────────────────────────────────────────────────

    private fun columnas(forma: Forma, dapCm: Double, alturaM: Double): DoubleArray = when (forma) {
        // Design row with an intercept column of 1 and log-transformed predictors, so each power
        // law is linear in logs.
        Forma.POTENCIA_DH -> doubleArrayOf(1.0, ln(dapCm), ln(alturaM))
        Forma.VARIABLE_COMBINADA -> doubleArrayOf(1.0, ln(dapCm * dapCm * alturaM))
        Forma.POTENCIA_D -> doubleArrayOf(1.0, ln(dapCm))
        Forma.CONVERSION -> DoubleArray(0)
    }

    /**
     * beta holds the log-scale coefficients and see the residual standard error.
     */
    private class Lineal(val beta: DoubleArray, val see: Double)

    /**
     * Builds the normal equations XᵀXβ = Xᵀy with y = ln(biomass). More trees than parameters are
     * required so that the n−p denominator stays positive.
     */
    private fun ols(forma: Forma, arboles: List<ArbolApeado>): Lineal? {
        val p = forma.parametros
        if (arboles.size <= p) return null
        val xtx = Array(p) { DoubleArray(p) }
        val xty = DoubleArray(p)
        for (a in arboles) {
            val x = columnas(forma, a.dapCm, a.alturaM)
            val y = ln(a.biomasaT)
            for (i in 0 until p) {
                xty[i] += x[i] * y
                for (j in 0 until p) xtx[i][j] += x[i] * x[j]
            }
        }
        val beta = resolver(xtx, xty) ?: return null
        var rss = 0.0
        for (a in arboles) {
            val x = columnas(forma, a.dapCm, a.alturaM)
            val y = ln(a.biomasaT)
            var ajuste = 0.0
            for (i in 0 until p) ajuste += beta[i] * x[i]
            val residuo = y - ajuste
            rss += residuo * residuo
        }
        /**
         * Residual standard error sqrt(RSS/(n−p)); e.g. RSS 0.36 with 12 trees and 3 parameters
         * gives 0.2.
         */
        return Lineal(beta, sqrt(rss / (arboles.size - p)))
    }

    /**
     * Gauss–Jordan elimination with partial pivoting on the augmented matrix. It returns null for
     * a near-zero pivot, e.g. when every tree has the same diameter and ln D duplicates the
     * intercept column.
     */
    private fun resolver(a: Array<DoubleArray>, b: DoubleArray): DoubleArray? {
        val n = b.size
        val m = Array(n) { i -> DoubleArray(n + 1) { j -> if (j < n) a[i][j] else b[i] } }
        for (c in 0 until n) {
            val piv = (c until n).maxByOrNull { abs(m[it][c]) } ?: return null
            if (abs(m[piv][c]) < 1e-12) return null
            // Swaps the pivot row into place.
            m[c] = m[piv].also { m[piv] = m[c] }
            // Every other row is eliminated, not only those below, so the matrix ends up diagonal
            // and each unknown is its last column divided by its diagonal.
            for (r in 0 until n) {
                if (r == c) continue
                val f = m[r][c] / m[c][c]
                for (j in c..n) m[r][j] -= f * m[c][j]
            }
        }
        return DoubleArray(n) { m[it][n] / m[it][it] }
    }

    private fun prediccion(forma: Forma, l: Lineal, dapCm: Double, alturaM: Double): Double {
        val x = columnas(forma, dapCm, alturaM)
        var logBiomasa = 0.0
        for (i in x.indices) logBiomasa += l.beta[i] * x[i]
        // Back-transform with the Baskerville factor exp(see²/2); see=0.2 multiplies by about
        // 1.0202.
        return exp(logBiomasa + l.see * l.see / 2.0)
    }

    /**
     * Coefficients come from the full fit. The error of each tree comes from a refit without it
     * (leave-one-out), which costs n+1 fits.
     */
    private fun ajustarEnLogaritmos(forma: Forma, arboles: List<ArbolApeado>): Ajuste? {
        val ajuste = ols(forma, arboles) ?: return null
        val errores = arboles.indices.mapNotNull { i ->
            val sin = ols(forma, arboles.filterIndexed { j, _ -> j != i }) ?: return@mapNotNull null
            prediccion(forma, sin, arboles[i].dapCm, arboles[i].alturaM) - arboles[i].biomasaT
        }
        // If any leave-one-out refit fails, the whole form is rejected; this also keeps errores
        // aligned with arboles for estadisticas.
        if (errores.size < arboles.size) return null
        val cf = exp(ajuste.see * ajuste.see / 2.0)
        // The correction factor is folded into a, so evaluating the expression yields corrected
        // biomass directly.
        val a = exp(ajuste.beta[0]) * cf
        val expr = when (forma) {
            Forma.POTENCIA_DH -> "${num(a)}*D^${num(ajuste.beta[1])}*H^${num(ajuste.beta[2])}"
            Forma.VARIABLE_COMBINADA -> "${num(a)}*(D^2*H)^${num(ajuste.beta[1])}"
            Forma.POTENCIA_D -> "${num(a)}*D^${num(ajuste.beta[1])}"
            Forma.CONVERSION -> ""
        }
        return estadisticas(forma, expr, listOf(a) + ajuste.beta.drop(1), cf, ajuste.see, errores, arboles)
    }

    // ── Conversión de la ecuación de volumen ─────────────────────────────────────────────

    private fun conversion(
        volumen: AjusteVolumen,
        arboles: List<ArbolApeado>,
        densidad: Double,
        factorExpansion: Double
    ): Ajuste? {
        // The non-local return inside the map below makes conversion return null as soon as one
        // tree cannot be evaluated. The later !! relies on that.
        if (!volumen.valido) return null
        val factor = densidad * factorExpansion
        val expresion = "${num(factor)}*(${volumen.expresionAplicable})"
        val errores = arboles.map { a ->
            (evaluar(expresion, a.dapCm, a.alturaM) ?: return null) - a.biomasaT
        }
        // Residuos en escala logarítmica, para la sigma.
        val resLog = arboles.map { a ->
            val logMedido = ln(a.biomasaT)
            // Zero is allowed by evaluar, so it is raised to 1e-12 before the logarithm.
            val logAjustado = ln((evaluar(expresion, a.dapCm, a.alturaM)!!).coerceAtLeast(1e-12))
            logMedido - logAjustado
        }
        val sigma = sqrt(resLog.sumOf { it * it } / (arboles.size - 1).coerceAtLeast(1))
        val base = estadisticas(Forma.CONVERSION, expresion, listOf(factor), null, sigma, errores, arboles)
        // El RMSE validado de la ecuación de volumen, pasado a biomasa, actúa como mínimo.
        val rmseCert = volumen.rmseAplicable.takeIf { !it.isInfinite() && !it.isNaN() }?.times(factor)
        // Example: rmseAplicable 0.05 m³ × factor 0.65 gives 0.0325 t. With an in-sample RMSE of
        // 0.02, 0.0325 is reported.
        return base.copy(rmse = maxOf(rmseCert ?: base.rmse, base.rmse))
    }

    /**
     * Errors are predicted minus measured, in tree order, so a positive bias means overestimation.
     * Every mean divides by the tree count.
     */
    private fun estadisticas(
        forma: Forma,
        expresion: String,
        coeficientes: List<Double>,
        factorCorreccion: Double?,
        sigmaLog: Double,
        errores: List<Double>,
        arboles: List<ArbolApeado>
    ): Ajuste {
        val n = arboles.size
        val real = arboles.sumOf { it.biomasaT }
        val medioReal = real / n
        val rmse = sqrt(errores.sumOf { it * it } / n)
        val mae = errores.sumOf { abs(it) } / n
        val sesgo = errores.sum() / n
        val ssRes = errores.sumOf { it * it }
        val ssTot = arboles.sumOf { (it.biomasaT - medioReal) * (it.biomasaT - medioReal) }
        // R² is 0 when all measured biomasses are equal.
        val r2 = if (ssTot > 0) 1.0 - ssRes / ssTot else 0.0
        // Trees fall into 10 cm classes by truncation; D=27.4 goes to class 20.
        val clases = arboles.indices.groupBy { ((arboles[it].dapCm / 10.0).toInt()) * 10 }
            .toSortedMap()
            .map { (inicio, idx) -> Triple(inicio, idx.size, idx.sumOf { errores[it] } / idx.size) }
        return Ajuste(
            forma = forma,
            expresion = expresion,
            coeficientes = coeficientes,
            factorCorreccion = factorCorreccion,
            sigmaLog = sigmaLog,
            rmse = rmse,
            mae = mae,
            sesgoPct = sesgo / medioReal * 100.0,
            r2 = r2,
            n = n,
            sesgoPorClase = clases
        )
    }

    /**
     * Ten significant digits in plain notation, for coefficients embedded in expressions that
     * evaluar parses.
     */
    private fun num(v: Double): String =
        BigDecimal(v).round(MathContext(10)).stripTrailingZeros().toPlainString()

    /**
     * The result without fits; each range field defaults to 0.0 when the tree list is empty.
     */
    private fun vacio(
        estudio: String,
        especies: List<String>,
        arboles: List<ArbolApeado>,
        densidad: Double,
        fuente: String,
        factorExpansion: Double,
        motivo: String
    ) = Resultado(
        estudio, especies, arboles, densidad, fuente, factorExpansion,
        ajustes = emptyList(), mejor = null, comparacion = null,
        dapMinCm = arboles.minOfOrNull { it.dapCm } ?: 0.0,
        dapMaxCm = arboles.maxOfOrNull { it.dapCm } ?: 0.0,
        alturaMinM = arboles.minOfOrNull { it.alturaM } ?: 0.0,
        alturaMaxM = arboles.maxOfOrNull { it.alturaM } ?: 0.0,
        motivo = motivo
    )
}
