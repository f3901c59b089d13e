/*
 * Recomputes each reference result bundled as a resource under /validacion and checks it against
 * its tolerance. referencias() reads referencias.csv through tabla and recurso. ejecutar maps each
 * Referencia's key through one Calculos instance, then wraps it with the computed value in a
 * Comparacion, which decides the match. Resultado counts and groups those comparisons. exportar
 * writes every name in ARCHIVOS from the resources to disk. Calculos holds lazily loaded data and
 * fits, so each data file is read and each model is fitted only when the first key that needs it
 * is asked for.
 */
package com.belleno.escritorio.validacion

import com.talbetec.calc.Distribuciones
import com.talbetec.calc.IndiceDeSitio
import com.talbetec.calc.Muestreos
import com.talbetec.calc.RegresionLineal
import com.talbetec.calc.Remedicion
import com.talbetec.calc.TStudent
import com.talbetec.calc.Weibull
import java.io.File
import kotlin.math.abs
import kotlin.math.ln

/**
 * La prueba de validación, **auditable dentro del programa**.
 *
 * Los archivos con los que se contrastó cada cálculo (los datos de prueba, los
 * resultados de referencia y el script de R que los produjo) se incluyen dentro
 * del programa y pueden extraerse, de modo que cualquiera puede repetir la
 * comparación.
 */
object Validacion {

    /** Un resultado canónico de R y el valor que debe reproducir el cálculo. */
    data class Referencia(
        val caso: String,
        val clave: String,
        val descripcion: String,
        val valor: Double,
        val tolerancia: Double,
        /** `true` si la tolerancia es proporcional al valor (relativa). */
        val relativa: Boolean,
    )

    /** Comparación entre una referencia y el valor calculado. */
    data class Comparacion(val referencia: Referencia, val calculado: Double?) {
        /**
         * The difference is computed minus reference. It is null when no value was computed, and
         * that null carries through to coincide and diferenciaRelativa.
         */
        val diferencia: Double? get() = calculado?.let { it - referencia.valor }
        /**
         * A relative tolerance scales with the reference's magnitude. For example, tolerancia 1e-6
         * with valor -250 gives a limit of 2.5e-4. A relative tolerance on a reference of 0 gives
         * a limit of 0, so only an exact value passes.
         */
        val limite: Double get() =
            if (referencia.relativa) referencia.tolerancia * abs(referencia.valor)
            else referencia.tolerancia
        /**
         * The bound is inclusive, so a difference exactly equal to the limit matches. A missing
         * computed value never matches.
         */
        val coincide: Boolean get() = diferencia?.let { abs(it) <= limite } ?: false
        /**
         * This is null when there is no computed value and also when the reference is exactly 0,
         * so it never divides by zero.
         */
        val diferenciaRelativa: Double? get() =
            diferencia?.let { d ->
                if (referencia.valor != 0.0) abs(d) / abs(referencia.valor) else null
            }
    }

    /** Resultado completo de la prueba. */
    data class Resultado(
        val comparaciones: List<Comparacion>,
        val programas: List<Pair<String, String>>,
    ) {
        /**
         * The count is recomputed on every access. It is the number of references reproduced
         * within their tolerance.
         */
        val coinciden get() = comparaciones.count { it.coincide }
        /**
         * groupBy keeps the cases in the order they first appear in referencias.csv.
         */
        val porCaso get() = comparaciones.groupBy { it.referencia.caso }
    }

    // --- Lectura de los recursos empaquetados ---------------------------------

    /** Lee un recurso del paquete de validación. */
    fun recurso(nombre: String): String =
        Validacion::class.java
            .getResourceAsStream("/validacion/$nombre")
            ?.use { it.readBytes().toString(Charsets.UTF_8) }
            ?: error("Falta el archivo de validación «$nombre» dentro del programa.")

    /** Convierte un CSV del paquete en filas de columna → valor. */
    internal fun tabla(nombre: String): List<Map<String, String>> {
        // The CR left by CRLF files is removed first, and blank lines are dropped so a trailing
        // newline adds no empty row. first() below throws if the file has no non-blank line.
        val lineas = recurso(nombre).lines().map { it.trimEnd('\r') }.filter { it.isNotBlank() }
        // Only the first header name can carry a UTF-8 BOM. Without stripping it, the first
        // column's key would include the BOM and getValue("caso") would fail. Fields are split on
        // every ';', with no quoting.
        val cabecera = lineas.first().removePrefix("\uFEFF").split(';')
        // Every line after the header becomes one row.
        return lineas.drop(1).map { linea ->
            val campos = linea.split(';')
            // Short rows are padded with "" for missing columns, and fields beyond the header are
            // dropped. For example, header a;b;c with row 1;2 gives {a=1, b=2, c=""}. A repeated
            // header name keeps its last field.
            cabecera.indices.associate { i -> cabecera[i] to campos.getOrElse(i) { "" } }
        }
    }

