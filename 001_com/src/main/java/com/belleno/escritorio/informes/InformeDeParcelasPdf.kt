/*
 * Builds a PDF report for a fixed-area plot inventory, reading every figure from an already
 * computed SquareInventoryResult and turning it into Spanish prose, formulas and tables. The
 * single public entry point, generar, writes a cover page and then the summary, the data warnings,
 * the method and the results, in that order, on one PdfApa document. The same rule picks the
 * branch in the summary, the headline table and the method: a stratified result is used only when
 * canWeight is true, and otherwise the figures come from the between-plot statistics. All numbers
 * go through one formatter that uses US separators. Missing values are shown as a dash, or their
 * row is dropped.
 */
package com.belleno.escritorio.informes

import com.belleno.escritorio.Anfitrion
import com.talbetec.data.AvisosDelInventario
import com.talbetec.data.CommercialSpeciesCatalog
import com.talbetec.data.squareplot.SquareInventoryObjective
import com.talbetec.data.squareplot.SquareInventoryResult
import com.talbetec.data.squareplot.SquareMetricStatistics
import com.talbetec.data.squareplot.SquarePlotInventory
import com.talbetec.data.squareplot.SquareStratifiedResult
import com.talbetec.informes.PdfApa
import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.sqrt

/**
 * Informe en PDF de un inventario de parcelas de superficie fija: resumen,
 * método con sus fórmulas y resultados.
 *
 * Las cifras no se recalculan aquí: todas salen de
 * [com.talbetec.data.squareplot.SquareInventoryResult].
 */
object InformeDeParcelasPdf {

    // Punto decimal y coma de miles.
    private val NUM = Locale.US

    /**
     * A projectId that is blank after trimming becomes the fixed placeholder name, so the title
     * and the summary paragraph never show an empty name.
     */
    private fun nombreDe(inv: SquarePlotInventory): String =
        inv.projectId.trim().ifBlank { "Inventario sin nombre" }

    /**
     * Sections go on the document in call order, so the sequence below is the order of the PDF.
     * confianza is a fraction: 0.95 is printed as "95 %". When forma is null, the report assumes a
     * square plot whose side is summary.plotSideM. The catalog load is wrapped in runCatching, so
     * a failure is dropped, and composicion then falls back to the recorded species names.
     */
    fun generar(
        destino: File,
        inv: SquarePlotInventory,
        r: SquareInventoryResult,
        confianza: Double,
        forma: FormaDeParcela? = null,
    ) {
        // Carga el catálogo de especies para los nombres científicos; si falla,
        // el informe se genera sin él.
        runCatching { Anfitrion.cargarCatalogoDeEspecies() }
        // Sin forma indicada, la parcela es cuadrada con el lado del resumen.
        val f = forma ?: FormaDeParcela.cuadrada(r.summary.plotSideM)
        // The date is today's date, with the month name spelled in Spanish because of the "es"
        // locale.
        val doc = PdfApa(
            titulo = "Inventario forestal: ${nombreDe(inv)}",
            fecha = LocalDate.now().format(DateTimeFormatter.ofPattern("d 'de' MMMM 'de' yyyy", Locale("es"))),
        )
        // The cover subtitle comes from the plot shape, so a square plot and a non-default shape
        // get different subtitles.
        doc.portada(f.subtitulo)
        resumen(doc, inv, r, confianza, f)
        // Los avisos sobre el dato van tras el resumen y antes del método.
        AvisosEnElPdf.escribir(doc, AvisosDelInventario.de(inv))
        // The method section gets the same shape and confidence as the summary, so the dimensions
        // and percentages match across sections.
        metodo(doc, inv, r, confianza, f)
        resultados(doc, inv, r, confianza)
        doc.guardar(destino)
    }

    // --- Resumen ---------------------------------------------------------

