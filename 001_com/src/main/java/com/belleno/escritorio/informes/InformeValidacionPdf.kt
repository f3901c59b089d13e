/*
 * Builds a Spanish-language PDF report from comparison results that are already computed, setting
 * the program's own calculation engine against R. generar is the only entry point. It reads the
 * result's program versions, its comparison list, its per-case grouping and its match count. It
 * then calls the PdfApa builder once per heading, paragraph and table, in the order they should
 * appear, and saves the file last. The case-name prefixes in FUNCIONES fill the sources table, and
 * valor, cientifico and tolerancia turn doubles into table text.
 */
package com.belleno.escritorio.informes

import com.belleno.escritorio.validacion.Validacion
import com.talbetec.informes.PdfApa
import java.io.File
import java.math.BigDecimal
import java.math.MathContext
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.pow

/**
 * Reporte de [com.belleno.escritorio.validacion.Validacion] comparando el
 * motor de cálculo de BelleNo con R. Los resultados vienen ya calculados;
 * este objeto solo los acomoda en el PDF tipo APA, con un resumen por caso y el
 * detalle comparado por magnitud.
 */
object InformeValidacionPdf {

    /** Función de R usada por cada caso, para el método. */
    private val FUNCIONES: List<Pair<String, String>> = listOf(
        "Distribuciones" to "pt, pchisq, pf, qt y pnorm (stats)",
        "Regresión lineal" to
            "lm y cooks.distance (stats); Breusch-Pagan de Koenker y Jarque-Bera programados en R",
        "Regresión logarítmica" to
            "lm (stats); factor de inflación de la varianza con un segundo lm",
        "Regresión ponderada" to "lm con pesos y logLik (stats)",
        "Modelo mixto" to "lme y gls por REML (nlme)",
        "Distribución de Weibull" to "fitdistr (MASS); ks.test exacto (stats)",
        "Curva guía de Chapman" to "nls con el algoritmo PORT (stats)",
        "Curva guía de Schumacher" to "nls con el algoritmo PORT (stats)",
        "Muestreo aleatorio" to "mean, sd y diff (base)",
        "Estimadores de razón" to
            "fórmulas de Cochran programadas en R; lm para la pendiente",
        "Muestreo por conglomerados" to
            "aov (stats) para la correlación intraclase; fórmula de Cochran en R",
        "Muestreo doble para" to "fórmula de Cochran programada en R",
        "Muestreo doble con" to "lm (stats) y fórmula de Cochran en R",
        "Muestreo de Bitterlich" to "tapply (base) sobre los árboles de cada punto",
        "Remedición" to
            "clasificación de cada árbol y fórmulas de Sheil y de Beers programadas en R",
    )

