/*
 * Builds a PDF report for a fixed-size plot forest inventory from results that were already
 * computed, and only formats and explains them. `generar` creates a `PdfApa` document and fills it
 * in a fixed order: cover page, summary with a headline table, inventory warnings, method, and
 * results. It then saves the document. Every section reads the same `SquareInventoryResult`.
 * Whether a section uses the weighted stratified estimate or the plain between-plot statistics
 * depends on `stratified?.canWeight`. Missing values, such as a volume without an equation or a
 * stratum without an area, are printed as "—" or explained in the text, never filled in.
 */
package com.belleno.escritorio.informes

import com.talbetec.data.AvisosDelInventario
import com.talbetec.data.CommercialSpeciesCatalog
import com.talbetec.data.squareplot.SquareInventoryObjective
import com.talbetec.data.squareplot.SquareInventoryResult
import com.talbetec.data.squareplot.SquareMetricStatistics
import com.talbetec.data.squareplot.SquarePlotInventory
import com.talbetec.data.squareplot.SquareStratifiedResult

import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Informe PDF de un inventario por parcelas de tamaño fijo: resumen, método y
 * resultados.
 *
 * Los cálculos llegan ya resueltos. No se calcula nada aquí salvo formatear
 * resultados ya obtenidos, y en particular no se rellenan los huecos: si un
 * árbol no tiene ecuación de volumen, el PDF lo dice.
 */
object InformeDeParcelasPdf {

    /**
     * Fixed numeric locale used by `n`, so figures always show a dot for decimals and a comma for
     * thousands, whatever the machine's locale. For example, 1234.5 with one decimal prints as
     * "1,234.5".
     */
    private val NUM: Locale = Locale.US

    /**
     * Entry point. Each section appends to the same document in call order, so reordering these
     * calls reorders the PDF. `confianza` is a fraction such as 0.95 and is shown as a percentage.
     * Nothing is written to `destino` until every section has been added.
     */
    fun generar(
        destino: File,
        inv: SquarePlotInventory,
        r: SquareInventoryResult,
        confianza: Double,
        forma: FormaDeParcela? = null
    ) {
        val s = r.summary
        // Sin forma indicada se toma una parcela cuadrada con el lado del resumen.
        val f = forma ?: FormaDeParcela.cuadrada(s.plotSideM)
        // The date is formatted with a Spanish locale, giving the day without a leading zero and
        // the full month name in Spanish. Only the numbers in the body use `NUM`.
        val doc = PdfApa(
            titulo = "Inventario forestal: ${nombreDe(inv)}",
            fecha = LocalDate.now().format(
                DateTimeFormatter.ofPattern("d 'de' MMMM 'de' yyyy", Locale("es"))
            )
        )

        // The cover subtitle comes from the plot shape, so a circular or square design shows up on
        // the first page.
        doc.portada(f.subtitulo)

        // The shape `f` is passed to the summary and the method sections so both describe the same
        // plot geometry. `resultados` does not need it.
        resumen(doc, inv, r, confianza, f)
        // Warnings are placed after the summary and before the method, so the reader meets them
        // before any formula.
        AvisosEnElPdf.escribir(doc, AvisosDelInventario.de(inv))
        metodo(doc, inv, r, confianza, f)
        resultados(doc, inv, r, confianza)
        doc.guardar(destino)
    }