    private fun resumen(
        doc: PdfApa,
        inv: SquarePlotInventory,
        r: SquareInventoryResult,
        confianza: Double,
        forma: FormaDeParcela,
    ) {
        // The summary header is written before any figure is built, so it appears even when later
        // parts print little.
        val s = r.summary
        doc.nivel1("Resumen")

        // El nombre del proyecto repetido como lugar no se presenta como lugar.
        val nombre = nombreDe(inv)
        // Site and municipality are trimmed, and blanks are dropped. Any value equal to the
        // project name, ignoring case, is also dropped. distinct then removes exact duplicates
        // only, and that check is case-sensitive. For example, if site and municipality are both
        // "El Pinar", one place is shown. If the site equals the project name, only the
        // municipality remains.
        val lugar = listOf(inv.metadata.site, inv.metadata.municipality)
            .map { it.trim() }
            .filter { it.isNotBlank() && !it.equals(nombre.trim(), ignoreCase = true) }
            .distinct()
        // The place clause is added only when at least one place survives the filter. The plural
        // flag for the shape adjective is s.plots != 1, so zero plots also takes the plural form.
        doc.parrafo(
            "Se presenta el inventario de $nombre" +
                (if (lugar.isNotEmpty()) ", ubicado en ${lugar.joinToString(", ")}" else "") +
                ", levantado mediante ${Redaccion.cuenta(s.plots, "parcela", "parcelas", true)} ${forma.adjetivo(s.plots != 1)} de " +
                "${n(s.plotAreaM2, 0)} m² (${forma.dimensiones}), con una superficie medida de " +
                "${n(s.evaluatedAreaHa, 4)} ha. Se midieron ${Redaccion.cuenta(s.individuals, "árbol", "árboles")} de " +
                "${Redaccion.cuenta(s.speciesRichness, "especie", "especies", true)}; de cada uno se registraron " +
                "la especie y el diámetro a 1.30 m del suelo.",
        )

        // Las cifras estimadas: media ponderada por estratos cuando la hay.
        val ponderada = r.stratified?.takeIf { it.canWeight }
        // Density and basal area fall back to the unweighted summary when there is no weightable
        // stratification or the weighted metric is null.
        val densidad = ponderada?.densityHa?.mean ?: s.densityHa
        val area = ponderada?.basalAreaM2Ha?.mean ?: s.basalAreaM2Ha
        // Volume does not fall back to the summary when a weighted result exists. If the weighted
        // volume is null, volumen stays null and the paragraph below says why instead of mixing
        // weighted and unweighted figures.
        val volumen = if (ponderada != null) ponderada.volumeM3Ha?.mean else s.volumeM3Ha
        val origen = if (ponderada != null) " (media ponderada por estratos)" else ""
        // When volumen is null, the sentence names how many trees lack a volume equation, out of
        // the total measured. The confidence level is printed as a whole percent: 0.95 gives "95
        // %".
        val cifras = "La densidad estimada$origen es de ${n(densidad, 0)} árboles por hectárea y " +
            "el área basal, de ${n(area, 2)} m²/ha" +
            (if (volumen != null) "; el volumen, de ${n(volumen, 2)} m³/ha. "
            else ". No se presenta volumen porque ${Redaccion.entero(s.volumeMissingTrees)} " +
                "de los ${Redaccion.entero(s.individuals)} árboles no tienen ecuación de volumen aplicable; un " +
                "volumen calculado sobre parte de los árboles sería inferior al real. ") +
            "Los intervalos de confianza se expresan al ${n(confianza * 100, 0)} %."
        doc.parrafo(cifras)

        // Los estratos, cuando se puede ponderar.
        if (ponderada != null) {
            // The stratum count comes from the number of entries in the weighted result's strata
            // list.
            val strata = Redaccion.cuenta(ponderada.strata.size, "estrato", "estratos")
            // The !! makes canWeight a precondition for a non-null totalAreaHa here. A null value
            // would throw a NullPointerException and no PDF would be saved.
            val areaRodal = n(ponderada.totalAreaHa!!, 2)
            doc.parrafo(
                "El rodal está dividido en $strata, con una superficie total de " +
                    "$areaRodal ha. La estimación se obtuvo calculando cada estrato por separado " +
                    "y ponderando sus medias por la superficie de cada uno, no por su número de " +
                    "parcelas.",
            )
        }

        // The headline table is drawn last in the summary, after the prose that cites its figures.
        cifrasPrincipales(doc, r, confianza)
    }