    /** Todas las referencias canónicas del paquete. */
    fun referencias(): List<Referencia> =
        tabla("referencias.csv").map { f ->
            Referencia(
                caso = f.getValue("caso"),
                clave = f.getValue("clave"),
                descripcion = f.getValue("descripcion"),
                valor = f.getValue("valor").toDouble(),
                tolerancia = f.getValue("tolerancia").toDouble(),
                relativa = f.getValue("tipo") == "relativa",
            )
        }

    /** Programas y versiones con los que se produjeron las referencias. */
    fun programas(): List<Pair<String, String>> =
        tabla("programas.csv").map { it.getValue("programa") to it.getValue("version") }

    // --- Ejecución ------------------------------------------------------------

    /** Recalcula todo y compara contra las referencias. */
    fun ejecutar(): Resultado {
        // A single instance serves every reference, so each dataset and fit behind the keys is
        // computed once and reused.
        val c = Calculos()
        val comparaciones = referencias().map { r ->
            val valor = runCatching { c.valor(r.clave) }.getOrNull()?.takeIf { it.isFinite() }
            // Any exception becomes a null value, as does a NaN or infinite result, so a failing
            // key shows up as a non-matching comparison instead of aborting the run. This covers a
            // `!!` on a failed fit, a missing file, an absent column or a bad number.
            Comparacion(r, valor)
        }
        // programas.csv is read after all comparisons, and an error reading it propagates out of
        // ejecutar.
        return Resultado(comparaciones, programas())
    }

    /**
     * Extrae todos los archivos con los que se validó (los datos de prueba, los
     * resultados de R y el script que los produjo) en [carpeta].
     *
     * @return las rutas copiadas.
     */
    fun exportar(carpeta: File): List<File> =
        ARCHIVOS.map { nombre ->
            val destino = File(carpeta, nombre)
            // Creates subfolders such as datos/ under the target folder. The result of mkdirs is
            // ignored, so a failure surfaces as an exception from writeText.
            destino.parentFile?.mkdirs()
            // Overwrites any existing file. If a listed resource is absent, recurso throws, and
            // the files already written stay on disk.
            destino.writeText(recurso(nombre), Charsets.UTF_8)
            // The returned list follows the order of ARCHIVOS.
            destino
        }

    // Lista explícita de los archivos que se incluyen y se extraen.
    val ARCHIVOS: List<String> = buildList {
        // The list holds 13 names: the script, the references, the program list, and ten data
        // files under datos/. Each name is resolved as /validacion/<name> by recurso.
        add("referencias.R")
        add("referencias.csv")
        add("programas.csv")
        listOf("arboles", "weibull", "sitio", "sistematico", "pares",
            "conglomerados", "estratos", "dosfases", "bitterlich", "remedicion")
            .forEach { add("datos/$it.csv") }
    }

    // --- El cálculo de la validación ------------------------------------------

    /**
     * Produce el valor calculado para cada referencia canónica, usando **los
     * mismos archivos** con los que se contrastó R.
     *
     * La clave tiene la forma `metodo.cantidad`, o `funcion|argumentos` para
     * las distribuciones.
     */
    internal class Calculos {