    // ─── Resumen ──────────────────────────────────────────────────────────
    private fun resumen(
        doc: PdfApa, inv: SquarePlotInventory, r: SquareInventoryResult,
        confianza: Double, forma: FormaDeParcela
    ) {
        val s = r.summary
        doc.nivel1("Resumen")

        // Site and municipality are optional. A blank value becomes an empty string rather than a
        // dangling ", en".
        val sitio = nombreDe(inv)
        val enSitio = inv.metadata.site.takeIf { it.isNotBlank() }?.let { ", en $it" } ?: ""
        val enMunicipio = inv.metadata.municipality.takeIf { it.isNotBlank() }?.let { ", $it" } ?: ""
        // Plural endings are chosen by count. With `plots == 1` the text says "1 parcela" and
        // `adjetivo(false)`; with 3 it says "3 parcelas" and `adjetivo(true)`.
        doc.parrafo(
            "Se inventarió $sitio$enSitio$enMunicipio, mediante ${s.plots} parcela" +
                (if (s.plots == 1) "" else "s") + " ${forma.adjetivo(s.plots != 1)} de " +
                "${n(s.plotAreaM2, 0)} m² (${forma.dimensiones}), que suman " +
                "${n(s.evaluatedAreaHa, 4)} ha efectivamente medidas. Se midieron ${s.individuals} " +
                "árboles de ${s.speciesRichness} especie" +
                (if (s.speciesRichness == 1) "" else "s") +
                ", registrando de cada uno su especie y su diámetro a 1,30 m del suelo."
        )

        // A null `volumeM3Ha` in the summary switches the sentence from a figure to an explanation
        // that reports how many trees lack an equation.
        val volumen = s.volumeM3Ha?.let {
            "El volumen estimado es de ${n(it, 2)} m³/ha. "
        } ?: "No se presenta volumen: ${s.volumeMissingTrees} de los ${s.individuals} árboles no " +
            "tienen ecuación aplicable, y un volumen calculado sobre parte de los árboles quedaría " +
            "por debajo del real sin que el documento lo delatara. "

        // The confidence level is multiplied by 100 and printed with no decimals, so 0.95 becomes
        // "95 %".
        doc.parrafo(
            "La densidad estimada es de ${n(s.densityHa, 0)} árboles por hectárea y el área basal de " +
            "${n(s.basalAreaM2Ha, 2)} m²/ha. $volumen" +
            "Los intervalos de confianza de este informe son al ${n(confianza * 100, 0)} %."
        )

        // Estratificación, solo si además se pudo ponderar.
        val est = r.stratified?.takeIf { it.canWeight }
        // The stratification paragraph appears only when the result can be weighted. The `!!` on
        // `totalAreaHa` relies on that case always having a total area.
        if (est != null) {
            doc.parrafo(
                "El rodal está estratificado en ${Cuenta.de(est.strata.size, "estrato")} que suman " +
                "${n(est.totalAreaHa!!, 2)} ha. La estimación se obtuvo calculando cada estrato por " +
                "separado y ponderando después sus medias por la superficie de cada uno, no por su " +
                "número de parcelas."
            )
        }
        // The headline table closes the summary and uses the same confidence value as the text
        // above it.
        cifrasPrincipales(doc, r, confianza)
    }

    /**
     * Tabla-resumen de las cifras principales del inventario, en una sola vista.
     */
    private fun cifrasPrincipales(doc: PdfApa, r: SquareInventoryResult, confianza: Double) {
        // Same filter as in `resumen`: stratified results that cannot be weighted fall through to
        // the between-plot branch below.
        val s = r.summary
        val est = r.stratified?.takeIf { it.canWeight }

        // Media, su error, el intervalo y —si hay— el total del rodal.
        // Sin media no hay fila.
        fun fila(
            magnitud: String, media: Double?, errorPct: Double?,
            inferior: Double?, superior: Double?, total: Double?, dec: Int
        ): List<String>? {
            // A metric without a mean produces no row at all, not a row of dashes. `listOfNotNull`
            // then drops it.
            if (media == null) return null
            return listOf(
                magnitud,
                n(media, dec),
                errorPct?.let { v -> n(v, 1) } ?: "—",
                "${inferior?.let { v -> n(v, dec) } ?: "—"} – ${superior?.let { v -> n(v, dec) } ?: "—"}",
                total?.let { v -> n(v, dec) } ?: "—"
            )
        }

        // Two sources for the same three rows. The weighted stratified estimate has a stand total.
        // The between-plot statistics always pass `null` for the total, which shows as "—".
        // Density uses 0 decimals, and basal area and volume use 2.
        val filas: List<List<String>> =
            if (est != null) listOfNotNull(
                est.densityHa?.let {
                    fila("Densidad (árb/ha)", it.mean, it.relativeErrorPct, it.lower, it.upper, it.total, 0)
                },
                est.basalAreaM2Ha?.let {
                    fila("Área basal (m²/ha)", it.mean, it.relativeErrorPct, it.lower, it.upper, it.total, 2)
                },
                est.volumeM3Ha?.let {
                    fila("Volumen (m³/ha)", it.mean, it.relativeErrorPct, it.lower, it.upper, it.total, 2)
                }
            )
            else {
                // Between-plot statistics always carry density and basal area, so those two rows
                // appear whenever their mean is present. Volume is optional, like in the summary.
                val e = r.betweenPlots
                listOfNotNull(
                    fila("Densidad (árb/ha)", e.individualsPerHa.mean, e.individualsPerHa.relativeError95Pct,
                        e.individualsPerHa.confidence95Lower, e.individualsPerHa.confidence95Upper, null, 0),
                    fila("Área basal (m²/ha)", e.basalAreaM2Ha.mean, e.basalAreaM2Ha.relativeError95Pct,
                        e.basalAreaM2Ha.confidence95Lower, e.basalAreaM2Ha.confidence95Upper, null, 2),
                    e.volumeM3Ha?.let {
                        fila("Volumen (m³/ha)", it.mean, it.relativeError95Pct,
                            it.confidence95Lower, it.confidence95Upper, null, 2)
                    }
                )
            }

        // If no metric had a mean, the table is skipped entirely, footnote included.
        if (filas.isEmpty()) return

        // The footnote explains why a stand total is present or absent. There are three cases
        // without weighting: strata that lack an area are named; strata are declared but cannot be
        // weighted; or there are no strata at all.
        val pieParcelas = buildString {
            append("Obtenidas de ")
            append(Cuenta.de(s.plots, "parcela"))
            append(" de ${n(s.plotAreaM2, 0)} m²")
            append(" y ${Cuenta.de(s.individuals, "árbol", "árboles")} medidos")
            append(
                if (est != null) ", ponderando cada estrato por su superficie. " +
                    "El total del rodal es la media por las ${n(est.totalAreaHa ?: 0.0, 2)} ha."
                else r.stratified?.strataWithoutArea.let { sinArea ->
                    if (!sinArea.isNullOrEmpty())
                        ". No hay total del rodal: falta la superficie de " +
                        sinArea.joinToString(", ") + ", y sin ella no puede calcularse el peso " +
                        "de cada estrato."
                    else if (!r.stratified?.strata.isNullOrEmpty())
                        ". No hay total del rodal: los estratos declarados no permiten ponderar."
                    else ". Sin estratos declarados no hay total del rodal: haría falta su superficie."
                }
            )
            append(" Cada cifra se desarrolla, con su método, en los apartados siguientes.")
        }

        // The first header names which mean the rows hold (weighted or between plots), so the
        // reader can tell the two branches apart.
        doc.tabla(
            titulo = "Cifras principales del inventario",
            encabezados = listOf(
                if (est != null) "Magnitud (media ponderada)" else "Magnitud (media entre parcelas)",
                "Valor", "Error (%)", "Intervalo al ${n(confianza * 100, 0)} %",
                "Total del rodal"
            ),
            filas = filas,
            notaAlPie = pieParcelas,
            alineadasADerecha = setOf(1, 2, 3, 4)
        )
    }