    /**
     * Densidad, área basal y volumen por hectárea, cada uno con su error, su
     * intervalo y, cuando se puede ponderar por estratos, el total del rodal.
     */
    private fun cifrasPrincipales(doc: PdfApa, r: SquareInventoryResult, confianza: Double) {
        // ponderada is derived again with the same canWeight test used in resumen, so the two stay
        // consistent.
        val s = r.summary
        val ponderada = r.stratified?.takeIf { it.canWeight }

        // A row exists only when there is a mean. fila returns null otherwise, and listOfNotNull
        // removes it. Any other missing value shows as a dash. The interval is written as "lower a
        // upper", with a dash on whichever end is missing.
        fun fila(
            nombre: String,
            media: Double?,
            errorPct: Double?,
            inferior: Double?,
            superior: Double?,
            total: Double?,
            dec: Int,
        ): List<String>? {
            if (media == null) return null
            return listOf(
                nombre, n(media, dec),
                errorPct?.let { n(it, 1) } ?: "—",
                (inferior?.let { n(it, dec) } ?: "—") + " a " + (superior?.let { n(it, dec) } ?: "—"),
                total?.let { n(it, dec) } ?: "—",
            )
        }

        // The weighted branch carries totals for the whole stand. The between-plot branch always
        // passes null for the total, so in that case the "Total del rodal" column shows only
        // dashes. Between-plot volume is added only when betweenPlots.volumeM3Ha is present.
        val filas = if (ponderada != null) {
            listOfNotNull(
                ponderada.densityHa?.let {
                    fila("Densidad (árb/ha)", it.mean, it.relativeErrorPct, it.lower, it.upper, it.total, 0)
                },
                ponderada.basalAreaM2Ha?.let {
                    fila("Área basal (m²/ha)", it.mean, it.relativeErrorPct, it.lower, it.upper, it.total, 2)
                },
                ponderada.volumeM3Ha?.let {
                    fila("Volumen (m³/ha)", it.mean, it.relativeErrorPct, it.lower, it.upper, it.total, 2)
                },
            )
        } else {
            val b = r.betweenPlots
            listOfNotNull(
                fila(
                    "Densidad (árb/ha)",
                    b.individualsPerHa.mean, b.individualsPerHa.relativeError95Pct,
                    b.individualsPerHa.confidence95Lower, b.individualsPerHa.confidence95Upper, null, 0,
                ),
                fila(
                    "Área basal (m²/ha)",
                    b.basalAreaM2Ha.mean, b.basalAreaM2Ha.relativeError95Pct,
                    b.basalAreaM2Ha.confidence95Lower, b.basalAreaM2Ha.confidence95Upper, null, 2,
                ),
                b.volumeM3Ha?.let { m ->
                    fila(
                        "Volumen (m³/ha)",
                        m.mean, m.relativeError95Pct, m.confidence95Lower, m.confidence95Upper, null, 2,
                    )
                },
            )
        }
        // With no rows, no table is drawn, and the headers and the note are never built.
        if (filas.isEmpty()) return

        // The first header tells which mean is shown, weighted or between plots. The interval
        // header repeats the confidence level.
        val headers = listOf(
            if (ponderada != null) "Magnitud (media ponderada)" else "Magnitud (media entre parcelas)",
            "Valor", "Error (%)", "Intervalo al ${n(confianza * 100, 0)} %", "Total del rodal",
        )
        // origen is the opening of the table note: the plot count and size and the number of trees
        // measured.
        val origen = Redaccion.cuenta(s.plots, "parcela", "parcelas", true) +
            " de ${n(s.plotAreaM2, 0)} m² y " +
            Redaccion.cuenta(s.individuals, "árbol medido", "árboles medidos")
        // The order of the cases matters. A weightable result explains the total. Otherwise,
        // strata with no area are named first. Strata that exist but cannot be weighted come next.
        // The last case covers an inventory with no declared strata at all.
        val totalTexto = when {
            ponderada != null ->
                ", ponderando cada estrato por su superficie. El total del rodal es la media " +
                    "multiplicada por la superficie total (${n(ponderada.totalAreaHa ?: 0.0, 2)} ha)."
            // The !! is reached only after the safe call above has seen a non-null stratified
            // result with a non-empty strataWithoutArea list.
            r.stratified?.strataWithoutArea?.isNotEmpty() == true ->
                ". No se presenta el total del rodal porque falta la superficie de " +
                    "${r.stratified!!.strataWithoutArea.joinToString(", ")}, necesaria para calcular " +
                    "el peso de cada estrato."
            r.stratified?.strata?.isNotEmpty() == true ->
                ". No se presenta el total del rodal porque los estratos declarados no permiten ponderar."
            else -> ". No se presenta el total del rodal porque no se declaró su superficie."
        }
        // totalTexto starts with ", " or ". ", so it continues the sentence begun by origen. For
        // example: "Obtenidas de 12 parcelas … árboles medidos. No se presenta el total …".
        val nota = "Obtenidas de $origen$totalTexto Cada cifra se desarrolla, " +
            "con su método, en los apartados siguientes."

        // Columns 1 to 4 (value, error, interval, total) are right-aligned. The magnitude name in
        // column 0 stays left-aligned.
        doc.tabla("Cifras principales del inventario", headers, filas, nota, alineacionDerecha = setOf(1, 2, 3, 4))
    }

    // --- Método ----------------------------------------------------------

