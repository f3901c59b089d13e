/*
 * Turns one sheet read from a file into the sections of a statistical report: linear, weighted and
 * mixed regressions, a Weibull fit of diameters, and several forest sampling estimators. `leer`
 * builds a `Tabla`, and `calcular` pairs it with a `Peticion` and a `Redactor` inside a private
 * `Calculo`. `Calculo` picks one branch by `Peticion.analisis`, pulls the named columns as numbers
 * or texts, drops unusable rows, and hands the numbers to `RegresionLineal`, `Weibull` or
 * `Muestreos`. It then wraps their results in `Seccion` values of indicators, tables, formulas,
 * notes and at most one chart. Every user-facing text passes through the `Redactor`, so a
 * translation must keep each `%s` placeholder of its Spanish key.
 */
package com.belleno.escritorio.modulos.estadistica

import com.belleno.escritorio.informes.Redaccion
import com.talbetec.calc.Muestreos
import com.talbetec.calc.RegresionLineal
import com.talbetec.calc.Weibull
import com.talbetec.data.importer.ImportText
import com.talbetec.data.importer.TabularSource
import java.io.File
import java.math.BigDecimal
import java.math.MathContext
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln

// ============================================================================
// Laboratorio estadístico.
//
// Lee una tabla de un archivo y calcula sobre ella regresiones, la
// distribución diamétrica y los estimadores de muestreo. Cada número sale de
// com.talbetec.calc; aquí se lee el archivo y se redacta el informe.
// ============================================================================

object Laboratorio {

    /**
     * The kinds of analysis a request can ask for. `etiqueta` is the Spanish key that `titulo`
     * translates to open each section title, and `Calculo.secciones` maps each constant to exactly
     * one computing branch.
     */
    enum class Analisis(val etiqueta: String) {
        REGRESION("Regresión lineal"),
        PONDERADA("Regresión ponderada"),
        MIXTO("Modelo mixto"),
        WEIBULL("Distribución diamétrica de Weibull"),
        BITTERLICH("Muestreo de Bitterlich"),
        CONGLOMERADOS("Muestreo por conglomerados"),
        DOS_FASES("Muestreo doble para estratificar"),
        DOS_FASES_REGRESION("Muestreo doble con regresión"),
        RAZON("Estimador de razón"),
        REGRESION_MEDIA("Estimador de regresión"),
        SISTEMATICO("Muestreo sistemático")
    }

    // --- Entradas y salidas -------------------------------------------------

    /** Una hoja leída: los encabezados de la primera fila con datos y el
     *  resto de las filas. */
    data class Tabla(
        val nombre: String,
        val encabezados: List<String>,
        val filas: List<List<String>>,
        /** Línea de la hoja donde quedó cada fila (1 = primera). La
         *  redacción señala la fila en la numeración de la hoja, no su
         *  índice interno. */
        val filaEnArchivo: List<Int> = filas.indices.map { it + 2 }
    )

    /**
     * What the user asked for. Each branch reads only some of these fields: `y` and `x` are column
     * names, `varianza` the column for weighted regression and `grupo` the column for group,
     * point, cluster or stratum. `mediaAuxiliar` is the known population mean for ratio and
     * regression estimators, `fraccion` the sampling fraction, and `confianza` the confidence
     * level as a proportion (0.95 gives the "95 %" headings).
     */
    data class Peticion(
        val analisis: Analisis,
        val y: String = "",
        val x: List<String> = emptyList(),
        val logY: Boolean = false,
        val logX: Boolean = false,
        val varianza: String = "",
        val grupo: String = "",
        val diametro: String = "",
        val volumen: String = "",
        val amplitud: Double = 5.0,
        val fab: Double = 4.0,
        val mediaAuxiliar: Double? = null,
        val fraccion: Double = 0.0,
        /** Estrato → unidades de la primera fase. */
        val primeraFase: Map<String, Int> = emptyMap(),
        val confianza: Double = 0.95
    )

    /** Traduce los textos del informe y escribe los números en su idioma.
     *  La clave de cada texto es el texto en español. */
    class Redactor(private val traducir: (String) -> String, val espanol: Boolean) {
        // Looks up the translation of a Spanish key; `ESPANOL` returns the key unchanged.
        fun t(texto: String): String = traducir(texto)

        /** La plantilla traducida, con los valores en su lugar. */
        fun f(plantilla: String, vararg valores: Any?): String =
            String.format(traducir(plantilla), *valores)

        /** El número para contar: en español lo escribe Redaccion.cuenta
         *  según el género del sustantivo; en otro idioma, en cifras. */
        fun numeral(n: Int, femenino: Boolean = false): String =
            if (espanol) Redaccion.cuenta(n, "", "", femenino).trim()
            else Redaccion.entero(n)

        // The identity translator, the default of `calcular`, so the report stays in Spanish
        // unless a caller passes another `Redactor`.
        companion object {
            val ESPANOL = Redactor({ it }, true)
        }
    }

    /** Una tabla del informe, con los decimales de cada columna. */
    data class TablaDeResultado(
        val titulo: String,
        val columnas: List<String>,
        val filas: List<List<Any?>>,
        /** Columna → decimales. */
        val decimales: Map<Int, Int> = emptyMap()
    )

    /**
     * One block of the report, laid out by whoever renders it. Empty lists and a null chart mean
     * that part is absent. A section carries at most one chart, given as title, horizontal-axis
     * name and a list of named series of (x, y) points.
     */
    data class Seccion(
        val titulo: String,
        val descripcion: String = "",
        val indicadores: List<Pair<String, String>> = emptyList(),
        val tablas: List<TablaDeResultado> = emptyList(),
        /** Título, expresión y nota de cada fórmula. */
        val formulas: List<Triple<String, String, String>> = emptyList(),
        val notas: List<String> = emptyList(),
        /** Un solo gráfico por sección: título, nombre del eje horizontal y
         *  series. */
        val grafico: Triple<String, String, List<Pair<String, List<Pair<Double, Double>>>>>? = null,
        /** Si el gráfico se dibuja en barras. */
        val barras: Boolean = false,
        /** Las etiquetas que pide el gráfico en modo barras. */
        val categorias: List<String> = emptyList()
    )

    // --- Lectura ------------------------------------------------------------

    /** Lee la primera hoja del archivo con al menos dos filas con datos. La
     *  primera fila con datos da los encabezados; las columnas sin nombre
     *  se numeran. */
    fun leer(archivo: File): Tabla {
        /**
         * Reads every sheet of the file. The file name is passed along, presumably for
         * `TabularSource` to choose how to parse the bytes.
         */
        val hojas = TabularSource.leer(archivo.readBytes(), archivo.name)
        /**
         * A row counts as filled when any cell is not blank, so a header row plus one data row is
         * the least that qualifies. Sheets before the first qualifying one are skipped without
         * notice.
         */
        val hoja = hojas.firstOrNull { h -> h.filas.count { f -> f.any { it.isNotBlank() } } >= 2 }
            ?: throw IllegalArgumentException("El archivo no tiene una tabla con datos.")
        /**
         * Keeps each filled row with its index in the original sheet, so blank rows in between
         * still count for the line numbers handed to `Tabla.filaEnArchivo`.
         */
        val llenas = hoja.filas.withIndex().filter { (_, f) -> f.any { it.isNotBlank() } }
        /**
         * Headers are trimmed. A blank header takes its 1-based position, so the third unnamed
         * column becomes "Columna 3". Duplicate names are kept as they are, and `columna` later
         * resolves them to the first match.
         */
        val encabezados = llenas.first().value.mapIndexed { i, e -> e.trim().ifBlank { "Columna ${i + 1}" } }
        val datos = llenas.drop(1)
        return Tabla(archivo.name, encabezados, datos.map { it.value }, datos.map { it.index + 1 })
    }