    // ─── Método ───────────────────────────────────────────────────────────
    private fun metodo(
        doc: PdfApa, inv: SquarePlotInventory, r: SquareInventoryResult,
        confianza: Double, forma: FormaDeParcela
    ) {
        // Explains the design and the estimator. The stratified and plain-mean texts are mutually
        // exclusive, chosen by the same `canWeight` test as the summary.
        val s = r.summary
        doc.nivel1("Método")

        doc.nivel2("Diseño del muestreo")
        // The expansion factor shown is the one stored in the summary, and the text spells out its
        // derivation. For a 500 m² plot, 10 000 / 500 gives 20.0, so each measured tree stands for
        // 20 trees per hectare.
        doc.parrafo(
            "El diseño es de parcelas ${forma.adjetivo(true)} de tamaño fijo. ${forma.comoSeReplanteo} " +
            "Todas las parcelas " +
            "miden lo mismo, ${n(s.plotAreaM2, 0)} m² (${forma.dimensiones}), lo que permite " +
            "promediar sus valores por hectárea sin ponderar por tamaño: si una midiera distinto, su " +
            "valor pesaría en la media más de lo que le corresponde. El factor de expansión a la " +
            "hectárea es ${n(s.plotExpansionFactorHa, 1)} (10 000 / ${n(s.plotAreaM2, 0)}), de modo " +
            "que cada árbol medido representa ese número de árboles por hectárea."
        )
        // Only `FOREST_STOCK` gets the stock wording. Any other objective value falls into the
        // diversity and structure wording.
        doc.parrafo(
            "El objetivo declarado del inventario es " +
            (if (inv.objective == SquareInventoryObjective.FOREST_STOCK)
                "la estimación de existencias: volumen, área basal y densidad"
             else "la caracterización de la diversidad y la estructura del rodal") +
            ". El cálculo es el mismo sea cual sea el objetivo declarado: se calculan siempre " +
            "existencias, composición y diversidad, y el objetivo solo decide qué se destaca en " +
            "pantalla. Ningún número de este informe depende de esa elección."
        )

        doc.nivel2("Variable medida en cada árbol")
        doc.parrafo(
            "De cada árbol se registra la especie y el diámetro a 1,30 m sobre el suelo, y cuando se " +
            "midió, también la altura total y la edad. El área basal individual se obtiene como " +
            "g = π/4 × (DAP/100)², con el diámetro en centímetros y el resultado en metros cuadrados. " +
            "Los árboles sin altura medida se dejan sin altura de forma explícita: no se les asigna " +
            "cero, porque un cero entraría en los promedios como si fuera una medición."
        )

        doc.nivel2("Estimación y precisión")
        // Weighted branch: prints the three stratified formulas as italic lines between small
        // spacers. It then gives the sampling fraction and the degrees-of-freedom discussion.
        val est = r.stratified?.takeIf { it.canWeight }
        if (est != null) {
            // Las tres fórmulas del estimador estratificado (Cochran, 1977).
            doc.parrafo(
                "Al estar el rodal estratificado, la estimación se hace en dos pasos. Primero se " +
                "calculan la media y la varianza dentro de cada estrato, usando solo sus propias " +
                "parcelas. Después se combinan mediante el estimador del muestreo estratificado " +
                "(Cochran, 1977), que pondera cada estrato por su superficie:"
            )
            doc.espacio(0.4)
            doc.linea("ȳ_st = Σ ( W_h × ȳ_h ),   con W_h = A_h / A", cursiva = true)
            doc.linea("V(ȳ_st) = Σ ( W_h² × (1 − f_h) × s²_h / n_h ),   EE = √(V),   f_h = n_h / N_h", cursiva = true)
            doc.linea("IC = ȳ_st ± t × EE", cursiva = true)
            doc.espacio(0.4)
            // Fallback text, used when density has no positive sampling fraction.
            val sinFraccion = " Aquí no se aplicó: hace falta la superficie del estrato para saber " +
                "cuántas parcelas caben en él, y sin ese dato la corrección se omite, que es el lado prudente."
            // The reduction in standard error is derived as 1 − √(1 − f). For example, f = 0.04
            // gives √0.96 ≈ 0.9798, which prints as "4.00 %" sampled and a reduction of about
            // "2.02 %". A fraction of zero, or a missing density, falls back to `sinFraccion`.
            val fraccionTexto = est.densityHa?.samplingFraction
                ?.takeIf { it > 0 }
                ?.let { f ->
                    " En este inventario la fracción muestreada, ponderada por los pesos, es del " +
                    "${n(f * 100.0, 2)} %, de modo que la corrección reduce el error estándar " +
                    "alrededor de un ${n((1.0 - kotlin.math.sqrt(1.0 - f)) * 100.0, 2)} %."
                } ?: sinFraccion
            doc.parrafo(
                "El peso W_h es la superficie del estrato dividida entre la superficie total del " +
                "rodal, no su número de parcelas: un estrato de 40 ha con dos parcelas pesa el doble " +
                "que uno de 20 ha con seis. El factor (1 − f_h) es la corrección por población " +
                "finita: en un muestreo sin reposición, medir una fracción apreciable del estrato " +
                "reduce la varianza.$fraccionTexto"
            )
            // Without a density estimate, both values fall back to `est.degreesOfFreedom`. They
            // are then equal, and the extra paragraph below is not printed.
            val gle = est.densityHa?.degreesOfFreedom ?: est.degreesOfFreedom
            val glPooled = est.densityHa?.degreesOfFreedomPooled ?: est.degreesOfFreedom
            // The pooled n − L text sums the plots over all strata. For example, strata with 2 and
            // 6 plots give 8 plots and 2 strata, so n − L = 6.
            val nParcelas = est.strata.sumOf { h -> h.plots }
            doc.parrafo(
                "Los grados de libertad son los EFECTIVOS de la aproximación de Satterthwaite " +
                "(Cochran, 1977, §5.16), que en este inventario dan $gle. El criterio " +
                "n − L —${Cuenta.de(nParcelas, "parcela")} menos ${Cuenta.de(est.strata.size, "estrato")}, " +
                "es decir $glPooled— supone que todos los estratos aportan por igual a la varianza, y " +
                "rara vez es así: cuando un estrato domina, por superficie o por dispersión, los grados " +
                "de libertad que la varianza realmente sostiene se aproximan a los de ese estrato. " +
                "Satterthwaite nunca excede n − L, de modo que el intervalo resultante es igual de " +
                "ancho o más: es el criterio prudente, no el optimista."
            )
            // The extra paragraph about a dominant stratum appears only when the Satterthwaite
            // degrees of freedom are strictly below n − L.
            if (gle < glPooled) {
                doc.parrafo(
                    "En este caso los grados efectivos ($gle) son menores que n − L ($glPooled), lo que " +
                    "ensancha el intervalo. No es un defecto del cálculo sino la consecuencia de tener " +
                    "pocas parcelas en el estrato que más pesa: la varianza baja al estratificar, pero " +
                    "la confianza sobre esa varianza también. Se corrige levantando más parcelas en " +
                    "ese estrato."
                )
            }
        } else {
            // Unweighted branch, also used when strata exist but lack an area. Here the text
            // describes a simple mean with n − 1 degrees of freedom.
            doc.parrafo(
                "La estimación es la media entre parcelas, y su precisión se obtiene de la variación " +
                "de unas parcelas respecto a otras:"
            )
            doc.espacio(0.4)
            doc.linea("EE = s / √(n),   IC = ȳ ± t × EE,   error (%) = t × EE / ȳ × 100", cursiva = true)
            doc.espacio(0.4)
            doc.parrafo(
                "con s la desviación típica entre parcelas y n el número de parcelas. Los grados de " +
                "libertad del valor t son n − 1. El valor t se obtiene de la distribución t de " +
                "Student para ${n(confianza * 100, 0)} % de confianza y dos colas, calculado para " +
                "los grados de libertad que corresponden a esta muestra y no tomado del renglón " +
                "contiguo de una tabla impresa."
            )
        }
        // Printed in both branches. Halving the error takes four times the plots, because the
        // error scales with 1/√n.
        doc.parrafo(
            "El error de muestreo disminuye con la raíz del número de parcelas: reducirlo a la mitad " +
            "exige cuadruplicar las parcelas. Conviene por ello fijar el error admisible antes de " +
            "salir a campo."
        )

        // The index explanations appear only if there are species results, matching the early
        // return in `composicion`.
        if (r.species.isNotEmpty()) {
            doc.nivel2("Índices de composición y diversidad")
            doc.parrafo(
                "El índice de valor de importancia (IVI, Curtis y McIntosh, 1951) resume en una cifra " +
                "tres aspectos distintos de cada especie: cuántos individuos tiene (abundancia relativa), " +
                "en cuántas parcelas aparece (frecuencia relativa) y cuánta área basal ocupa " +
                "(dominancia relativa). Se obtiene como el promedio de las tres, de modo que queda " +
                "expresado en por ciento y suma 100 entre todas las especies. Una especie puede ser " +
                "abundante y poco importante si se concentra en una sola parcela y sus individuos son " +
                "delgados."
            )
            doc.parrafo(
                "La diversidad se presenta con varios índices porque cada uno enfatiza algo distinto: " +
                "Shannon crece con el número de especies y con lo parejo del reparto; Simpson pondera " +
                "más a las especies dominantes; Pielou expresa qué tan equilibrado es el reparto " +
                "respecto al máximo posible con esa misma riqueza."
            )
        }
    }