    private fun metodo(
        doc: PdfApa,
        inv: SquarePlotInventory,
        r: SquareInventoryResult,
        confianza: Double,
        forma: FormaDeParcela,
    ) {
        val s = r.summary
        doc.nivel1("Método")

        // Diseño del muestreo.
        doc.nivel2("Diseño del muestreo")
        // The expansion factor is read from the summary, not computed here. The "10,000/area" text
        // only shows how it relates to the plot area. For example, a 500 m² plot gives a factor of
        // 20.0, so each tree counts as 20 trees per hectare.
        doc.parrafo(
            "El diseño es de parcelas ${forma.adjetivo(true)} de tamaño fijo. " +
                forma.comoSeReplanteo +
                " Todas las parcelas tienen la misma superficie, ${n(s.plotAreaM2, 0)} m² " +
                "(${forma.dimensiones}), por lo que sus valores por hectárea se promedian " +
                "sin ponderar por tamaño. El factor de expansión a la hectárea es " +
                "${n(s.plotExpansionFactorHa, 1)} (10,000/${n(s.plotAreaM2, 0)}): cada árbol " +
                "medido representa ${n(s.plotExpansionFactorHa, 1)} árboles por hectárea.",
        )
        // Only FOREST_STOCK gets the stock wording. Any other objective value is described as
        // diversity and structure.
        doc.parrafo(
            "El objetivo declarado del inventario es " +
                (if (inv.objective == SquareInventoryObjective.FOREST_STOCK)
                    "la estimación de existencias: volumen, área basal y densidad"
                else "la caracterización de la diversidad y la estructura del rodal") +
                ". El objetivo no modifica el cálculo: siempre se calculan existencias, " +
                "composición y diversidad, y el objetivo solo determina qué resultados " +
                "se destacan en pantalla.",
        )

        // Variables medidas y área basal.
        doc.nivel2("Variables medidas en cada árbol")
        doc.parrafo(
            "De cada árbol se registran la especie y el diámetro a 1.30 m sobre el suelo " +
                "(DAP) y, cuando se midieron, la altura total y la edad. El área basal " +
                "individual, en metros cuadrados y con el DAP en centímetros, es:",
        )
        // The diameter is divided by 100 because it is in centimetres and g is in square metres.
        // For example, a diameter of 30 cm gives π/4 × 0.09 ≈ 0.0707 m².
        doc.formula("g = π/4 × (DAP/100)^2")
        doc.parrafo(
            "A los árboles sin altura medida no se les asigna un valor, porque un cero " +
                "entraría en los promedios como si fuera una medición.",
        )

        // Estimadores y error de muestreo: estratificado si se puede ponderar,
        // media entre parcelas si no.
        doc.nivel2("Estimación y precisión")
        val estrato = r.stratified
        // This uses the same canWeight test as the summary, so the method described matches the
        // figures reported.
        if (estrato != null && estrato.canWeight) {
            doc.parrafo(
                "Al estar el rodal estratificado, la estimación se realiza en dos pasos. " +
                    "Primero se calculan la media y la varianza de cada estrato con sus propias " +
                    "parcelas; después se combinan mediante el estimador del muestreo " +
                    "estratificado (Cochran, 1977), que pondera cada estrato por su superficie:",
            )
            doc.formula("ȳ_st = Σ W_h × ȳ_h")
            doc.formula("V(ȳ_st) = Σ W_h^2 × (1 - f_h) × s_h^2/n_h")
            doc.formula("IC = ȳ_st ± t × EE")
            doc.parrafo("donde:", false)
            doc.definicion("W_h = A_h/A", "peso del estrato h: su superficie dividida entre la superficie total del rodal")
            doc.definicion("ȳ_h, s_h^2", "media y varianza del estrato h")
            doc.definicion("n_h", "número de parcelas del estrato h")
            doc.definicion("f_h = n_h/N_h", "fracción muestreada del estrato h")
            doc.definicion("EE = √V(ȳ_st)", "error estándar de la media ponderada")
            doc.definicion("t", "valor de la distribución t de Student con los grados de libertad efectivos")
            doc.espacio(0.5)
            // La corrección por población finita solo se cuenta si hay fracción muestreada.
            val f = estrato.densityHa?.samplingFraction?.takeIf { it > 0.0 }
            val correccion = if (f != null) {
                // The standard error scales with √(1 − f), so this is the percentage drop. For
                // example, f = 0.04 gives sqrt(0.96) ≈ 0.9798, about a 2.02 % reduction.
                val reduccion = (1.0 - sqrt(1.0 - f)) * 100.0
                " En este inventario la fracción muestreada, ponderada por los pesos, es del " +
                    "${n(f * 100, 2)} %, y la corrección reduce el error estándar en " +
                    "aproximadamente un ${n(reduccion, 2)} %."
            } else {
                " En este inventario no se aplicó, porque requiere la superficie de cada " +
                    "estrato; omitirla es la opción conservadora."
            }
            doc.parrafo(
                "El peso de cada estrato depende de su superficie y no de su número de " +
                    "parcelas: un estrato de 40 ha con dos parcelas pesa el doble que uno de " +
                    "20 ha con seis. El factor (1 − f) es la corrección por población finita: " +
                    "en un muestreo sin reposición, medir una fracción apreciable del estrato " +
                    "reduce la varianza." + correccion,
            )
            // When the weighted density is missing, both degree-of-freedom values fall back to the
            // same estrato.degreesOfFreedom. They are then equal, and the extra paragraph below is
            // skipped.
            val glEfectivos = estrato.densityHa?.degreesOfFreedom ?: estrato.degreesOfFreedom
            val glSimpleStrat = estrato.densityHa?.degreesOfFreedomPooled ?: estrato.degreesOfFreedom
            // n in "n − L" is the sum of the plot counts of all strata, and L is the number of
            // strata.
            val parcelasTotales = estrato.strata.sumOf { it.plots }
            doc.parrafo(
                "Los grados de libertad son los efectivos de la aproximación de Satterthwaite " +
                    "(Cochran, 1977, §5.16), que en este inventario resultan $glEfectivos. El " +
                    "criterio n − L (${Redaccion.cuenta(parcelasTotales, "parcela", "parcelas", true)} menos " +
                    Redaccion.cuenta(estrato.strata.size, "estrato", "estratos") + ", es decir, " +
                    "$glSimpleStrat) supone que todos los estratos aportan por igual a la " +
                    "varianza, lo que rara vez ocurre: cuando un estrato domina por superficie " +
                    "o por dispersión, los grados de libertad que sostiene la varianza se " +
                    "aproximan a los de ese estrato. Satterthwaite nunca excede n − L, por lo " +
                    "que el intervalo resultante es igual o más amplio; es el criterio " +
                    "conservador.",
            )
            // This paragraph is added only when the Satterthwaite value is strictly below n − L.
            // For example, 7 effective against 10 triggers it, while equal values do not.
            if (glEfectivos < glSimpleStrat) {
                doc.parrafo(
                    "En este caso, los grados de libertad efectivos ($glEfectivos) son menores " +
                        "que n − L ($glSimpleStrat), lo que amplía el intervalo. No es un defecto " +
                        "del cálculo, sino consecuencia del reducido número de parcelas en el " +
                        "estrato de mayor peso: la estratificación reduce la varianza, pero también " +
                        "la confianza en su estimación. Se corrige levantando más parcelas en " +
                        "ese estrato.",
                )
            }
        } else {
            // This branch runs when there is no stratification or it cannot be weighted. The
            // formulas describe the between-plot statistics shown in the precision table.
            doc.parrafo("La estimación es la media entre parcelas, y su precisión se obtiene de la variación entre ellas:")
            doc.formula("EE = s/√n")
            doc.formula("IC = ȳ ± t × EE")
            doc.formula("E (%) = t × EE/ȳ × 100")
            doc.parrafo("donde:", false)
            doc.definicion("ȳ", "media de las parcelas")
            doc.definicion("s", "desviación típica entre parcelas")
            doc.definicion("n", "número de parcelas")
            doc.definicion("t", "valor de la distribución t de Student con n − 1 grados de libertad, al " + n(confianza * 100, 0) + " % de confianza y dos colas")
            doc.espacio(0.5)
        }
        // El error baja con la raíz del número de parcelas.
        doc.parrafo(
            "El error de muestreo disminuye con la raíz cuadrada del número de parcelas: reducirlo " +
                "a la mitad exige cuadruplicar las parcelas, por lo que el error admisible debe " +
                "fijarse antes de salir a campo.",
        )

        // IVI y diversidad.
        if (r.species.isNotEmpty()) {
            // Both the IVI and the diversity paragraphs are written only when the result has
            // species rows. This matches composicion, which also skips an empty species list.
            doc.nivel2("Índices de composición y diversidad")
            doc.parrafo(
                "El índice de valor de importancia (IVI, Curtis y McIntosh, 1951) resume en una " +
                    "cifra tres aspectos distintos de cada especie: cuántos individuos tiene " +
                    "(abundancia relativa), en cuántas parcelas aparece (frecuencia relativa) y " +
                    "cuánta área basal ocupa (dominancia relativa). Se obtiene como el promedio " +
                    "de las tres, de modo que queda expresado en por ciento y suma 100 entre " +
                    "todas las especies. Una especie puede ser abundante y poco importante si se " +
                    "concentra en una sola parcela y sus individuos son de diámetro reducido.",
            )
            doc.parrafo(
                "La diversidad se presenta con varios índices porque cada uno enfatiza algo " +
                    "distinto: Shannon crece con el número de especies y con la equidad del " +
                    "reparto; Simpson pondera más a las especies dominantes; Pielou expresa la " +
                    "equidad del reparto respecto al máximo posible con esa misma riqueza.",
            )
        }
    }