        /**
         * There are two key forms. "name|a|b…" evaluates a distribution function and
         * "method.quantity" selects a stored estimate. A key with neither form, or an unknown
         * name, returns null.
         */
        fun valor(clave: String): Double? {
            if (clave.contains("|")) {
                // For example, "pf|3.2|2|15" splits into ["pf","3.2","2","15"], so cmp is [3.2,
                // 2.0, 15.0].
                val partes = clave.split('|')
                // A non-numeric argument throws NumberFormatException here, and too few arguments
                // throw at the index below. Both are caught by runCatching in ejecutar.
                val cmp = partes.drop(1).map { it.toDouble() }
                // For qt the argument order is swapped and the second one is truncated to Int.
                // "qt|0.975|10" calls TStudent.valor(10, 0.975).
                return when (partes[0]) {
                    "pt" -> Distribuciones.pT(cmp[0], cmp[1])
                    "qt" -> TStudent.valor(cmp[1].toInt(), cmp[0])
                    "pf" -> Distribuciones.pF(cmp[0], cmp[1], cmp[2])
                    "pchisq" -> Distribuciones.pJiCuadrado(cmp[0], cmp[1])
                    "pnorm" -> Distribuciones.normal(cmp[0])
                    else -> null
                }
            }

            // single throws when no entry, or more than one, in sitio.estaticos has the requested
            // model.
            fun guia(modelo: IndiceDeSitio.Modelo) =
                sitio.estaticos.single { it.modelo == modelo }

            // Each key reads a lazy property, so the first key touching it triggers its data load
            // or fit. Later keys reuse the stored result.
            return when (clave) {
                // --- Bitterlich -------------------------------------------------
                "bit.g.media" -> bitterlich.areaBasalHa.media
                "bit.g.ee" -> bitterlich.areaBasalHa.errorEstandar
                "bit.n.media" -> bitterlich.arbolesHa.media
                "bit.n.ee" -> bitterlich.arbolesHa.errorEstandar
                "bit.v.media" -> bitterlich.volumenHa?.media
                "bit.v.ee" -> bitterlich.volumenHa?.errorEstandar

                // --- Muestreos de precisión fija ---------------------------------
                "sis.ee" -> Muestreos.sistematico(sistematico)!!.errorEstandar
                "srs.media" -> Muestreos.aleatorioSimple(sistematico)!!.media
                "srs.ee" -> Muestreos.aleatorioSimple(sistematico)!!.errorEstandar
                "raz.media" -> razon.media
                "raz.ee" -> razon.errorEstandar
                "reg.media" -> regresion.media
                "reg.ee" -> regresion.errorEstandar

                // --- Muestreo de conglomerados ----------------------------------
                "cong.media" -> conglomerados.estimacion.media
                "cong.ee" -> conglomerados.estimacion.errorEstandar
                "cong.icc" -> conglomerados.correlacionIntraclase
                "cong.deff" -> conglomerados.efectoDelDiseno

                // --- Precisión prescrita: dos caminos ----------------------------
                "df.media" -> dobleParaEstratificar.media
                "df.ee" -> dobleParaEstratificar.errorEstandar
                "dfr.media" -> dobleConRegresion.media
                "dfr.ee" -> dobleConRegresion.errorEstandar

                // --- Weibull ------------------------------------------------------
                "wei.forma" -> weibull.forma
                "wei.escala" -> weibull.escala
                "wei.logLik" -> weibull.logVerosimilitud
                "wei.ks" -> weibull.kolmogorov
                "wei.ks_p" -> weibull.pKolmogorov

                // --- Índice de sitio ---------------------------------------------
                "cr.a" -> guia(IndiceDeSitio.Modelo.CHAPMAN_RICHARDS).parametros[0]
                "cr.b" -> guia(IndiceDeSitio.Modelo.CHAPMAN_RICHARDS).parametros[1]
                "cr.c" -> guia(IndiceDeSitio.Modelo.CHAPMAN_RICHARDS).parametros[2]
                "cr.sigma" -> guia(IndiceDeSitio.Modelo.CHAPMAN_RICHARDS).rmse
                "cr.sce" -> guia(IndiceDeSitio.Modelo.CHAPMAN_RICHARDS).run {
                    // The squared rmse is multiplied by n - 3, the residual degrees of freedom for
                    // the three parameters read by cr.a to cr.c. For example, rmse 1.2 with n 23
                    // gives 1.44 × 20 = 28.8.
                    rmse * rmse * (n - 3)
                }
                "cr.aic" -> guia(IndiceDeSitio.Modelo.CHAPMAN_RICHARDS).run {
                    // Adds a constant that depends only on n to aic. For n = 20, 1 + ln(2π) ≈
                    // 2.8379, so about 56.76 is added.
                    aic + n * (1 + kotlin.math.ln(2 * Math.PI))
                }
                "sch.a" -> guia(IndiceDeSitio.Modelo.SCHUMACHER).parametros[0]
                "sch.b" -> guia(IndiceDeSitio.Modelo.SCHUMACHER).parametros[1]
                "sch.sigma" -> guia(IndiceDeSitio.Modelo.SCHUMACHER).rmse

                // --- Remedición ---------------------------------------------------
                "rem.incremento" -> remedicion.incrementoMedioCm
                "rem.mortalidad" -> remedicion.mortalidadAnualPct
                "rem.ingreso" -> remedicion.ingresoAnualPct
                "rem.ipa_sobrevivientes" -> remedicion.ipaSobrevivientesG
                "rem.ipa_mortalidad" -> remedicion.ipaMortalidadG
                "rem.ipa_neto" -> remedicion.ipaNetoG
                "rem.ipa_bruto" -> remedicion.ipaBrutoG
                "rem.ingresos" -> remedicion.ingresos.toDouble()
                "rem.muertos" -> remedicion.muertos.toDouble()
                "rem.cortados" -> remedicion.cortados.toDouble()

                // --- Apoyo al modelado ----------------------------------------------
                "ols.b0" -> ols.coeficientes[0].estimacion
                "ols.ee0" -> ols.coeficientes[0].errorEstandar
                "ols.b1" -> ols.coeficientes[1].estimacion
                "ols.ee1" -> ols.coeficientes[1].errorEstandar
                "ols.sigma" -> ols.rmse
                "ols.r2" -> ols.r2
                "ols.r2a" -> ols.r2Ajustado
                "ols.t1" -> ols.coeficientes[1].t
                "ols.F" -> ols.f
                "ols.AIC" -> ols.aic
                "ols.BIC" -> ols.bic
                "ols.bp" -> ols.diagnostico.breuschPagan
                "ols.bp_p" -> ols.diagnostico.pBreuschPagan
                "ols.jb" -> ols.diagnostico.jarqueBera
                "ols.jb_p" -> ols.diagnostico.pJarqueBera
                "ols.logLik" -> ols.logVerosimilitud
                "ols.cook_n" -> ols.diagnostico.influyentes.size.toDouble()
                "ols.cook_suma" -> ols.diagnostico.influyentes.sumOf { it + 1 }.toDouble()
                "log.b0" -> logaritmica.coeficientes[0].estimacion
                "log.b1" -> logaritmica.coeficientes[1].estimacion
                "log.b2" -> logaritmica.coeficientes[2].estimacion
                "log.ee0" -> logaritmica.coeficientes[0].errorEstandar
                "log.ee1" -> logaritmica.coeficientes[1].errorEstandar
                "log.ee2" -> logaritmica.coeficientes[2].errorEstandar
                "log.r2" -> logaritmica.r2
                "log.sigma" -> logaritmica.rmse
                "log.baskerville" -> kotlin.math.exp(logaritmica.rmse * logaritmica.rmse / 2)
                "log.bp" -> logaritmica.diagnostico.breuschPagan
                "log.vif" -> logaritmica.diagnostico.vif.first().second
                "log.jb" -> logaritmica.diagnostico.jarqueBera
                "pond.b0" -> ponderada.coeficientes[0].estimacion
                "pond.ee0" -> ponderada.coeficientes[0].errorEstandar
                "pond.b1" -> ponderada.coeficientes[1].estimacion
                "pond.ee1" -> ponderada.coeficientes[1].errorEstandar
                "pond.logLik" -> ponderada.logVerosimilitud
                "pond.k" -> ponderadaElegida.potenciaVarianza
                "mix.b0" -> mixto.coeficientes[0].estimacion
                "mix.b1" -> mixto.coeficientes[1].estimacion
                "mix.ee1" -> mixto.coeficientes[1].errorEstandar
                "mix.se2" -> mixto.varianzaResidual
                "mix.su2" -> mixto.varianzaEntreGrupos
                "mix.icc" -> mixto.correlacionIntraclase
                "mix.p" -> mixto.pRazonVerosimilitud
                "mix.lr" -> mixto.razonVerosimilitud
                else -> null
            }
        }