    // ─── Resultados ───────────────────────────────────────────────────────
    private fun resultados(
        doc: PdfApa, inv: SquarePlotInventory, r: SquareInventoryResult,
        confianza: Double
    ) {
        // Results always start with the per-plot table and the between-plot precision table. These
        // are followed by the stratum tables, when a stratified result exists, and then by
        // composition, diversity and diameter classes.
        doc.nivel1("Resultados")

        doc.nivel2("Resultado de cada parcela")
        doc.parrafo(
            "La tabla siguiente presenta lo obtenido en cada parcela. Es la base de toda la estadística " +
            "que sigue, y conviene revisarla antes de aceptar el error de muestreo: una parcela que se " +
            "aparta mucho de las demás puede ser un rodal heterogéneo, o puede ser un error de captura, " +
            "y las dos cosas se ven aquí."
        )
        // Rows are sorted by `plotNumber`, not by input order. The stratum is looked up in the
        // inventory by matching `plotId`. A plot with no match, or with a blank stratum, shows
        // "—".
        doc.tabla(
            titulo = "Resultado por parcela",
            encabezados = listOf(
                "Parcela", "Estrato", "Árboles", "Especies",
                "Densidad (arb/ha)", "Área basal (m²/ha)", "Volumen (m³/ha)"
            ),
            filas = r.plots.sortedBy { it.plotNumber }.map { p ->
                val expediente = inv.plots.firstOrNull { it.id == p.plotId }
                val estrato = expediente?.stratum.orEmpty()
                listOf(
                    p.plotNumber.toString(),
                    estrato.ifBlank { "—" },
                    p.individuals.toString(),
                    p.speciesRichness.toString(),
                    n(p.densityHa, 0),
                    n(p.basalAreaM2Ha, 2),
                    p.volumeM3Ha?.let { n(it, 3) } ?: "—"
                )
            },
            notaAlPie = "Los valores por hectárea resultan de multiplicar lo medido en la parcela por el " +
                "factor de expansión ${n(r.summary.plotExpansionFactorHa, 1)}.",
            alineadasADerecha = setOf(2, 3, 4, 5, 6)
        )

        // ── Precisión ────────────────────────────────────────────────────
        doc.nivel2("Precisión de la estimación")
        // Between-plot precision is printed even when a weighted stratified estimate exists,
        // because it is the plain variation among all plots. Its decimals differ by metric:
        // density 1, basal area and volume 3.
        val e = r.betweenPlots
        doc.tabla(
            titulo = "Variación entre parcelas e intervalo de confianza",
            encabezados = listOf(
                "Magnitud", "n", "Media", "Desv. típica", "CV (%)", "EE",
                "t", "Error (%)", "Lím. inferior", "Lím. superior"
            ),
            filas = listOfNotNull(
                filaPrecision("Densidad (arb/ha)", e.individualsPerHa, 1),
                filaPrecision("Área basal (m²/ha)", e.basalAreaM2Ha, 3),
                e.volumeM3Ha?.let { filaPrecision("Volumen (m³/ha)", it, 3) }
            ),
            notaAlPie = "Intervalos al ${n(confianza * 100, 0)} % de confianza. CV es el coeficiente " +
                "de variación y EE el error estándar de la media.",
            alineadasADerecha = (1..9).toSet()
        )
        // The note is tied to a null between-plot volume, the same case that drops the volume row
        // from the table above.
        if (e.volumeM3Ha == null) {
            doc.parrafo(
                "No figura la precisión del volumen porque alguna parcela contiene árboles sin " +
                "volumen resuelto. Una media calculada sobre parcelas incompletas resultaría inferior " +
                "a la real y tendría exactamente el mismo aspecto que una correcta."
            )
        }

        // ── Estratos ─────────────────────────────────────────────────────
        val est = r.stratified
        // The per-stratum section runs whenever a stratified result exists, even if it cannot be
        // weighted. The weighted table inside it is the part that depends on stratum areas.
        if (est != null) estratos(doc, est)

        // Each of these three sections returns early when it has nothing to show, so none of them
        // prints an empty heading.
        composicion(doc, r)
        diversidad(doc, r)
        clases(doc, inv, r)
    }