    // --- Resultados ------------------------------------------------------

    private fun resultados(
        doc: PdfApa,
        inv: SquarePlotInventory,
        r: SquareInventoryResult,
        confianza: Double,
    ) {
        doc.nivel1("Resultados")

        // Las parcelas, tal como se levantaron.
        doc.nivel2("Resultado de cada parcela")
        // doc.proximaTabla is read before doc.tabla is called, so the text cites the number of the
        // table that follows. Reversing the two calls would cite the wrong number.
        doc.parrafo(
            "La Tabla ${doc.proximaTabla} presenta los resultados de cada parcela, base de la " +
                "estadística que sigue. Debe revisarse antes de aceptar el error de muestreo: " +
                "una parcela que se aparta mucho de las demás puede indicar un rodal heterogéneo " +
                "o un error de captura.",
        )
        val encabezados = listOf("Parcela", "Estrato", "Árboles", "Especies", "Densidad (árb/ha)", "Área basal (m²/ha)", "Volumen (m³/ha)")
        // Rows are sorted by plot number. The stratum is found by matching the result's plotId
        // against the inventory's plot ids. A plot not found, or one with a blank stratum, shows a
        // dash, and a plot with no volume shows a dash in that column.
        val filas = r.plots.sortedBy { it.plotNumber }.map { p ->
            listOf(
                p.plotNumber.toString(),
                inv.plots.find { it.id == p.plotId }?.stratum.orEmpty().ifBlank { "—" },
                Redaccion.entero(p.individuals), Redaccion.entero(p.speciesRichness),
                n(p.densityHa, 0), n(p.basalAreaM2Ha, 2), p.volumeM3Ha?.let { n(it, 3) } ?: "—",
            )
        }
        // Columns 2 to 6 (counts and per-hectare values) are right-aligned. The plot number and
        // stratum columns stay left-aligned.
        doc.tabla(
            titulo = "Resultado por parcela",
            columnas = encabezados,
            filas = filas,
            nota = "Los valores por hectárea resultan de multiplicar lo medido en la parcela por el factor de expansión (" + n(r.summary.plotExpansionFactorHa, 1) + ").",
            alineacionDerecha = setOf(2, 3, 4, 5, 6),
        )

        // Precisión de la estimación.
        doc.nivel2("Precisión de la estimación")
        // The precision table always uses the between-plot statistics, even when the summary used
        // the weighted estimate.
        val b = r.betweenPlots
        val encPrecision = listOf("Magnitud", "n", "Media", "Desv. típica", "CV (%)", "EE", "t", "Error (%)", "Lím. inferior", "Lím. superior")
        // Density uses 1 decimal and basal area and volume use 3. The volume row is left out when
        // betweenPlots.volumeM3Ha is null, and the paragraph below explains why.
        val filasPrecision = listOfNotNull(
            filaPrecision("Densidad (árb/ha)", b.individualsPerHa, dec = 1),
            filaPrecision("Área basal (m²/ha)", b.basalAreaM2Ha, dec = 3),
            b.volumeM3Ha?.let { filaPrecision("Volumen (m³/ha)", it, dec = 3) },
        )
        doc.tabla(
            titulo = "Variación entre parcelas e intervalo de confianza",
            columnas = encPrecision,
            filas = filasPrecision,
            nota = "Intervalos al " + n(confianza * 100, 0) + " % de confianza. CV es el coeficiente de variación y EE el error estándar de la media.",
            alineacionDerecha = setOf(1, 2, 3, 4, 5, 6, 7, 8, 9),
        )
        // This explanation appears exactly when the volume row was dropped from the table above.
        if (b.volumeM3Ha == null) {
            doc.parrafo(
                "No se presenta la precisión del volumen porque alguna parcela contiene árboles " +
                    "sin volumen calculado; una media obtenida con parcelas incompletas sería " +
                    "inferior a la real.",
            )
        }

        // El detalle del muestreo estratificado, cuando lo hay.
        r.stratified?.let { estratos(doc, it) }

        // Composición por especie y diversidad.
        composicion(doc, r)
        // Diversity follows composition, and diameter classes come last. Each of these returns
        // without output when it has no data.
        diversidad(doc, r)

        // Las clases diamétricas, cuando se calcularon.
        clases(doc, inv, r)

    }