    /**
     * Reads r without changing it. The builder accumulates content in call order, so moving a
     * block of calls moves that section in the document, and nothing reaches destino until guardar
     * at the end.
     */
    fun generar(destino: File, r: Validacion.Resultado) {
        // The date is formatted with a Spanish locale, so the month name comes out in Spanish,
        // spelled out between the literal 'de' words.
        val fecha = LocalDate.now().format(
            DateTimeFormatter.ofPattern("d 'de' MMMM 'de' yyyy", Locale("es")),
        )
        // programas is a list of name–version pairs; toMap keeps the last pair if a name repeats.
        // If there is no entry named R, orEmpty leaves the version blank in the title, the summary
        // and the R citation instead of failing.
        val version = r.programas.toMap()["R"].orEmpty()
        val pdf = PdfApa("Validación del motor de cálculo de BelleNo frente a R", fecha = fecha)
        pdf.portada("BelleNo 0.59.2 comparado con R $version")

        // total counts every comparison across all cases, while porCaso.size counts cases. The
        // summary and the conclusion both compare r.coinciden with total to decide whether
        // everything matched.
        val total = r.comparaciones.size
        val porCaso = r.porCaso

        // ---- Resumen ----
        pdf.nivel1("Resumen")
        // The summary wording branches. If every magnitude matched it states the full count;
        // otherwise it gives the matched count out of total and points to the tables.
        pdf.parrafo(
            "Se recalcularon con BelleNo ${Redaccion.entero(total)} magnitudes de " +
                "${Redaccion.entero(porCaso.size)} casos de biometría y muestreo forestal que R " +
                "$version resolvió con sus propias funciones. " +
                (if (r.coinciden == total) {
                    "Las ${Redaccion.entero(total)} coinciden dentro de la tolerancia de cada una."
                } else {
                    "Coinciden ${Redaccion.entero(r.coinciden)} de ${Redaccion.entero(total)}; " +
                        "las que no coinciden se señalan en las tablas."
                }) +
                " Los casos cubren las distribuciones de probabilidad, la regresión lineal, " +
                "logarítmica y ponderada con su diagnóstico, el modelo mixto, la distribución " +
                "diamétrica de Weibull, las curvas guía de índice de sitio, los estimadores de " +
                "muestreo de Cochran y de Bitterlich, y la remedición de parcelas permanentes.",
            false,
        )

        // ---- Propósito ----
        pdf.nivel1("Propósito")
        pdf.parrafo(
            "Un programa de biometría forestal tiene que poder demostrar que sus cuentas son las " +
                "de los libros. Este documento lo hace comparando el motor de BelleNo con R, el " +
                "entorno estadístico de referencia en la investigación forestal, sobre los mismos " +
                "datos. La comparación es reproducible: el guion de R y las tablas viajan dentro del " +
                "programa, y cualquiera puede volver a correrlos y obtener las mismas referencias.",
        )

        // ---- Método ----
        pdf.nivel1("Método")
        pdf.nivel2("Datos")
        pdf.parrafo(
            "R generó diez tablas de prueba con semillas fijas (set.seed), las escribió en " +
                "archivos CSV y las volvió a leer antes de calcular, de modo que R y BelleNo " +
                "trabajan sobre exactamente los mismos números. Las tablas imitan datos de campo: " +
                "árboles con diámetro, altura y volumen agrupados en parcelas; diámetros para la " +
                "distribución; edades y alturas dominantes; parcelas de un muestreo sistemático; " +
                "pares de una variable auxiliar; subparcelas de conglomerados de tamaño desigual; " +
                "unidades de un muestreo doble; puntos de Bitterlich, y tres mediciones de cinco " +
                "parcelas permanentes con árboles muertos, cortados e ingresos.",
        )
        pdf.nivel2("Referencias")
        pdf.parrafo(
            "Cada magnitud se calculó en R con las funciones que la comunidad usa para ese fin. " +
                "Donde R no trae la prueba hecha (el estadístico de Breusch-Pagan en la versión " +
                "de Koenker, el de Jarque-Bera, los estimadores de Cochran y la remedición), la " +
                "fórmula de libro se programó en R aparte, sin copiar nada del código de " +
                "BelleNo. La Tabla 1 resume la fuente de cada caso.",
        )
        // Each case name is matched to the first FUNCIONES entry whose key it starts with. That is
        // why keys such as "Muestreo doble para" and "Muestreo doble con" must differ before the
        // shared text ends. A case with no matching prefix shows "—". The table note lists every
        // program and version pair joined by semicolons.
        pdf.tabla(
            "Fuente de la referencia de cada caso",
            listOf("Caso", "Funciones de R"),
            porCaso.keys.map { caso ->
                listOf(caso, FUNCIONES.firstOrNull { caso.startsWith(it.first) }?.second ?: "—")
            },
            nota = "Versiones: " + r.programas.joinToString("; ") { (p, v) -> "$p $v" } +
                ".",
        )
        pdf.nivel2("Criterio de coincidencia")
        // This paragraph and the next describe the tolerance policy in prose only. The tolerances
        // actually applied come with each reference and are printed by tolerancia.
        pdf.parrafo(
            "Dos programas correctos no dan siempre el mismo último decimal: cada uno ordena las " +
                "sumas a su manera y detiene sus ajustes iterativos con su propio criterio de " +
                "convergencia. Por eso cada referencia lleva su tolerancia. En las fórmulas " +
                "cerradas (regresión ordinaria, estimadores de muestreo, remedición) se admite una " +
                "diferencia relativa de una parte en cien millones o menos; en los ajustes " +
                "iterativos (modelo mixto, Weibull, curvas de sitio), de una parte en diez mil a " +
                "una en un millón, y en los valores p muy pequeños, una diferencia absoluta. Los " +
                "conteos (árboles muertos, observaciones influyentes) tienen que ser idénticos.",
        )
        pdf.parrafo(
            "Hay dos diferencias de convención que se declaran en vez de esconderse. El AIC de " +
                "las curvas de sitio de BelleNo omite la constante n·(1 + ln 2π), que no " +
                "cambia la elección del modelo; para comparar se le suma. Y el valor p de " +
                "Kolmogorov-Smirnov se calcula en BelleNo con la aproximación de Stephens " +
                "(1970), mientras que R da el valor exacto (Marsaglia et al., 2003); por eso se " +
                "admiten cinco milésimas absolutas.",
        )
        pdf.nivel2("Reproducibilidad")
        pdf.parrafo(
            "El botón «Guardar el guion de R y los datos» del módulo Estadística y muestreo copia " +
                "el guion (referencias.R), las diez tablas y las referencias a una carpeta. Con R " +
                "instalado, la orden Rscript referencias.R <carpeta> vuelve a generar las tablas y " +
                "las referencias; con la misma versión de R salen idénticas.",
        )

        // ---- Resultados ----
        pdf.nivel1("Resultados")
        // One row per case, in porCaso's iteration order. The largest relative difference ignores
        // comparisons whose diferenciaRelativa is null. If all of them are null, maxOrNull gives
        // null and cientifico prints "—".
        pdf.tabla(
            "Resumen por caso",
            listOf("Caso", "Magnitudes", "Coinciden", "Mayor diferencia relativa"),
            porCaso.map { (caso, c) ->
                listOf(
                    caso,
                    Redaccion.entero(c.size),
                    Redaccion.entero(c.count { it.coincide }),
                    cientifico(c.mapNotNull { it.diferenciaRelativa }.maxOrNull()),
                )
            },
            nota = "La diferencia relativa es |BelleNo − R| / |R|; en las magnitudes cuya " +
                "referencia vale cero no se calcula.",
            alineacionDerecha = setOf(1, 2, 3),
        )

        // One detail table per case, in the same order as the summary rows. A missing calculated
        // value or difference prints "—". The difference is shown as an absolute value with two
        // significant figures. Each row's verdict comes straight from the comparison's coincide
        // flag, not from anything computed here.
        porCaso.forEach { (caso, c) ->
            pdf.tabla(
                caso,
                listOf("Magnitud", "R", "BelleNo", "Diferencia", "Tolerancia", "Resultado"),
                c.map { x ->
                    listOf(
                        x.referencia.descripcion,
                        valor(x.referencia.valor),
                        x.calculado?.let { valor(it) } ?: "—",
                        x.diferencia?.let { cientifico(abs(it)) } ?: "—",
                        tolerancia(x.referencia),
                        if (x.coincide) "coincide" else "no coincide",
                    )
                },
                alineacionDerecha = setOf(1, 2, 3),
            )
        }

        // ---- Alcance y limitaciones ----
        pdf.nivel1("Alcance y limitaciones")
        pdf.parrafo(
            "Este documento valida que BelleNo calcula lo mismo que R en los casos descritos. " +
                "No valida que un modelo sea el adecuado para un bosque concreto: elegir la " +
                "ecuación, el diseño de muestreo o la edad base sigue siendo juicio del técnico, " +
                "y el programa lo ayuda con sus diagnósticos, no lo sustituye. Tampoco sustituye " +
                "una revisión externa del programa ni la aceptación de una autoridad forestal.",
        )
        pdf.parrafo(
            "Quedan fuera de esta comparación, y se vigilan con las pruebas internas del " +
                "programa: la Weibull de tres parámetros (cuya localización se busca en una " +
                "rejilla), las ecuaciones de sitio en diferencias (anamórfica, de Bailey y Clutter " +
                "y GADA), la matriz de transición y la simulación de rendimiento con raleos, los " +
                "motores de inventario (premuestreo, parcelas cuadradas y circulares, censo), las " +
                "ecuaciones de volumen y de ahusamiento, y la estimación de biomasa y carbono con " +
                "su incertidumbre.",
        )

        // ---- Conclusión ----
        pdf.nivel1("Conclusión")
        // The conclusion uses the same equality test as the summary. When some magnitudes fail, it
        // reports total minus r.coinciden as the number that do not match.
        pdf.parrafo(
            if (r.coinciden == total) {
                "En los ${Redaccion.entero(porCaso.size)} casos comparados, el motor de BelleNo " +
                    "reproduce los resultados de R dentro de tolerancias propias de dos programas " +
                    "correctos. Las fórmulas cerradas coinciden casi hasta el último decimal y los " +
                    "ajustes iterativos convergen al mismo óptimo."
            } else {
                "De ${Redaccion.entero(total)} magnitudes, " +
                    "${Redaccion.entero(total - r.coinciden)} no coinciden con R. Hasta resolverlas, " +
                    "esos cálculos no deben darse por validados."
            },
        )

        // The citations are a fixed list printed in the order given. Only the R entry changes
        // between runs, through the interpolated version.
        pdf.referencias(
            listOf(
                "Baskerville, G. L. (1972). Use of logarithmic regression in the estimation of " +
                    "plant biomass. Canadian Journal of Forest Research, 2(1), 49-53.",
                "Bates, D. M., & Watts, D. G. (1988). Nonlinear regression analysis and its " +
                    "applications. John Wiley & Sons.",
                "Beers, T. W. (1962). Components of forest growth. Journal of Forestry, 60(4), " +
                    "245-248.",
                "Bitterlich, W. (1948). Die Winkelzählprobe. Allgemeine Forst- und Holzwirtschaftliche Zeitung, 59(1/2), 4-5.",
                "Cochran, W. G. (1977). Sampling techniques (3.ª ed.). John Wiley & Sons.",
                "Cook, R. D. (1977). Detection of influential observation in linear regression. " +
                    "Technometrics, 19(1), 15-18.",
                "Jarque, C. M., & Bera, A. K. (1980). Efficient tests for normality, " +
                    "homoscedasticity and serial independence of regression residuals. Economics " +
                    "Letters, 6(3), 255-259.",
                "Koenker, R. (1981). A note on studentizing a test for heteroscedasticity. Journal " +
                    "of Econometrics, 17(1), 107-112.",
                "Marsaglia, G., Tsang, W. W., & Wang, J. (2003). Evaluating Kolmogorov's " +
                    "distribution. Journal of Statistical Software, 8(18), 1-4.",
                "Pinheiro, J. C., & Bates, D. M. (2000). Mixed-effects models in S and S-PLUS. " +
                    "Springer.",
                "R Core Team. (2026). R: A language and environment for statistical computing " +
                    "(versión $version) [Software]. R Foundation for Statistical Computing. " +
                    "https://www.R-project.org/",
                "Self, S. G., & Liang, K.-Y. (1987). Asymptotic properties of maximum likelihood " +
                    "estimators and likelihood ratio tests under nonstandard conditions. Journal " +
                    "of the American Statistical Association, 82(398), 605-610.",
                "Sheil, D., Burslem, D. F. R. P., & Alder, D. (1995). The interpretation and " +
                    "misinterpretation of mortality rate measures. Journal of Ecology, 83(2), " +
                    "331-333.",
                "Stephens, M. A. (1970). Use of the Kolmogorov-Smirnov, Cramér-von Mises and " +
                    "related statistics without extensive tables. Journal of the Royal Statistical " +
                    "Society: Series B, 32(1), 115-122.",
                "Venables, W. N., & Ripley, B. D. (2002). Modern applied statistics with S " +
                    "(4.ª ed.). Springer.",
            ),
        )

        // Must stay last: any builder call after guardar would not reach the saved file.
        pdf.guardar(destino)
    }