    // ─── Secciones ────────────────────────────────────────────────────────

    private fun filaPrecision(
        nombre: String, m: SquareMetricStatistics, decimales: Int
    ): List<String> = listOf(
        nombre,
        m.sampleSize.toString(),
        m.mean?.let { n(it, decimales) } ?: "—",
        m.sampleStandardDeviation?.let { n(it, decimales) } ?: "—",
        m.coefficientVariationPct?.let { n(it, 1) } ?: "—",
        m.standardError?.let { n(it, decimales) } ?: "—",
        m.criticalT95?.let { n(it, 3) } ?: "—",
        m.relativeError95Pct?.let { n(it, 1) } ?: "—",
        m.confidence95Lower?.let { n(it, decimales) } ?: "—",
        m.confidence95Upper?.let { n(it, decimales) } ?: "—"
    )

    /**
     * Prints the per-stratum table for every stratum, then the single-plot warning. Finally it
     * prints either the reason there is no weighting or the weighted estimate table, but never
     * both.
     */
    private fun estratos(doc: PdfApa, est: SquareStratifiedResult) {
        doc.nivel2("Resultados por estrato")
        // The sentence ending depends on whether any stratum lacks an area. This is the same
        // condition that later stops the section before the weighted table.
        doc.parrafo(
            "Cada estrato se calculó únicamente con sus propias parcelas. Este es el primer paso del " +
            "estimador estratificado" +
            (if (est.strataWithoutArea.isEmpty()) "; la ponderación viene después."
             else ", y en este inventario es el único que puede darse: falta la superficie de algún " +
                  "estrato y sin ella no hay peso con que ponderar.")
        )

        // A missing area prints the word "falta" rather than a dash, so the gap stands out. A
        // missing weight or mean prints "—".
        doc.tabla(
            titulo = "Estadística de cada estrato",
            encabezados = listOf(
                "Estrato", "Parcelas", "Superficie (ha)", "Peso",
                "Árboles", "Densidad (arb/ha)", "Área basal (m²/ha)"
            ),
            filas = est.strata.map { h ->
                listOf(
                    h.name,
                    h.plots.toString(),
                    h.areaHa?.let { n(it, 2) } ?: "falta",
                    h.weight?.let { n(it, 4) } ?: "—",
                    h.individuals.toString(),
                    h.densityHa.mean?.let { n(it, 0) } ?: "—",
                    h.basalAreaM2Ha.mean?.let { n(it, 2) } ?: "—"
                )
            },
            notaAlPie = "El peso W_h de cada estrato es su superficie dividida entre la superficie " +
                "total del rodal.",
            alineadasADerecha = (1..6).toSet()
        )

        // Singular or plural verbs and demonstratives are chosen from the count. One stratum
        // yields "cuenta … aporta … ese estrato"; two or more yield "cuentan … aportan … esos
        // estratos".
        if (est.strataWithoutVariance.isNotEmpty()) {
            val n1 = est.strataWithoutVariance.size
            doc.parrafo(
                "Advertencia. ${est.strataWithoutVariance.joinToString(", ")} " +
                (if (n1 > 1) "cuentan" else "cuenta") + " con una sola parcela, por lo que no " +
                (if (n1 > 1) "aportan varianza propia" else "aporta varianza propia") + ". No se " +
                "trata de que no varíe, sino de que su variación no se midió: el error ponderado que " +
                "figura a continuación queda por debajo del real. Levantar una segunda parcela en " +
                (if (n1 > 1) "esos estratos" else "ese estrato") + " corrige la situación."
            )
        }

        // The return leaves out the weighted estimate whenever any stratum lacks an area. This
        // holds even though the table above already listed every stratum.
        if (est.strataWithoutArea.isNotEmpty()) {
            doc.parrafo(
                "No se presenta estimación ponderada porque falta la superficie de " +
                est.strataWithoutArea.joinToString(", ") + ". Sin ella no puede calcularse el peso " +
                "del estrato, y repartir los pesos por partes iguales equivaldría a inventarlos."
            )
            return
        }

        // Reached only when every stratum has an area. Density, basal area and volume each get a
        // row only if the stratified result holds that metric.
        doc.nivel2("Estimación ponderada del rodal")
        doc.parrafo(
            "Las medias de los estratos, ponderadas por su superficie. Este es el resultado del " +
            "inventario."
        )
        // The footnote gives the pooled n − L only when a density estimate exists. The total area
        // falls back to 0.0 only for display.
        doc.tabla(
            titulo = "Estimación por muestreo estratificado",
            encabezados = listOf(
                "Magnitud", "Media ponderada", "EE", "gl", "t", "Error (%)",
                "Lím. inferior", "Lím. superior", "Total del rodal"
            ),
            filas = listOfNotNull(
                est.densityHa?.let { m ->
                    listOf(
                        "Densidad (arb/ha)", n(m.mean, 0), n(m.standardError, 1),
                        m.degreesOfFreedom.toString(), n(m.criticalT, 3),
                        m.relativeErrorPct?.let { n(it, 1) } ?: "—",
                        n(m.lower, 0), n(m.upper, 0),
                        m.total?.let { n(it, 0) } ?: "—"
                    )
                },
                est.basalAreaM2Ha?.let { m ->
                    listOf(
                        "Área basal (m²/ha)", n(m.mean, 2), n(m.standardError, 3),
                        m.degreesOfFreedom.toString(), n(m.criticalT, 3),
                        m.relativeErrorPct?.let { n(it, 1) } ?: "—",
                        n(m.lower, 2), n(m.upper, 2),
                        m.total?.let { n(it, 2) } ?: "—"
                    )
                },
                est.volumeM3Ha?.let { m ->
                    listOf(
                        "Volumen (m³/ha)", n(m.mean, 2), n(m.standardError, 3),
                        m.degreesOfFreedom.toString(), n(m.criticalT, 3),
                        m.relativeErrorPct?.let { n(it, 1) } ?: "—",
                        n(m.lower, 2), n(m.upper, 2),
                        m.total?.let { n(it, 2) } ?: "—"
                    )
                }
            ),
            notaAlPie = "gl son los grados de libertad EFECTIVOS de Satterthwaite, los mismos que se " +
                "explican en el apartado de método; no son n − L" +
                (est.densityHa?.let { ", que en este inventario vale ${it.degreesOfFreedomPooled}" }
                    .orEmpty()) +
                ". El total del rodal es la media ponderada multiplicada por la superficie total, " +
                "${n(est.totalAreaHa ?: 0.0, 2)} ha.",
            alineadasADerecha = (1..8).toSet()
        )
    }