    /**
     * This runs for any stratified result, weightable or not, so per-stratum statistics are shown
     * even when the weighted estimate cannot be.
     */
    private fun estratos(doc: PdfApa, e: SquareStratifiedResult) {
        doc.nivel2("Resultados por estrato")
        // The closing sentence depends only on strataWithoutArea. An empty list says weighting
        // comes next, and any missing area says the per-stratum figures are the only estimate
        // available.
        doc.parrafo(
            "Cada estrato se calculó únicamente con sus propias parcelas, que es el primer paso " +
                "del estimador estratificado" +
                (if (e.strataWithoutArea.isEmpty()) "; la ponderación se aplica después." else
                    ". En este inventario es el único posible, porque falta la superficie de " +
                        "algún estrato y sin ella no puede ponderarse."),
        )

        // A missing area is written as "falta", a missing weight and mean values as a dash.
        // Weights use 4 decimals, so small strata still show a non-zero share.
        doc.tabla(
            titulo = "Estadística de cada estrato",
            columnas = listOf("Estrato", "Parcelas", "Superficie (ha)", "Peso", "Árboles", "Densidad (árb/ha)", "Área basal (m²/ha)"),
            filas = e.strata.map { s ->
                listOf(
                    s.name, Redaccion.entero(s.plots),
                    s.areaHa?.let { n(it, 2) } ?: "falta",
                    s.weight?.let { n(it, 4) } ?: "—",
                    Redaccion.entero(s.individuals), s.densityHa.mean?.let { n(it, 0) } ?: "—",
                    s.basalAreaM2Ha.mean?.let { n(it, 2) } ?: "—",
                )
            },
            nota = "El peso de cada estrato es su superficie dividida entre la superficie total del rodal.",
            alineacionDerecha = setOf(1, 2, 3, 4, 5, 6),
        )

        // The verbs and the demonstrative agree in number with the count of single-plot strata,
        // for example "cuenta" for one and "cuentan" for more.
        if (e.strataWithoutVariance.isNotEmpty()) {
            val plural = e.strataWithoutVariance.size > 1
            doc.parrafo(
                "Advertencia: ${e.strataWithoutVariance.joinToString(", ")} " +
                    (if (plural) "cuentan" else "cuenta") +
                    " con una sola parcela, por lo que no " +
                    (if (plural) "aportan" else "aporta") +
                    " varianza propia. Su variación no se midió y el error ponderado que se presenta " +
                    "a continuación es inferior al real. Se corrige levantando una segunda parcela en " +
                    (if (plural) "esos estratos" else "ese estrato") + ".",
            )
        }

        // This is the only early exit. When every stratum has an area, the weighted table below is
        // drawn with a row for each of the density, basal area and volume results that is
        // non-null.
        if (e.strataWithoutArea.isNotEmpty()) {
            doc.parrafo(
                "No se presenta la estimación ponderada porque falta la superficie de " +
                    "${e.strataWithoutArea.joinToString(", ")}. Sin ella no puede calcularse el peso " +
                    "del estrato, y asignar pesos iguales equivaldría a suponerlos.",
            )
            return
        }

        doc.nivel2("Estimación ponderada del rodal")
        // As above, the next table's number is read before the table is added, so the reference
        // points to the weighted table.
        doc.parrafo(
            "La Tabla ${doc.proximaTabla} presenta las medias de los estratos ponderadas por su " +
                "superficie, que constituyen el resultado del inventario.",
        )
        // Density uses 0 decimals and basal area and volume use 2. The standard error has one
        // extra decimal and t always has 3. Relative error and total show a dash when null.
        doc.tabla(
            titulo = "Estimación por muestreo estratificado",
            columnas = listOf("Magnitud", "Media ponderada", "EE", "gl", "t", "Error (%)", "Lím. inferior", "Lím. superior", "Total del rodal"),
            filas = listOfNotNull(
                e.densityHa?.let { m ->
                    listOf("Densidad (árb/ha)", n(m.mean, 0), n(m.standardError, 1), m.degreesOfFreedom.toString(), n(m.criticalT, 3), m.relativeErrorPct?.let { n(it, 1) } ?: "—", n(m.lower, 0), n(m.upper, 0), m.total?.let { n(it, 0) } ?: "—")
                },
                e.basalAreaM2Ha?.let { m ->
                    listOf("Área basal (m²/ha)", n(m.mean, 2), n(m.standardError, 3), m.degreesOfFreedom.toString(), n(m.criticalT, 3), m.relativeErrorPct?.let { n(it, 1) } ?: "—", n(m.lower, 2), n(m.upper, 2), m.total?.let { n(it, 2) } ?: "—")
                },
                e.volumeM3Ha?.let { m ->
                    listOf("Volumen (m³/ha)", n(m.mean, 2), n(m.standardError, 3), m.degreesOfFreedom.toString(), n(m.criticalT, 3), m.relativeErrorPct?.let { n(it, 1) } ?: "—", n(m.lower, 2), n(m.upper, 2), m.total?.let { n(it, 2) } ?: "—")
                },
            ),
            nota = "gl: grados de libertad efectivos de Satterthwaite, descritos en el apartado Método" +
                (e.densityHa?.let { " (n − L vale ${it.degreesOfFreedomPooled} en este inventario)" }.orEmpty()) + ". " +
                "El total del rodal es la media ponderada multiplicada por la superficie total (" +
                n(e.totalAreaHa ?: 0.0, 2) + " ha).",
            alineacionDerecha = setOf(1, 2, 3, 4, 5, 6, 7, 8),
        )
    }