    /** Valor con diez cifras significativas; fuera de 10⁻⁴ a 10⁹, en notación científica con seis. */
    internal fun valor(v: Double): String {
        // Zero is handled first because log10(0) is negative infinity and would break the exponent
        // test.
        if (v == 0.0) return "0"
        // e is the decimal exponent of the leading digit. For example, 123.456789012345 gives e =
        // 2, and 0.00001234 gives e = -5.
        val e = floor(log10(abs(v))).toInt()
        // Outside -4..9 the value goes to scientific notation with six figures. For example,
        // 0.00001234 becomes "1.234×10^−5".
        if (e !in -4..9) return cientifico(v, 6)
        // BigDecimal(v) takes the exact binary value of the double before rounding to ten
        // significant digits. stripTrailingZeros and toPlainString then drop padding without
        // switching to exponent form, so 123.456789012345 prints as "123.456789".
        return BigDecimal(v).round(MathContext(10)).stripTrailingZeros().toPlainString()
    }

    /** Notación científica (m×10^e) con [cifras] cifras significativas; normal de 10⁻³ a 10³. */
    internal fun cientifico(v: Double?, cifras: Int = 2): String {
        // Null, infinite and NaN all print as a dash. This lets callers pass maxOrNull and
        // nullable differences directly.
        if (v == null || v.isInfinite() || v.isNaN()) return "—"
        if (v == 0.0) return "0"
        val e = floor(log10(abs(v))).toInt()
        // For exponents -3 to 3 the value is rounded to the requested significant figures and
        // printed plainly. For example, 0.01234 with two figures prints "0.012".
        if (e in -3..3) {
            return BigDecimal(v).round(MathContext(cifras)).stripTrailingZeros().toPlainString()
        }
        // The mantissa is v divided by 10^e, normally between 1 and 10, and it is rounded to
        // cifras significant digits. mr.abs() is used so that negative values follow the same
        // path.
        val mr = BigDecimal(v / 10.0.pow(e)).round(MathContext(cifras))
        // Rounding can carry the mantissa up to 10. For example, 9.996e5 with two figures gives
        // mantissa 10. It is then shifted one place left and the exponent is raised by one, giving
        // "1×10^6" rather than "10×10^5".
        val ajuste = if (mr.abs() >= BigDecimal.TEN) 1 else 0
        val m = mr.movePointLeft(ajuste).stripTrailingZeros().toPlainString()
        val ex = e + ajuste
        // Negative exponents are written with the Unicode minus sign rather than a hyphen,
        // matching the "−" used elsewhere in the report text.
        return "${m}×10^${if (ex < 0) "−${-ex}" else "$ex"}"
    }

    /**
     * A tolerance of exactly zero prints "exacta", which suits counts that must be identical.
     * Otherwise it prints one significant figure with the kind from the relativa flag; for
     * example, 1e-8 relative prints "1×10^−8 relativa".
     */
    private fun tolerancia(r: Validacion.Referencia): String =
        when {
            r.tolerancia == 0.0 -> "exacta"
            r.relativa -> "${cientifico(r.tolerancia, 1)} relativa"
            else -> "${cientifico(r.tolerancia, 1)} absoluta"
        }
}