    /**
     * Composition table, one row per species in the order given by the result.
     */
    private fun composicion(doc: PdfApa, r: SquareInventoryResult) {
        if (r.species.isEmpty()) return
        doc.nivel2("Composición por especie")
        doc.tabla(
            titulo = "Abundancia, frecuencia, dominancia e índice de valor de importancia",
            encabezados = listOf(
                "Especie", "Nombre científico", "Árboles",
                "Abund. (%)", "Frec. (%)", "Domin. (%)", "IVI (%)",
                "Área basal (m²/ha)"
            ),
            filas = r.species.map { s ->
                // El nombre científico sale del catálogo por el código; si el
                // catálogo no lo tiene, se usa el nombre guardado.
                val cientifico = CommercialSpeciesCatalog.detailOf(s.speciesCode)?.scientificName
                    ?: s.speciesName.ifBlank { "—" }
                // Relative percentages and IVI use 2 decimals, and basal area per hectare uses 3.
                // The raw species code stays in the first column even when a catalogue name is
                // found.
                listOf(
                    s.speciesCode,
                    cientifico,
                    s.individuals.toString(),
                    n(s.abundanceRelativePct, 2),
                    n(s.frequencyRelativePct, 2),
                    n(s.dominanceRelativePct, 2),
                    n(s.iviNormalizedPct, 2),
                    n(s.basalAreaM2Ha, 3)
                )
            },
            notaAlPie = "El IVI es el promedio de las tres relativas y suma 100 % entre todas las " +
                "especies.",
            alineadasADerecha = (2..7).toSet()
        )
    }