        // --- Datos de prueba, leídos de los archivos incluidos ------------------

        private val arboles: List<Map<String, String>> by lazy { tabla("datos/arboles.csv") }
        /**
         * Each column is parsed row by row, and `!!` throws on a blank or missing cell. Kotlin's
         * lazy does not store a failed initializer, so the error reappears on every key that reads
         * it. D2H comes from its own column, not from D and H.
         */
        private val v by lazy { arboles.map { num(it, "V")!! } }
        private val d by lazy { arboles.map { num(it, "D")!! } }
        private val h by lazy { arboles.map { num(it, "H")!! } }
        private val d2h by lazy { arboles.map { num(it, "D2H")!! } }

        // --- Ajustes y estimaciones -------------------------------------------

        private val ols by lazy { RegresionLineal.ajustar(v, d2h.map { doubleArrayOf(it) }, listOf("D2H"))!! }

        /**
         * Fits ln V on ln D and ln H. Indexing d and h by the same i relies on both lists having
         * one entry per row of arboles.
         */
        private val logaritmica by lazy {
            RegresionLineal.ajustar(
                v.map { ln(it) },
                d.mapIndexed { i, _ -> doubleArrayOf(ln(d[i]), ln(h[i])) },
                listOf("ln(D)", "ln(H)"),
            )!!
        }