    /**
     * An empty species list produces neither a heading nor a table.
     */
    private fun composicion(doc: PdfApa, r: SquareInventoryResult) {
        if (r.species.isEmpty()) return
        doc.nivel2("Composición por especie")
        // Column 1 (scientific name) is set in italics, and the numeric columns 2 to 7 are
        // right-aligned. The scientific name comes from the catalog when the code has an entry
        // there. Otherwise the recorded species name is used, and a dash when that is blank.
        doc.tabla(
            titulo = "Abundancia, frecuencia, dominancia e índice de valor de importancia",
            columnas = listOf("Especie", "Nombre científico", "Árboles", "Abund. (%)", "Frec. (%)", "Domin. (%)", "IVI (%)", "Área basal (m²/ha)"),
            filas = r.species.map { s ->
                listOf(
                    s.speciesCode,
                    // Nombre científico del catálogo; si no está, el registrado.
                    CommercialSpeciesCatalog.detailOf(s.speciesCode)?.scientificName
                        ?: s.speciesName.ifBlank { "—" },
                    Redaccion.entero(s.individuals),
                    n(s.abundanceRelativePct, 2), n(s.frequencyRelativePct, 2),
                    n(s.dominanceRelativePct, 2), n(s.iviNormalizedPct, 2),
                    n(s.basalAreaM2Ha, 3),
                )
            },
            nota = "El IVI es el promedio de la abundancia, la frecuencia y la dominancia relativas, y suma 100 % entre todas las especies.",
            alineacionDerecha = setOf(2, 3, 4, 5, 6, 7),
            cursiva = setOf(1),
        )
    }