    /**
     * Skipped when the diversity result has zero richness. Richness is always the first row when
     * shown. Every other index is optional and is omitted when null.
     */
    private fun diversidad(doc: PdfApa, r: SquareInventoryResult) {
        val d = r.diversity
        if (d.richness == 0) return
        doc.nivel2("Diversidad")
        doc.tabla(
            titulo = "Índices de diversidad del rodal",
            encabezados = listOf("Índice", "Valor", "Interpretación"),
            filas = listOfNotNull(
                listOf("Riqueza (S)", d.richness.toString(), "Número de especies distintas"),
                d.shannonNatural?.let {
                    listOf("Shannon (H')", n(it, 4), "Aumenta con más especies y con reparto más parejo")
                },
                d.simpsonD?.let {
                    // The interpretation texts for plain Simpson D and the unbiased Simpson come
                    // from the diversity result itself, not from this file.
                    listOf("Simpson (D)", n(it, 4), d.simpsonDefinition)
                },
                d.simpsonOneMinusD?.let {
                    listOf("Simpson (1 − D)", n(it, 4), "Probabilidad de que dos árboles al azar sean de especies distintas")
                },
                d.simpsonReciprocal?.let {
                    listOf("Simpson (1/D)", n(it, 4), "Número equivalente de especies dominantes")
                },
                d.simpsonUnbiased?.let {
                    listOf("Simpson insesgado", n(it, 4), d.simpsonUnbiasedDefinition)
                },
                d.pielouEvenness?.let {
                    listOf("Pielou (J')", n(it, 4), "Uniformidad del reparto; 1 sería reparto perfecto")
                }
            ),
            notaAlPie = "Calculados sobre los ${d.individuals} árboles medidos en el conjunto del " +
                "inventario.",
            alineadasADerecha = setOf(1)
        )
    }