        /**
         * Fits V on D2H with weights 1/D2H², so a D2H of 0 gives an infinite weight.
         */
        private val ponderada by lazy {
            RegresionLineal.ajustar(v, d2h.map { doubleArrayOf(it) }, listOf("D2H"),
                pesos = d2h.map { 1.0 / (it * it) },
            )!!
        }

        /**
         * The same variable D2H is passed as the variance variable, and the resulting
         * potenciaVarianza is what pond.k reports.
         */
        private val ponderadaElegida by lazy {
            RegresionLineal.ajustarPonderado(
                v, d2h.map { doubleArrayOf(it) }, listOf("D2H"),
                variableDeVarianza = d2h,
            )!!
        }

        /**
         * Height is the response, D the single predictor and the Parcela column the grouping.
         * getValue throws if that column is absent.
         */
        private val mixto by lazy {
            RegresionLineal.mixto(h, d.map { doubleArrayOf(it) }, listOf("D"),
                arboles.map { it.getValue("Parcela") })!!
        }

        /**
         * The D column of its own file is used, not the tree file.
         */
        private val weibull by lazy {
            Weibull.dosParametros(tabla("datos/weibull.csv").map { num(it, "D")!! })!!
        }

        /**
         * Built by handing this instance to CalculosSitio and invoking the object it returns.
         * conglomerados, dobleParaEstratificar, bitterlich and remedicion follow the same pattern.
         */
        private val sitio by lazy { CalculosSitio(this)() }

        /**
         * These values also feed the srs keys. Muestreos.aleatorioSimple is not stored, so
         * srs.media and srs.ee each recompute it.
         */
        private val sistematico by lazy { tabla("datos/sistematico.csv").map { num(it, "Valor")!! } }

        /**
         * Each row must have both X and Y, or `!!` throws.
         */
        private val pares by lazy { tabla("datos/pares.csv").map { num(it, "X")!! to num(it, "Y")!! } }

        /**
         * The ratio and regression estimators share the same pairs, MEDIA_AUXILIAR 41.5 and
         * FRACCION 0.04.
         */
        private val razon by lazy { Muestreos.razon(pares, MEDIA_AUXILIAR, FRACCION)!! }

        private val regresion by lazy { Muestreos.regresionConMediaConocida(pares, MEDIA_AUXILIAR, FRACCION)!! }

        private val conglomerados by lazy { CalculosConglomerados(this)() }

        private val dobleParaEstratificar by lazy { CalculosDobleParaEstratificar(this)() }

        /**
         * Rows with a blank Y still contribute their X to the first list, but only rows with Y
         * give a pair. For example, three rows with Y on two give three X values and two pairs.
         */
        private val dobleConRegresion by lazy {
            val datos = tabla("datos/dosfases.csv")
            Muestreos.dosFasesRegresion(
                datos.map { num(it, "X")!! },
                datos.mapNotNull { f -> num(f, "Y")?.let { num(f, "X")!! to it } },
            )!!
        }

        private val bitterlich by lazy { CalculosBitterlich(this)() }

        private val remedicion by lazy { CalculosRemedicion(this)() }

        /**
         * Returns null for an absent column or an empty or whitespace cell, and trims before
         * parsing, so " 12.5 " gives 12.5. A non-numeric cell throws NumberFormatException.
         */
        internal fun num(fila: Map<String, String>, col: String) =
            fila[col]?.trim()?.takeIf { it.isNotEmpty() }?.toDouble()
    }

    // Parámetros de los casos de prueba.
    private const val MEDIA_AUXILIAR = 41.5
    /**
     * In the code here, MEDIA_AUXILIAR and FRACCION reach only razon and regresion.
     */
    private const val FRACCION = 0.04
    private const val FAB = 4.0
    private const val SUPERFICIE_HA = 0.1

    // Tamaño de la primera fase por estrato.
    internal val PRIMERA_FASE = mapOf("A" to 90, "B" to 60, "C" to 30)

}