    private fun diversidad(doc: PdfApa, r: SquareInventoryResult) {
        val d = r.diversity
        // A richness of zero skips the whole section. Each index row after richness is dropped
        // when its value is null. The interpretations for Simpson D and unbiased Simpson are taken
        // from the result rather than written here.
        if (d.richness == 0) return
        doc.nivel2("Diversidad")
        doc.tabla(
            titulo = "Índices de diversidad del rodal",
            columnas = listOf("Índice", "Valor", "Interpretación"),
            filas = listOfNotNull(
                listOf("Riqueza (S)", Redaccion.entero(d.richness), "Número de especies distintas"),
                d.shannonNatural?.let { listOf("Shannon (H')", n(it, 4), "Aumenta con la riqueza y con la equidad del reparto") },
                d.simpsonD?.let { listOf("Simpson (D)", n(it, 4), d.simpsonDefinition) },
                d.simpsonOneMinusD?.let { listOf("Simpson (1 − D)", n(it, 4), "Probabilidad de que dos árboles al azar sean de especies distintas") },
                d.simpsonReciprocal?.let { listOf("Simpson (1/D)", n(it, 4), "Número equivalente de especies dominantes") },
                d.simpsonUnbiased?.let { listOf("Simpson insesgado", n(it, 4), d.simpsonUnbiasedDefinition) },
                d.pielouEvenness?.let { listOf("Pielou (J')", n(it, 4), "Equidad del reparto (1 = reparto equitativo)") },
            ),
            nota = "Calculados sobre los " + Redaccion.entero(d.individuals) + " árboles medidos en el conjunto del inventario.",
            alineacionDerecha = setOf(1),
        )
    }

    private fun clases(doc: PdfApa, inv: SquarePlotInventory, r: SquareInventoryResult) {
        // With no diameter classes, nothing is written for this section.
        if (r.diameterClasses.isEmpty()) return
        doc.nivel2("Distribución por clase diamétrica")
        // Class width and origin come from the inventory settings and are rounded to whole
        // centimetres in the text.
        doc.parrafo(
            "Clases de ${n(inv.diameterClassWidthCm, 0)} cm de amplitud a partir de " +
                "${n(inv.diameterClassOriginCm, 0)} cm, construidas con el diámetro medido de " +
                "cada árbol y no con un conteo previo por clases; por ello, los totales de esta " +
                "tabla coinciden con los del inventario.",
        )
        doc.tabla(
            titulo = "Estructura diamétrica del rodal",
            columnas = listOf("Clase (cm)", "Árboles", "Especies", "Densidad (árb/ha)", "Área basal (m²/ha)", "Volumen (m³/ha)"),
            filas = r.diameterClasses.map { c ->
                listOf(
                    "${n(c.lowerInclusiveCm, 0)} a < ${n(c.upperExclusiveCm, 0)}",
                    Redaccion.entero(c.individuals), Redaccion.entero(c.speciesRichness),
                    n(c.densityHa, 0), n(c.basalAreaM2Ha, 3),
                    c.volumeM3Ha?.let { n(it, 3) } ?: "—",
                )
            } + run {
                // The volume total adds the classes only when every class has a volume; otherwise
                // it shows a dash, since a partial sum would understate the stand.
                val volumenes = r.diameterClasses.mapNotNull { it.volumeM3Ha }
                // The species count in the total row is the inventory's richness, not a sum over
                // classes, because one species can appear in several classes. The other columns
                // are plain sums. Volume is summed only when every class has one. For example,
                // with three classes and one null volume, the total shows a dash.
                listOf(
                    listOf("Total", Redaccion.entero(r.diameterClasses.sumOf { it.individuals }),
                        Redaccion.entero(r.summary.speciesRichness),
                        n(r.diameterClasses.sumOf { it.densityHa }, 0),
                        n(r.diameterClasses.sumOf { it.basalAreaM2Ha }, 3),
                        if (volumenes.size == r.diameterClasses.size) n(volumenes.sum(), 3) else "—"),
                )
            },
            nota = "La fila Total suma las clases; los valores por hectárea de las clases diamétricas son aditivos, porque en conjunto componen el rodal.",
            alineacionDerecha = setOf(1, 2, 3, 4, 5),
        )
    }

    // --- Utilidades ------------------------------------------------------

    private fun n(v: Double, decimales: Int): String =
        String.format(NUM, "%,.${decimales}f", v)

    /** Fila completa de la tabla de precisión, con guiones donde falte el cálculo. */
    private fun filaPrecision(
        nombre: String,
        e: SquareMetricStatistics,
        dec: Int,
    ): List<String> {
        // Mean, deviation, standard error and limits use the caller's dec. CV and relative error
        // always use 1 decimal and t uses 3. Each null statistic becomes a dash, so the row always
        // has ten cells and matches the ten columns.
        return listOf(
            nombre, e.sampleSize.toString(),
            e.mean?.let { n(it, dec) } ?: "—",
            e.sampleStandardDeviation?.let { n(it, dec) } ?: "—",
            e.coefficientVariationPct?.let { n(it, 1) } ?: "—",
            e.standardError?.let { n(it, dec) } ?: "—",
            e.criticalT95?.let { n(it, 3) } ?: "—",
            e.relativeError95Pct?.let { n(it, 1) } ?: "—",
            e.confidence95Lower?.let { n(it, dec) } ?: "—",
            e.confidence95Upper?.let { n(it, dec) } ?: "—",
        )
    }

}