    /**
     * Diameter class table plus a total row. It is skipped when there are no classes.
     */
    private fun clases(doc: PdfApa, inv: SquarePlotInventory, r: SquareInventoryResult) {
        if (r.diameterClasses.isEmpty()) return
        doc.nivel2("Distribución por clase diamétrica")
        // Width and origin come from the inventory settings. For example, a width of 10 and an
        // origin of 5 produce classes labelled "5 – 15", "15 – 25", and so on, each including its
        // lower bound and excluding its upper bound.
        doc.parrafo(
            "Clases de ${n(inv.diameterClassWidthCm, 0)} cm de amplitud a partir de " +
            "${n(inv.diameterClassOriginCm, 0)} cm. Conviene subrayar que estas clases son reales: " +
            "se construyen a partir del diámetro medido de cada árbol, no de un conteo previo por " +
            "clases. Por eso los totales de esta tabla coinciden con los del inventario y no son una " +
            "reconstrucción."
        )

        // Class rows keep the order given by the result. A class with no volume shows "—".
        val filas = r.diameterClasses.map { c ->
            listOf(
                "${n(c.lowerInclusiveCm, 0)} – ${n(c.upperExclusiveCm, 0)}",
                c.individuals.toString(),
                c.speciesRichness.toString(),
                n(c.densityHa, 0),
                n(c.basalAreaM2Ha, 3),
                c.volumeM3Ha?.let { n(it, 3) } ?: "—"
            )
        }

        // La fila de total suma las clases; por hectárea se suma sin ambages
        // porque entre todas las clases componen el rodal.
        val totalIndividuos = r.diameterClasses.sumOf { it.individuals }
        // Per-hectare density and basal area are summed directly across classes. For example,
        // classes at 120 and 80 trees/ha total 200.
        val totalDensidad = r.diameterClasses.sumOf { it.densityHa }
        val totalAb = r.diameterClasses.sumOf { it.basalAreaM2Ha }
        val volumenes = r.diameterClasses.mapNotNull { it.volumeM3Ha }
        // The volume total is null, shown as "—", when any class lacks a volume.
        val totalVolumen = if (volumenes.size == r.diameterClasses.size) volumenes.sum() else null

        doc.tabla(
            titulo = "Estructura diamétrica del rodal",
            encabezados = listOf(
                "Clase (cm)", "Árboles", "Especies", "Densidad (arb/ha)",
                "Área basal (m²/ha)", "Volumen (m³/ha)"
            ),
            filas = filas + listOf(
                listOf(
                    "Total",
                    totalIndividuos.toString(),
                    r.summary.speciesRichness.toString(),
                    n(totalDensidad, 0),
                    n(totalAb, 3),
                    totalVolumen?.let { n(it, 3) } ?: "—"
                )
            ),
            notaAlPie = "El renglón de total suma las clases: por clase diamétrica los valores por " +
                "hectárea sí se suman, porque entre todas componen el rodal.",
            alineadasADerecha = (1..5).toSet()
        )
    }

    // ─── Formato ──────────────────────────────────────────────────────────

    private fun n(v: Double, decimales: Int): String =
        String.format(NUM, "%,.${decimales}f", v)

    /**
     * The project id is trimmed. A blank id gets a fixed placeholder name, used both in the title
     * and in the summary's first sentence.
     */
    private fun nombreDe(inv: SquarePlotInventory): String =
        inv.projectId.trim().ifBlank { "Inventario sin nombre" }
}