    // --- Cálculo ------------------------------------------------------------

    fun calcular(t: Tabla, p: Peticion, r: Redactor = Redactor.ESPANOL): List<Seccion> =
        Calculo(t, p, r).secciones()

    /** Las cifras significativas, sin los ceros de sobra. */
    internal fun cifras(v: Double, significativas: Int = 6): String =
        if (v.isInfinite() || v.isNaN()) "—"
        else BigDecimal(v)
            .round(MathContext(significativas))
            .stripTrailingZeros()
            .toPlainString()

    /**
     * Formats a p-value. Infinite or NaN shows a dash, values under 0.0001 show as "< 0.0001", and
     * anything else goes to `Redaccion.numero` with four decimals, so 0.03127 is passed with 4.
     */
    internal fun valorP(p: Double): String =
        if (p.isInfinite() || p.isNaN()) "—"
        else if (p < 0.0001) "< 0.0001"
        else Redaccion.numero(p, 4)

    /**
     * Holds one request against one table and builds its sections. Every helper reads the same
     * three fields, and nothing is cached between calls, so `numeros` re-reads the column each
     * time it is asked.
     */
    private class Calculo(
        private val tabla: Tabla,
        private val peticion: Peticion,
        private val redactor: Redactor
    ) {
        // Thin wrapper so every fixed-decimal number in the report goes through
        // `Redaccion.numero`.
        private fun numero(valor: Double?, decimales: Int): String =
            Redaccion.numero(valor, decimales)

        // Throws the translated message. Its return type `Nothing` lets it sit on the right of
        // `?:` and in `if` branches where a value is expected.
        private fun error(clave: String): Nothing =
            throw IllegalArgumentException(redactor.t(clave))

        // Finds a column by name. The match trims the requested name and ignores case, and headers
        // were already trimmed by `leer`. The first matching header wins, and an unknown name
        // throws with the name as typed.
        private fun columna(nombre: String): Int {
            val i = tabla.encabezados.indexOfFirst { it.equals(nombre.trim(), ignoreCase = true) }
            if (i >= 0) return i
            throw IllegalArgumentException(
                redactor.f("La tabla no tiene la columna «%s».", nombre)
            )
        }

        /** null = celda que no se lee como número. */
        private fun numeros(nombre: String): List<Double?> {
            // Resolves the column once, then maps every row in table order, so the result has one
            // entry per row of `tabla.filas`.
            val i = columna(nombre)
            // A row shorter than the column index yields null, as does a cell `ImportText.numero`
            // gives null for. Callers rely on these nulls to skip rows.
            return tabla.filas.map { it.getOrNull(i)?.let(ImportText::numero) }
        }

        // Same alignment as `numeros`: one entry per table row, trimmed, with an empty string for
        // missing cells.
        private fun textos(nombre: String): List<String> {
            val i = columna(nombre)
            return tabla.filas.map { it.getOrNull(i)?.trim().orEmpty() }
        }

        // Each analysis maps to one branch. REGRESION and PONDERADA share `regresion`, which tells
        // them apart again; RAZON and REGRESION_MEDIA share `razonORegresion`.
        fun secciones(): List<Seccion> = when (peticion.analisis) {
            Analisis.REGRESION, Analisis.PONDERADA -> regresion()
            Analisis.MIXTO -> mixto()
            Analisis.WEIBULL -> weibull()
            Analisis.BITTERLICH -> bitterlich()
            Analisis.CONGLOMERADOS -> conglomerados()
            Analisis.DOS_FASES -> dosFases()
            Analisis.DOS_FASES_REGRESION -> dosFasesRegresion()
            Analisis.RAZON, Analisis.REGRESION_MEDIA -> razonORegresion()
            Analisis.SISTEMATICO -> sistematico()
        }

        // The translated analysis label, followed by ": subject" only when a subject is given. The
        // Bitterlich branch passes an empty subject, so its title is the bare label.
        private fun titulo(sobre: String): String =
            redactor.t(peticion.analisis.etiqueta) + if (sobre.isBlank()) "" else ": $sobre"

        // --- Regresión -------------------------------------------------------

        /** Las filas completas, ya en logaritmos si se pidieron, y su índice
         *  en la tabla. */
        private inner class Datos(
            val respuestas: List<Double>,
            val predictores: List<DoubleArray>,
            val varianzas: List<Double>?,
            val grupos: List<String>?,
            val filas: List<Int>
        )

        // Collects the complete rows for the regression and mixed-model branches. It applies the
        // logarithms requested and records which table rows survived, so later steps can report
        // them by file line.
        private fun datos(): Datos {
            /**
             * Both the response and at least one predictor must be named before any column is
             * looked up.
             */
            if (peticion.y.isBlank() || peticion.x.isEmpty()) {
                error("Elige la respuesta y al menos una variable explicativa.")
            }
            val ys = numeros(peticion.y)
            val xs = peticion.x.map(::numeros)
            /**
             * The variance and group columns are read only when named; otherwise they stay null
             * and the row filter below ignores them.
             */
            val vs = peticion.varianza.takeIf { it.isNotBlank() }?.let(::numeros)
            val gs = peticion.grupo.takeIf { it.isNotBlank() }?.let(::textos)
            /**
             * Keeps a row only when every check below holds: a numeric response, positive when
             * `logY` is set, and every predictor numeric and positive when `logX` is set. A named
             * variance column must also hold a positive number, since a missing one counts as 0.0,
             * and a named group must not be blank. `!(y > 0.0)` also rejects NaN.
             */
            val idx = tabla.filas.indices.filter { f ->
                val y = ys[f] ?: return@filter false
                if (peticion.logY && !(y > 0.0)) return@filter false
                xs.all { col ->
                    val v = col[f] ?: return@all false
                    !peticion.logX || v > 0.0
                } && (vs == null || (vs[f] ?: 0.0) > 0.0) && (gs == null || gs[f].isNotBlank())
            }
            /**
             * Needs at least three more complete rows than predictors. With two predictors, four
             * complete rows throws with "Quedan 4 filas…" and five go on to the fit.
             */
            if (idx.size < peticion.x.size + 3)
                throw IllegalArgumentException(
                    redactor.f(
                        "Quedan %s filas completas: no alcanzan para el ajuste.",
                        Redaccion.entero(idx.size))
                )
            /**
             * The `!!` cannot fail because every kept index passed the null checks above.
             * Logarithms are taken here, after filtering, so `ln` only sees positive values.
             */
            return Datos(
                respuestas = idx.map { f -> ys[f]!!.let { if (peticion.logY) ln(it) else it } },
                predictores = idx.map { f ->
                    DoubleArray(xs.size) { j ->
                        xs[j][f]!!.let { if (peticion.logX) ln(it) else it }
                    }
                },
                varianzas = vs?.let { v -> idx.map { v[it]!! } },
                grupos = gs?.let { g -> idx.map { g[it] } },
                filas = idx
            )
        }

        // Builds the sentence about rows left out, from the difference between all table rows and
        // the rows `datos` kept. With 40 rows and 37 kept, n is 3 and the plural message gets the
        // feminine numeral. The wording mentions the logarithm only when either log flag is on. A
        // leading space lets it be appended to another sentence.
        private fun fuera(d: Datos): String {
            val n = tabla.filas.size - d.filas.size
            val logs = peticion.logY || peticion.logX
            return when {
                n <= 0 -> ""
                n == 1 -> " " + redactor.t(
                    if (logs) "Quedó fuera una fila incompleta o con un valor que no admite el logaritmo."
                    else "Quedó fuera una fila incompleta."
                )
                else -> " " + redactor.f(
                    if (logs) "Quedaron fuera %s filas incompletas o con valores que no admiten el logaritmo."
                    else "Quedaron fuera %s filas incompletas.", redactor.numeral(n, true)
                )
            }
        }

        // Predictor names as they appear in coefficients and the equation, wrapped as "ln(x)" when
        // `logX` is set, so a column "D" becomes "ln(D)".
        private fun nombres(): List<String> =
            peticion.x.map { if (peticion.logX) "ln($it)" else it }

        /** Las filas citadas, como mucho doce. */
        private fun lista(filas: List<Int>): String {
            // At most the first twelve rows are named.
            val mostradas = filas.take(12).map { it.toString() }
            return when {
                // More than twelve ends in ", …" with no final "y". One row is shown alone.
                // Otherwise the last is joined with the translated "%s y %s", so rows 4, 9 and 15
                // read "4, 9 y 15". Only called with two or more rows.
                filas.size > 12 -> mostradas.joinToString(", ") + ", …"
                mostradas.size == 1 -> mostradas.single()
                else -> redactor.f("%s y %s", mostradas.dropLast(1).joinToString(", "), mostradas.last())
            }
        }

        // Only the intercept name is translated; predictor names are column names and stay as
        // typed.
        private fun termino(nombre: String): String =
            if (nombre == "Intercepto") redactor.t("Intercepto") else nombre

        /** La ecuación ajustada, con el signo de cada coeficiente delante de
         *  su término. */
        private fun ecuacion(respuesta: String, coeficientes: List<RegresionLineal.Coeficiente>): String =
            respuesta + " = " + coeficientes.mapIndexed { i, c ->
                val valor = "${cifras(abs(c.estimacion))}" +
                    if (c.nombre == "Intercepto") "" else "·${c.nombre}"
                // Writes each coefficient as a magnitude and puts the sign in front as a
                // separator. For an intercept of −1.5 and a "D" slope of 0.3 the result is "y =
                // −1.5 + 0.3·D". The first term carries no spaces around its minus, and the
                // intercept gets no "·name" suffix.
                when {
                    i == 0 && c.estimacion < 0 -> "−$valor"
                    i == 0 -> valor
                    c.estimacion < 0 -> " − $valor"
                    else -> " + $valor"
                }
            }.joinToString("")

        // Builds the coefficient table shared by ordinary, weighted and mixed fits.
        private fun tablaDeCoeficientes(
            coeficientes: List<RegresionLineal.Coeficiente>,
            efectoSinGrupo: List<Double?>? = null
        ): TablaDeResultado {
            val columnas = buildList {
                add(redactor.t("Término"))
                add(redactor.t("Estimación"))
                add(redactor.t("Error estándar"))
                add("t")
                add(redactor.t("Valor p"))
                // The extra column appears only for the mixed model, which passes the ordinary-fit
                // standard errors to compare against.
                if (efectoSinGrupo != null) add(redactor.t("Error estándar sin el efecto de grupo"))
            }
            // `decimales` maps column index to decimals: only column 3, the t statistic, is
            // rounded to 3 places. The other numeric columns are strings already formatted by
            // `cifras` or `valorP`.
            return TablaDeResultado(
                titulo = redactor.t("Coeficientes"),
                columnas = columnas,
                filas = coeficientes.mapIndexed { i, c ->
                    buildList {
                        add(termino(c.nombre))
                        add(cifras(c.estimacion))
                        add(cifras(c.errorEstandar))
                        add(c.t)
                        add(valorP(c.p))
                        if (efectoSinGrupo != null)
                            // Standard errors are matched by position, so coefficient i of the
                            // mixed fit is compared with coefficient i of the ordinary fit. A
                            // missing one shows a dash.
                            add(efectoSinGrupo.getOrNull(i)?.let { cifras(it) } ?: "—")
                    }
                },
                decimales = mapOf(3 to 3)
            )
        }

        // Fits an ordinary or weighted linear regression and returns two sections: the fit with
        // its equation and residual chart, then the residual diagnostics.
        private fun regresion(): List<Seccion> {
            val d = datos()
            // Weighting is decided from the analysis kind alone; the variance column is checked
            // only inside the weighted branch.
            val ponderada = peticion.analisis == Analisis.PONDERADA
            val ajuste = if (ponderada) {
                // Without a variance column `datos` leaves `varianzas` null, and the `error` call
                // stops the weighted fit with a message naming the kind of variable it needs.
                RegresionLineal.ajustarPonderado(
                    d.respuestas, d.predictores, nombres(),
                    d.varianzas ?: error("La regresión ponderada necesita la variable de la que crece la varianza (D, D²H…).")
                )
            } else {
                RegresionLineal.ajustar(d.respuestas, d.predictores, nombres())
            }
            // A null fit stops the report; the message blames a predictor that is a combination of
            // the others.
            val a = ajuste ?: error("El ajuste no se pudo resolver: alguna variable es combinación de otras.")
            val y = if (peticion.logY) "ln(${peticion.y})" else peticion.y
            val diag = a.diagnostico

            // Sentence about the weights, present only when the fit reports a variance power. A
            // power of exactly 0.0 means equal weights. Otherwise it prints "Pesos 1/<column>^p"
            // with p to one decimal, so a power of 1.8 on "D" reads "Pesos 1/D^1.8".
            val pesos = a.potenciaVarianza?.let { p ->
                " " + if (p == 0.0)
                    redactor.t("La varianza resultó constante: los pesos son todos iguales.")
                else redactor.f(
                    "Pesos 1/%s^%s, la potencia con la mayor verosimilitud.",
                    peticion.varianza, numero(p, 1)
                )
            } ?: ""
            // Las filas en la numeración del archivo, no índices internos.
            val influyentes = diag.influyentes.map { tabla.filaEnArchivo[d.filas[it]] }
            // Heteroscedasticity is flagged at the 5 % level of the Breusch-Pagan p-value. The
            // flag chooses the wording of its row in the diagnostics table.
            val heterocedastica = diag.pBreuschPagan < 0.05

            // Brings together the description (count, file, rows left out, weights), R², adjusted
            // R², RMSE and AIC. It also holds the coefficient and goodness-of-fit tables, the
            // fitted equation and the residual chart.
            val generales = Seccion(
                titulo = titulo(y),
                descripcion = redactor.f(
                    "%s observaciones de %s.", redactor.numeral(a.n, true), tabla.nombre
                ) + fuera(d) + pesos,
                indicadores = listOf(
                    "R²" to numero(a.r2, 4),
                    redactor.t("R² ajustado") to numero(a.r2Ajustado, 4),
                    redactor.t("Error típico (RMSE)") to cifras(a.rmse, 5),
                    "AIC" to numero(a.aic, 2)
                ),
                tablas = listOf(
                    tablaDeCoeficientes(a.coeficientes),
                    TablaDeResultado(
                        titulo = redactor.t("Bondad del ajuste"),
                        columnas = listOf(redactor.t("Medida"), redactor.t("Valor")),
                        filas = listOf(
                            listOf("F", a.f),
                            listOf(redactor.t("Valor p de F"), valorP(a.pF)),
                            listOf(redactor.t("Logaritmo de la verosimilitud"), a.logVerosimilitud),
                            listOf("AIC", a.aic),
                            listOf("BIC", a.bic)
                        ),
                        decimales = mapOf(1 to 4)
                    )
                ),
                formulas = listOf(
                    Triple(
                        redactor.t("Modelo ajustado"),
                        ecuacion(y, a.coeficientes),
                        // Sin la corrección, deshacer el logaritmo subestima
                        // la media.
                        if (peticion.logY) redactor.f(
                            "Al deshacer el logaritmo, la media se multiplica por el factor de corrección exp(σ²/2) = %s (Baskerville, 1972).",
                            numero(exp(a.rmse * a.rmse / 2.0), 5)
                        )
                        else ""
                    )
                ),
                grafico = Triple(
                    redactor.t("Residuos frente a los valores ajustados"),
                    redactor.t("Valor ajustado"),
                    listOf(
                        redactor.t("Residuos") to
                            (a.ajustados.indices.map { i -> a.ajustados[i] to a.residuos[i] })
                    )
                )
            )

            // The diagnostics section. It holds a tests table, a collinearity table when the fit
            // returns VIF values, and one note about influential observations.
            val diagnostico = Seccion(
                titulo = redactor.t("Diagnóstico de los residuos"),
                descripcion = redactor.t("Lo que un revisor comprueba antes de aceptar un modelo."),
                tablas = listOf(
                    TablaDeResultado(
                        titulo = redactor.t("Pruebas"),
                        columnas = listOf(
                            redactor.t("Prueba"), redactor.t("Estadístico"),
                            redactor.t("Valor p"), redactor.t("Interpretación")
                        ),
                        filas = listOf(
                            listOf(
                                redactor.t("Breusch-Pagan, versión de Koenker (heterocedasticidad)"),
                                diag.breuschPagan, valorP(diag.pBreuschPagan),
                                redactor.t(
                                    when {
                                        // The advice depends on both the test and the kind of fit.
                                        // A weighted fit that is still heteroscedastic is told to
                                        // try another variance variable; an ordinary one is told
                                        // to switch to weighted regression.
                                        !heterocedastica -> "no se rechaza que la varianza sea constante"
                                        ponderada -> "con estos pesos la varianza sigue sin ser constante: prueba otra variable"
                                        else -> "la varianza no es constante: conviene la regresión ponderada"
                                    }
                                )
                            ),
                            listOf(
                                redactor.t("Jarque-Bera (normalidad)"),
                                diag.jarqueBera, valorP(diag.pJarqueBera),
                                redactor.t(
                                    if (diag.pJarqueBera < 0.05) "los residuos no siguen una distribución normal"
                                    else "no se rechaza la normalidad de los residuos"
                                )
                            )
                        ),
                        decimales = mapOf(1 to 3)
                    )
                ) + (if (diag.vif.isNotEmpty()) listOf(
                    TablaDeResultado(
                        titulo = redactor.t("Colinealidad"),
                        columnas = listOf(
                            redactor.t("Variable"),
                            redactor.t("Factor de inflación de la varianza (VIF)"),
                            redactor.t("Interpretación")
                        ),
                        filas = diag.vif.map { (v, f) ->
                            listOf(
                                v, f, redactor.t(
                                    when {
                                        // VIF bands: above 10 is severe, above 5 moderate,
                                        // anything else fine. So 7.3 reads "colinealidad moderada"
                                        // and exactly 10 also falls in the moderate band.
                                        f > 10 -> "colinealidad grave"
                                        f > 5 -> "colinealidad moderada"
                                        else -> "sin problema"
                                    }
                                )
                            )
                        },
                        decimales = mapOf(1 to 2)
                    )
                ) else emptyList()),
                notas = listOf(
                    when (influyentes.size) {
                        // Three wordings by how many rows exceed the 4/n Cook's distance
                        // threshold. Rows are file lines, so the user can find them in the sheet.
                        0 -> redactor.t("Ninguna observación tiene una distancia de Cook mayor que 4/n.")
                        1 -> redactor.f(
                            "Una observación tiene una distancia de Cook mayor que 4/n: la de la fila %s del archivo. Conviene revisarla.",
                            influyentes[0]
                        )
                        else -> redactor.f(
                            "%s observaciones tienen una distancia de Cook mayor que 4/n: las de las filas %s del archivo. Conviene revisarlas.",
                            redactor.numeral(influyentes.size, true), lista(influyentes)
                        )
                    }
                )
            )

            // The order is fixed: the fit first, then its diagnostics.
            return listOf(generales, diagnostico)
        }

        // --- Modelo mixto ------------------------------------------------------

        private fun mixto(): List<Seccion> {
            // Checked before `datos`, because only a named group column makes `datos` fill
            // `grupos`, which the `!!` below depends on. It also makes `datos` drop rows whose
            // group is blank.
            if (peticion.grupo.isBlank())
                error("El modelo mixto necesita la columna del grupo (la parcela, el rodal…).")
            // Same row filtering and minimum row count as `regresion`. The variance column, if
            // named, still filters rows here even though the mixed fit does not use it.
            val d = datos()
            // A null result becomes the message asking for three groups and more rows than
            // parameters.
            val m = RegresionLineal.mixto(d.respuestas, d.predictores, nombres(), d.grupos!!)
                ?: error("Hacen falta al menos tres grupos y más filas que parámetros.")
            // El ajuste ordinario, para comparar sus errores estándar con los
            // del modelo mixto.
            val ordinario = RegresionLineal.ajustar(d.respuestas, d.predictores, nombres())

            // The response label matches the one in `regresion`, "ln(y)" when logged.
            val y = if (peticion.logY) "ln(${peticion.y})" else peticion.y
            // A single section: group and residual variances, intraclass correlation and the
            // p-value of the group effect. Its tables are the fixed effects, beside the ordinary
            // standard errors, and each group's predicted effect from largest to smallest.
            return listOf(
                Seccion(
                    titulo = titulo(y),
                    descripcion = redactor.f(
                        "%s observaciones en %s grupos (%s), ajustado por máxima verosimilitud restringida (REML).",
                        redactor.numeral(m.n, true), redactor.numeral(m.grupos), peticion.grupo
                    ) + fuera(d),
                    indicadores = listOf(
                        redactor.t("Varianza entre grupos") to cifras(m.varianzaEntreGrupos, 5),
                        redactor.t("Varianza residual") to cifras(m.varianzaResidual, 5),
                        redactor.t("Correlación intraclase") to numero(m.correlacionIntraclase, 3),
                        redactor.t("Valor p del efecto de grupo") to valorP(m.pRazonVerosimilitud)
                    ),
                    tablas = listOf(
                        tablaDeCoeficientes(
                            m.coeficientes,
                            efectoSinGrupo = m.coeficientes.indices.map { i ->
                                ordinario?.coeficientes?.getOrNull(i)?.errorEstandar
                            }
                        ).copy(titulo = redactor.t("Efectos fijos")),
                        TablaDeResultado(
                            titulo = redactor.t("Efecto predicho de cada grupo"),
                            columnas = listOf(redactor.t("Grupo"), redactor.t("Efecto")),
                            filas = m.efectos.entries.sortedByDescending { it.value }
                                .map { (g, b) -> listOf(g, b) },
                            decimales = mapOf(1 to 4)
                        )
                    ),
                    notas = listOf(
                        redactor.t("La correlación intraclase es la parte de la varianza que se debe a las diferencias entre grupos. Si es alta, tratar las observaciones como independientes subestima los errores estándar: compáralos con los de la última columna."),
                        redactor.f(
                            "Prueba de razón de verosimilitudes del efecto de grupo: %s. El valor p es la mitad del que daría una ji cuadrado con un grado de libertad, porque la varianza entre grupos no puede ser negativa (Self y Liang, 1987).",
                            numero(m.razonVerosimilitud, 3)
                        )
                    )
                )
            )
        }

        // --- Weibull -----------------------------------------------------------

        private fun weibull(): List<Seccion> {
            // The diameter column falls back to the response column when left blank.
            val col = peticion.diametro.ifBlank { peticion.y }
            if (col.isBlank()) error("Elige la columna de los diámetros.")
            // Only positive numbers take part. Blank, non-numeric, zero and negative diameters are
            // dropped silently, and the count in the description is taken after this filter.
            val d = numeros(col).filterNotNull().filter { it > 0.0 }
            // The two-parameter fit must succeed. A null result is reported as too few diameters;
            // the three-parameter fit may be null without stopping the report.
            val dos = Weibull.dosParametros(d, peticion.amplitud)
                ?: error("Hacen falta al menos cinco diámetros.")
            // `peticion.amplitud` is passed to both fits as the class width (5.0 by default).
            val tres = Weibull.tresParametros(d, peticion.amplitud)
            // El de tres parámetros se elige solo cuando lo merece: con la
            // misma verosimilitud, gana el más simple.
            val (elegido, nombre) = if (tres != null && tres.logVerosimilitud > dos.logVerosimilitud + 1.0)
                // `nombre` stays a Spanish key and is translated when shown as the chosen model.
                tres to "Tres parámetros" else dos to "Dos parámetros"

            // The table lists the three-parameter model only when its fit exists.
            val modelos = listOfNotNull(
                redactor.t("Dos parámetros") to dos,
                tres?.let { redactor.t("Tres parámetros") to it }
            )

            // A single section. Its indicators show the chosen model's shape, scale, location and
            // Kolmogorov-Smirnov fit, and its tables compare both models and list the chosen
            // model's frequency classes.
            return listOf(
                Seccion(
                    titulo = titulo(col),
                    descripcion = redactor.f("%s diámetros de %s, ajustados por máxima verosimilitud.",
                        Redaccion.entero(d.size), tabla.nombre) + " " +
                        redactor.t("El modelo de tres parámetros se elige solo cuando mejora el AIC."),
                    indicadores = listOf(
                        redactor.t("Modelo elegido") to redactor.t(nombre),
                        redactor.t("Forma (c)") to numero(elegido.forma, 3),
                        redactor.t("Escala (b)") to "${numero(elegido.escala, 3)} cm",
                        redactor.t("Localización (a)") to "${numero(elegido.localizacion, 2)} cm",
                        "Kolmogorov-Smirnov" to "D = ${numero(elegido.kolmogorov, 4)} " +
                            "(p = ${valorP(elegido.pKolmogorov)})"
                    ),
                    tablas = listOf(
                        TablaDeResultado(
                            titulo = redactor.t("Modelos ajustados"),
                            columnas = listOf(
                                redactor.t("Modelo"), "a (cm)", "b (cm)", "c",
                                redactor.t("Logaritmo de la verosimilitud"), "AIC",
                                redactor.t("D de Kolmogorov-Smirnov"),
                                redactor.t("Valor p (Kolmogorov-Smirnov)"),
                                redactor.t("Ji cuadrado"),
                                redactor.t("Valor p (ji cuadrado)")
                            ),
                            filas = modelos.map { (n, w) ->
                                val k = if (w === dos) 2 else 3
                                // k is found by identity with `dos`, so the AIC here uses 2
                                // parameters for that object and 3 for the other. The chi-square
                                // columns show a dash when the fit has none. The `decimales` map
                                // below follows these column positions.
                                listOf(
                                    n, w.localizacion, w.escala, w.forma,
                                    w.logVerosimilitud, 2 * k - 2 * w.logVerosimilitud,
                                    w.kolmogorov, valorP(w.pKolmogorov),
                                    w.jiCuadrado ?: "—", w.pJiCuadrado?.let { valorP(it) } ?: "—"
                                )
                            },
                            decimales = mapOf(1 to 2, 2 to 3, 3 to 3, 4 to 2, 5 to 2, 6 to 4, 8 to 2)
                        ),
                        TablaDeResultado(
                            titulo = redactor.t("Frecuencias por clase"),
                            columnas = listOf(
                                redactor.t("Clase (cm)"),
                                redactor.t("Observados"), redactor.t("Esperados")
                            ),
                            filas = elegido.clases.map {
                                // Each class is labelled by its bounds in whole centimetres. The
                                // chart below places classes at x = 1, 2, 3… and labels the bars
                                // with each lower bound from `categorias`.
                                listOf(
                                    "${numero(it.desdeCm, 0)} – ${numero(it.hastaCm, 0)}",
                                    it.observados, it.esperados
                                )
                            },
                            decimales = mapOf(2 to 1)
                        )
                    ),
                    formulas = listOf(
                        Triple(
                            redactor.t("Función de distribución"),
                            "F(d) = 1 − exp[−((d − a)/b)^c]",
                            redactor.t("Con c < 1, la distribución tiene forma de J invertida; con c cerca de 3.6, se parece a la normal (Bailey y Dell, 1973).")
                        )
                    ),
                    notas = listOf(
                        redactor.t("El valor p de Kolmogorov-Smirnov es aproximado y conservador, porque los parámetros salen de los mismos datos.")
                    ),
                    grafico = Triple(
                        redactor.t("Árboles observados y esperados por clase"),
                        redactor.t("Clase diamétrica (cm)"),
                        listOf(
                            redactor.t("Observados") to
                                elegido.clases.mapIndexed { i, c -> (i + 1) * 1.0 to c.observados * 1.0 },
                            redactor.t("Esperados") to
                                elegido.clases.mapIndexed { i, c -> (i + 1) * 1.0 to c.esperados }
                        )
                    ),
                    barras = true,
                    categorias = elegido.clases.map { numero(it.desdeCm, 0) }
                )
            )
        }

        // --- Bitterlich --------------------------------------------------------

        private fun bitterlich(): List<Seccion> {
            // Both the point column (in `grupo`) and the diameter column are required; volume is
            // optional.
            if (peticion.grupo.isBlank() || peticion.diametro.isBlank())
                error("Elige la columna del punto y la del diámetro.")
            // Tree by tree: each row is one counted tree at the point named in the `grupo` column.
            val puntos = textos(peticion.grupo)
            val dap = numeros(peticion.diametro)
            val vol = peticion.volumen.takeIf { it.isNotBlank() }?.let(::numeros)
            // Rows whose diameter is missing, zero, negative or NaN are dropped. The volume, when
            // the column exists, may still be null for a given tree.
            val arboles = tabla.filas.indices.mapNotNull { f ->
                val d = dap[f] ?: return@mapNotNull null
                if (!(d > 0.0)) return@mapNotNull null
                Muestreos.ArbolContado(puntos[f], d, vol?.get(f))
            }
            // `fab` is the basal area factor in m²/ha. A null result is reported as fewer than two
            // points or a factor not above zero.
            val r = Muestreos.bitterlich(arboles, peticion.fab, peticion.confianza)
                ?: error("Hacen falta al menos dos puntos y un factor de área basal mayor que cero.")

            // One section. Per hectare it shows basal area, trees, and volume when available, plus
            // a table of each point.
            return listOf(
                Seccion(
                    titulo = titulo(""),
                    descripcion = redactor.f(
                        "%s puntos con un factor de área basal de %s m²/ha.",
                        redactor.numeral(r.puntos.size), numero(peticion.fab, 2)
                    ) + if (vol == null) " " + redactor.t(
                        "Sin columna de volumen, no se estima el volumen por hectárea."
                    ) else "",
                    indicadores = indicadores(r.areaBasalHa, "m²/ha", "Puntos"),
                    tablas = listOf(
                        estimaciones(
                            buildList {
                                // Volume gets a row only when the result carries a per-hectare
                                // volume, so the table has two or three rows.
                                add(fila(redactor.t("Área basal (m²/ha)"), r.areaBasalHa))
                                add(fila(redactor.t("Árboles por hectárea"), r.arbolesHa))
                                r.volumenHa?.let { add(fila(redactor.t("Volumen (m³/ha)"), it)) }
                            },
                            peticion.confianza
                        ),
                        TablaDeResultado(
                            titulo = redactor.t("Cada punto"),
                            columnas = listOf(redactor.t("Punto"), redactor.t("Árboles contados"),
                                redactor.t("Árboles por hectárea"), redactor.t("Área basal (m²/ha)"),
                                redactor.t("Volumen (m³/ha)")),
                            filas = r.puntos.map {
                                // The point table shows a dash where a point has no volume.
                                listOf(it.punto, it.arboles, it.arbolesHa, it.areaBasalHa, it.volumenHa ?: "—")
                            },
                            decimales = mapOf(2 to 1, 3 to 2, 4 to 2)
                        )
                    ),
                    formulas = listOf(
                        Triple(
                            redactor.t("Área basal del punto"),
                            "G = FAB · z",
                            redactor.t("z es el número de árboles contados desde el punto (Bitterlich, 1948).")
                        ),
                        Triple(
                            redactor.t("Árboles por hectárea que representa cada árbol contado"),
                            "N = FAB / g",
                            redactor.t("g es el área basal del árbol en m² y FAB, el factor de área basal. El radio límite de un árbol es R = D/(2·√FAB) metros, con D en centímetros.")
                        )
                    )
                )
            )
        }

        // --- Conglomerados -----------------------------------------------------

        private fun conglomerados(): List<Seccion> {
            // The `grupo` column names the cluster and `y` holds each subplot's value.
            if (peticion.grupo.isBlank() || peticion.y.isBlank())
                error("Elige la columna del conglomerado y la del valor.")
            val grupo = textos(peticion.grupo)
            val y = numeros(peticion.y)
            // Rows with a non-numeric value are dropped. A row with a blank cluster cell is kept
            // under the empty name.
            val sub = tabla.filas.indices.mapNotNull { f ->
                y[f]?.let { Muestreos.Subparcela(grupo[f], it) }
            }
            // A null result is reported as fewer than two clusters.
            val c = Muestreos.conglomerados(sub, peticion.confianza)
                ?: error("Hacen falta al menos dos conglomerados.")

            // One section: the mean per subplot with its interval, the intraclass correlation and
            // the design effect. Either of the last two shows a dash when the result leaves it
            // null.
            return listOf(
                Seccion(
                    titulo = titulo(peticion.y),
                    descripcion = redactor.f(
                        "%s conglomerados, con %s subparcelas de media.",
                        redactor.numeral(c.conglomerados),
                        numero(c.subparcelasMedias, 1)
                    ),
                    indicadores = indicadores(c.estimacion, "", "Conglomerados"),
                    tablas = listOf(
                        estimaciones(
                            listOf(fila(redactor.t("Media por subparcela"), c.estimacion)),
                            peticion.confianza
                        ),
                        TablaDeResultado(
                            titulo = redactor.t("Diseño"),
                            columnas = listOf(redactor.t("Medida"), redactor.t("Valor")),
                            filas = listOf(
                                listOf(redactor.t("Correlación intraclase"),
                                    c.correlacionIntraclase ?: "—"),
                                listOf(redactor.t("Efecto del diseño"), c.efectoDelDiseno ?: "—")
                            ),
                            decimales = mapOf(1 to 3)
                        )
                    ),
                    formulas = listOf(
                        Triple(
                            redactor.t("Estimador de razón"),
                            "ȳ = Σ yᵢ / Σ mᵢ",
                            redactor.t("yᵢ es el total del conglomerado i y mᵢ, su número de subparcelas (Cochran, 1977).")
                        )
                    ),
                    notas = listOf(
                        redactor.t("El efecto del diseño compara la varianza de este diseño con la que darían las mismas subparcelas elegidas una a una al azar: si pasa de 1, agruparlas cuesta precisión.")
                    )
                )
            )
        }

        // --- Dos fases ---------------------------------------------------------

        private fun dosFases(): List<Seccion> {
            // Needs the stratum column, the value column and the first-phase unit count of every
            // stratum, given in `primeraFase`.
            if (peticion.grupo.isBlank() || peticion.y.isBlank() || peticion.primeraFase.isEmpty())
                error("Elige la columna del estrato y la del valor, y escribe las unidades de la primera fase de cada estrato.")
            val est = textos(peticion.grupo)
            val y = numeros(peticion.y)
            // One field unit per row with a numeric value, tagged with its stratum text.
            val campo = tabla.filas.indices.mapNotNull { f ->
                y[f]?.let { Muestreos.Fase2(est[f], it) }
            }
            // Un estrato con una sola unidad de campo no tiene varianza.
            val porEstrato = campo.groupBy { it.estrato }
            // Only strata listed in the first phase are checked. A stratum with zero or one field
            // unit is named in the error, so "A, C" lists both at once rather than failing on the
            // first.
            val insuficientes = peticion.primeraFase.keys.filter { (porEstrato[it]?.size ?: 0) < 2 }
            if (insuficientes.isNotEmpty())
                throw IllegalArgumentException(
                    redactor.f(
                        "Cada estrato necesita al menos dos unidades de campo, y no las tienen: %s.",
                        insuficientes.joinToString(", ")
                    )
                )
            // The check above already covers the usual failure; this message remains for any other
            // null result.
            val e = Muestreos.dosFasesEstratificado(peticion.primeraFase, campo, peticion.confianza)
                ?: error("Cada estrato necesita al menos dos unidades de campo.")

            // Strata measured in the field but missing from `primeraFase` are left out of the
            // estimate and named in a note.
            val ignoradas = porEstrato.keys.filter { it !in peticion.primeraFase.keys }
            // Total first-phase units used for the weights. With strata of 30 and 70 units the
            // total is 100, and the weights in the table are 0.3 and 0.7.
            val total = peticion.primeraFase.values.sum().toDouble()

            // One section: the stratified mean with its interval, plus a table per stratum with
            // its first-phase units, weight, field units and field mean. The field count in the
            // description excludes the ignored strata.
            return listOf(
                Seccion(
                    titulo = titulo(peticion.y),
                    descripcion = redactor.f(
                        "%s unidades en la primera fase y %s medidas en campo.",
                        Redaccion.entero(total.toInt()),
                        Redaccion.entero(campo.count { it.estrato in peticion.primeraFase.keys })
                    ),
                    indicadores = indicadores(e, "", "Unidades de campo"),
                    tablas = listOf(
                        estimaciones(
                            listOf(fila(redactor.t("Media estratificada"), e)),
                            peticion.confianza
                        ),
                        TablaDeResultado(
                            titulo = redactor.t("Estratos"),
                            columnas = listOf(
                                redactor.t("Estrato"), redactor.t("Unidades de la primera fase"),
                                redactor.t("Peso"), redactor.t("Unidades de campo"),
                                redactor.t("Media de campo")
                            ),
                            filas = peticion.primeraFase.entries.map { (est, nh) ->
                                listOf(
                                    est, nh, nh / total, porEstrato.getValue(est).size,
                                    porEstrato.getValue(est).map { it.valor }.average()
                                )
                            },
                            decimales = mapOf(2 to 4, 4 to 4)
                        )
                    ),
                    formulas = listOf(
                        Triple(
                            redactor.t("Varianza"),
                            "v(ȳ) = Σ wₕ²·sₕ²/nₕ + Σ wₕ·(ȳₕ − ȳ)²/n₁",
                            redactor.t(
                                "wₕ es el peso del estrato en la primera fase y n₁, el número de unidades de esa fase. El segundo término es lo que añade estimar los pesos en vez de conocerlos (Cochran, 1977, cap. 12)."
                            )
                        )
                    ),
                    notas = if (ignoradas.isEmpty()) emptyList() else listOf(
                        redactor.f(
                            "Las unidades de campo de %s no tienen primera fase y no entran en la estimación.",
                            ignoradas.joinToString(", ")
                        )
                    )
                )
            )
        }

        // --- Dos fases con regresión ------------------------------------------------

        private fun dosFasesRegresion(): List<Seccion> {
            // Only the first explanatory column is used as the auxiliary variable; any others are
            // ignored.
            val xCol = peticion.x.firstOrNull() ?: error("Elige la variable auxiliar.")
            if (peticion.y.isBlank()) error("Elige la variable de campo.")
            // The table holds one row per first-phase unit: the auxiliary value in every row, and
            // the field value only in measured rows.
            val x = numeros(xCol)
            val y = numeros(peticion.y)
            // Field units are rows with both values numeric.
            val medidos = tabla.filas.indices.mapNotNull { f ->
                val xi = x[f] ?: return@mapNotNull null
                val yi = y[f] ?: return@mapNotNull null
                xi to yi
            }
            // Toda fila con la variable auxiliar es una unidad de la primera
            // fase, se haya medido en campo o no.
            val primera = x.filterNotNull()
            // The first-phase auxiliary values and the measured pairs both go to
            // `Muestreos.dosFasesRegresion`. A null result becomes the long message explaining how
            // the table must be laid out.
            val e = Muestreos.dosFasesRegresion(primera, medidos, peticion.confianza)
                ?: error(
                    "Hacen falta al menos tres unidades de campo y más unidades en la primera fase. " +
                        "La tabla lleva una fila por unidad de la primera fase, con la variable auxiliar " +
                        "en todas y el valor de campo solo en las que se midieron."
                )
            // Plain mean of the field values for comparison, with fraction 0.0, so no
            // finite-population correction is asked for. If it returns null, the comparison row is
            // simply omitted.
            val simple = Muestreos.aleatorioSimple(medidos.map { it.second }, 0.0, peticion.confianza)
            // One section. The estimate table holds the regression-corrected mean and, when
            // available, the uncorrected field mean.
            return listOf(
                Seccion(
                    titulo = titulo(peticion.y),
                    descripcion = redactor.f(
                        "%s unidades con %s en la primera fase y %s con %s medido en campo.",
                        Redaccion.entero(primera.size), xCol, Redaccion.entero(medidos.size), peticion.y
                    ),
                    indicadores = indicadores(e, "", "Unidades de campo"),
                    tablas = listOf(
                        estimaciones(
                            buildList {
                                // The corrected estimate is always the first row; the comparison
                                // row follows only when `simple` is not null.
                                add(fila(redactor.t("Media corregida por la regresión"), e))
                                simple?.let {
                                    add(fila(redactor.t("Media de campo sin corregir, para comparar"), it))
                                }
                            },
                            peticion.confianza
                        )
                    ),
                    formulas = listOf(
                        Triple(
                            redactor.t("Estimador"),
                            "ȳ = ȳ₂ + b·(x̄₁ − x̄₂)",
                            redactor.t("x̄₁ es la media de la variable auxiliar en toda la primera fase; ȳ₂ y x̄₂, las medias de las unidades de campo, y b, la pendiente de la regresión de la variable de campo sobre la auxiliar (Cochran, 1977, cap. 12).")
                        ),
                        Triple(
                            redactor.t("Varianza"),
                            "v(ȳ) = s²(y·x)·(1/n₂ − 1/n₁) + s²(y)/n₁",
                            redactor.t("s²(y·x) es la varianza residual de la regresión y s²(y), la de la variable de campo.")
                        )
                    )
                )
            )
        }

        // --- Razón y regresión con media conocida ------------------------------------

        private fun razonORegresion(): List<Seccion> {
            // The first explanatory column is the auxiliary variable. The known population mean of
            // that variable must be supplied in `mediaAuxiliar`.
            val xCol = peticion.x.firstOrNull() ?: error("Elige la variable auxiliar.")
            if (peticion.y.isBlank()) error("Elige la columna del valor.")
            val media = peticion.mediaAuxiliar
                ?: error("Escribe la media de la variable auxiliar en toda la población.")
            val x = numeros(xCol)
            val y = numeros(peticion.y)
            // Rows with both values numeric form the sample pairs, in table order.
            val pares = tabla.filas.indices.mapNotNull { f ->
                val xi = x[f] ?: return@mapNotNull null
                val yi = y[f] ?: return@mapNotNull null
                xi to yi
            }
            // RAZON takes the ratio estimator; REGRESION_MEDIA takes regression with a known mean.
            val razon = peticion.analisis == Analisis.RAZON
            // Both estimators get the same pairs, known mean, sampling fraction and confidence. A
            // null result asks for two pairs for the ratio and three for the regression.
            val e = (if (razon) Muestreos.razon(pares, media, peticion.fraccion, peticion.confianza)
                    else Muestreos.regresionConMediaConocida(pares, media, peticion.fraccion, peticion.confianza))
                ?: error(if (razon) "Hacen falta al menos dos pares completos." else "Hacen falta al menos tres pares completos.")
            // Simple random sampling on the same y values and fraction, shown as a comparison row
            // when not null.
            val simple = Muestreos.aleatorioSimple(pares.map { it.second }, peticion.fraccion, peticion.confianza)

            // One section: the auxiliary-variable estimate, the simple estimate when available,
            // and the formula of the estimator actually used.
            return listOf(
                Seccion(
                    titulo = titulo(peticion.y),
                    descripcion = redactor.f(
                        "%s pares, con la media poblacional de %s conocida: %s.",
                        Redaccion.entero(pares.size), xCol, cifras(media)
                    ),
                    indicadores = indicadores(e, "", "Unidades de muestreo"),
                    tablas = listOf(
                        estimaciones(
                            buildList {
                                add(fila(redactor.t("Con la variable auxiliar"), e))
                                simple?.let {
                                    add(fila(redactor.t("Sin ella (muestreo aleatorio simple), para comparar"), it))
                                }
                            },
                            peticion.confianza
                        )
                    ),
                    formulas = listOf(
                        if (razon) Triple(
                            redactor.t("Razón"),
                            "ȳ_R = (ȳ/x̄)·X̄",
                            redactor.t("X̄ es la media de la variable auxiliar en toda la población (Cochran, 1977, cap. 6).")
                        )
                        else Triple(
                            redactor.t("Regresión"),
                            "ȳ_lr = ȳ + b·(X̄ − x̄)",
                            redactor.t("X̄ es la media de la variable auxiliar en toda la población y b, la pendiente de la regresión en la muestra (Cochran, 1977, cap. 7).")
                        )
                    )
                )
            )
        }

        // --- Sistemático -------------------------------------------------------------

        private fun sistematico(): List<Seccion> {
            // The value column is read in file order; that order stands for the route walked
            // through the plots.
            if (peticion.y.isBlank()) error("Elige la columna del valor, con las filas en el orden en que se levantaron las parcelas.")
            // Non-numeric cells are removed but the remaining values keep their order. A skipped
            // row therefore makes its neighbours count as consecutive plots.
            val y = numeros(peticion.y).filterNotNull()
            // A null result is reported as fewer than three plots.
            val e = Muestreos.sistematico(y, peticion.fraccion, peticion.confianza)
                ?: error("Hacen falta al menos tres parcelas.")
            // The simple-random formula on the same values is shown next to the
            // successive-difference estimate.
            val simple = Muestreos.aleatorioSimple(y, peticion.fraccion, peticion.confianza)!!

            // By the formula shown, values 10, 12 and 15 give differences 2 and 3, so the sum of
            // squares is 13, divided by 2·(3 − 1) to give 3.25. With f = 0 and n = 3 that yields
            // v(ȳ) ≈ 1.083.
            return listOf(
                Seccion(
                    titulo = titulo(peticion.y),
                    descripcion = redactor.f("%s parcelas, en el orden del archivo.", redactor.numeral(y.size, true)),
                    indicadores = indicadores(e, "", "Parcelas"),
                    tablas = listOf(
                        estimaciones(
                            listOf(
                                fila(redactor.t("Diferencias sucesivas"), e),
                                fila(redactor.t("Fórmula del aleatorio simple, para comparar"), simple)
                            ),
                            peticion.confianza
                        )
                    ),
                    formulas = listOf(
                        Triple(
                            redactor.t("Varianza por diferencias sucesivas"),
                            "v(ȳ) = (1 − f)/n · Σ(yᵢ − yᵢ₋₁)²/[2·(n − 1)]",
                            redactor.t("Aprovecha el orden de las parcelas: con una tendencia en el terreno, la fórmula del aleatorio simple sobrestima la varianza (Cochran, 1977, cap. 8).")
                        )
                    ),
                    notas = listOf(
                        redactor.t("Las filas tienen que estar en el orden en que se recorrieron las parcelas en el terreno.")
                    )
                )
            )
        }

        // One row of an estimate table, in the same column order as `estimaciones`: label, mean,
        // standard error, degrees of freedom, t, lower and upper limits, relative error in
        // percent.
        private fun fila(etiqueta: String, e: Muestreos.Estimacion) =
            listOf(etiqueta, e.media, e.errorEstandar, e.gradosLibertad, e.t,
                e.inferior, e.superior, e.errorRelativoPct)

        // Shared table for every sampling estimator. `%%` in the key prints a literal percent
        // sign, so confidence 0.95 gives the title with "95 %". The decimals map leaves column 3
        // (degrees of freedom) without rounding.
        private fun estimaciones(filas: List<List<Any?>>, confianza: Double) = TablaDeResultado(
            titulo = redactor.f("Estimación con el %s %% de confianza", numero(confianza * 100, 0)),
            columnas = listOf(
                redactor.t("Estimación"), redactor.t("Media"), redactor.t("Error estándar"),
                redactor.t("Grados de libertad"), redactor.t("t de Student"),
                redactor.t("Límite inferior"), redactor.t("Límite superior"),
                redactor.t("Error relativo (%)")
            ),
            filas = filas,
            decimales = mapOf(1 to 4, 2 to 4, 4 to 3, 5 to 4, 6 to 4, 7 to 2)
        )

        // Summary indicators for a sampling estimate: the mean with its unit when one is given,
        // the interval at the estimate's own confidence, the relative error, and the number of
        // units under the translated `unidades` label.
        private fun indicadores(e: Muestreos.Estimacion, unidad: String, unidades: String) = listOf(
            redactor.t("Media") to "${numero(e.media, 3)}${if (unidad.isBlank()) "" else " $unidad"}",
            redactor.f("Intervalo al %s %%", numero(e.confianza * 100, 0)) to
                "${numero(e.inferior, 3)} – ${numero(e.superior, 3)}",
            redactor.t("Error relativo") to "± ${numero(e.errorRelativoPct, 2)} %",
            redactor.t(unidades) to Redaccion.entero(e.n)
        )
    }
}
