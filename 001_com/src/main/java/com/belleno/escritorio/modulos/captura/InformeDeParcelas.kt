/*
 * Renders a finished square-plot inventory result as a fixed sequence of titled sections, charts,
 * indicator rows, tables, notes and warnings. pintar is the only entry point. It writes the
 * header, then the engine's warnings if there are any, then each section in a set order, and
 * finally calls alPrincipio. The private section writers all read the same SquareInventoryResult
 * and CabeceraInventario without changing them. Several of them return early when their part of
 * the result is empty or null, so the whole section is left out. Charts come from
 * GraficosDeParcelas, and each table passes a decimals map keyed by column position, with the
 * first column at 0, which is why no map ever mentions column 0.
 */
package com.belleno.escritorio.modulos.captura

import com.belleno.escritorio.ui.Resultados
import com.talbetec.data.Aviso
import com.talbetec.data.CommercialSpeciesCatalog
import com.talbetec.data.squareplot.SquareDiameterClassResult
import com.talbetec.data.squareplot.SquareInventoryResult
import com.talbetec.data.squareplot.SquareMetricStatistics
import com.talbetec.data.squareplot.SquarePlotResult
import com.talbetec.data.squareplot.SquareSpeciesResult
import com.talbetec.data.squareplot.SquareStratifiedMetric

/**
 * Presenta el inventario de parcelas.
 *
 * Aqui no hay logica de calculo: el motor ya calculo todo y lo dio
 * hecho. El trabajo de este modulo es que se lea sin que quepan
 * dudas.
 *
 *  - Los graficos dan la forma: como es el rodal y donde cae la
 *    diferencia entre especies o entre estratos.
 *  - Las tablas de debajo son las cifras mismas, por si hay que
 *    citarlas o copiarlas.
 *  - Cada seccion abre con una frase que dice que se va a ver, de
 *    modo que puedas saltarte lo que no necesites.
 *
 * Se imprime la lista de avisos que da el propio motor, arriba del
 * todo, sin bloquear el resultado.
 */
object InformeDeParcelas {

    /**
     * The order of the calls below is the order of the sections in the output. The warnings block
     * sits after the header and before the first table. confianza is only used to label the
     * interval note in precision. The t values and limits themselves come already computed inside
     * resultado.
     */
    fun pintar(
        r: Resultados,
        inv: CabeceraInventario,
        resultado: SquareInventoryResult,
        confianza: Double,
        /**
         * Los avisos del calculo. Van impresos y arriba del todo,
         * donde se vean antes que el primer numero.
         */
        avisos: List<Aviso> = emptyList()
    ) {
        // limpiar runs before anything is written and alPrincipio runs after everything, so every
        // section lands between those two calls.
        r.limpiar()
        cabecera(r, inv, resultado)
        if (avisos.isNotEmpty()) {
            r.seccion(
                titulo   = "Revisa esto antes de usar los números",
                descripcion = "Ninguno de estos avisos cambia el cálculo: lo que cambia es lo que el cálculo puede sostener. Salen igual en el informe en PDF, en el Excel y en la consola."
            )
            r.avisos(avisos)
        }
        diseno(r, inv, resultado)
        precision(r, resultado, confianza)
        // avisado is true whenever the list has any warning at all, whatever its content. For
        // example, with a single unrelated warning, estratos still skips its own variance and area
        // warnings.
        estratos(r, resultado, avisado = avisos.isNotEmpty())
        especies(r, resultado)
        diversidad(r, resultado)
        clases(r, inv, resultado)
        parcelas(r, resultado)
        formulas(r, resultado)
        r.alPrincipio()
    }

    /**
     * Writes the title from inv.nombre and a subtitle made of the non-blank fields sitio,
     * municipio, fecha and tecnico, joined in that order. Then it writes four headline indicators
     * and, if needed, a warning about trees without volume.
     */
    private fun cabecera(
        r: Resultados, inv: CabeceraInventario, resultado: SquareInventoryResult
    ) {
        val s = resultado.summary
        // Example: sitio "A", blank municipio, fecha "B" and blank tecnico give "A · B". If all
        // four are blank, the joined text is empty, takeIf turns it into null, and the section
        // gets no description.
        val contexto = listOfNotNull(
            inv.sitio.takeIf { it.isNotBlank() },
            inv.municipio.takeIf { it.isNotBlank() },
            inv.fecha.takeIf { it.isNotBlank() },
            inv.tecnico.takeIf { it.isNotBlank() }
        ).joinToString(" · ").takeIf { it.isNotBlank() }

        r.seccion(titulo = "Inventario de ${inv.nombre}", descripcion = contexto)

        // A null volume per hectare shows the text "sin ecuación" instead of a number. Density is
        // printed with no decimals, and species richness as a plain integer.
        r.indicadores(
            "Volumen" to (s.volumeM3Ha?.let { "%.2f m3/ha".format(it) }
                ?: "sin ecuación"),
            "Área basal" to "%.2f m2/ha".format(s.basalAreaM2Ha),
            "Densidad" to "%.0f arb/ha".format(s.densityHa),
            "Especies" to "${s.speciesRichness}"
        )

        // Si hay arboles sin volumen, el volumen de arriba es solo el
        // de los resueltos y queda por debajo del real.
        if (s.volumeMissingTrees > 0) {
            // The warning appears only when at least one tree has no volume. It cites three
            // summary counts: missing, total individuals and resolved.
            r.aviso(
                "${s.volumeMissingTrees} de ${s.individuals} árboles se " +
                    "quedaron sin volumen. El volumen que se enseña es " +
                    "solo el de los ${s.volumeResolvedTrees} resueltos, " +
                    "así que está por debajo del real. El motivo, " +
                    "árbol por árbol, esta en los avisos.",
                Resultados.Nivel.AVISO
            )
        }
    }

    /**
     * Design table: one row per summary value, with the unit in the third column. The decimals map
     * only touches column 1, so every value shows four decimals, including small areas such as
     * 0.0400 ha.
     */
    private fun diseno(
        r: Resultados, inv: CabeceraInventario, resultado: SquareInventoryResult
    ) {
        val s = resultado.summary
        r.seccion(titulo = "Diseño y superficie medida")
        r.tabla(
            columnas = listOf("Concepto", "Valor", "Unidad"),
            filas = listOf(
                listOf("Parcelas medidas", s.plots, ""),
                listOf("Lado de la parcela", s.plotSideM, "m"),
                listOf("Superficie de la parcela", s.plotAreaM2, "m2"),
                listOf("Factor de expansión de una parcela", s.plotExpansionFactorHa, "por ha"),
                listOf("Superficie total medida", s.evaluatedAreaHa, "ha"),
                listOf("Árboles medidos", s.individuals, ""),
                listOf("Área basal medida", s.basalAreaM2, "m2")
            ),
            decimales = mapOf(1 to 4)
        )

        // Con dos o mas estratos y la superficie del rodal conocida se
        // da la intensidad de muestreo.
        if (inv.estratos.size >= 2) {
            // The intensity note needs both conditions: at least two strata declared in the
            // header, and a stand area in the stratified result. Example: 0.5 ha measured in a 25
            // ha stand gives 0.5 / 25 × 100 = 2.00 %.
            val rodal = resultado.stratified?.totalAreaHa
            if (rodal != null) {
                r.nota(
                    "La superficie medida son %.4f ha de un rodal de %.2f ha: una intensidad de muestreo del %.2f %%."
                        .format(s.evaluatedAreaHa, rodal, s.evaluatedAreaHa / rodal * 100.0)
                )
            }
        }
    }

    /**
     * Between-plot precision table. There is always a density row and a basal-area row. The volume
     * row is added only when the engine produced volume statistics, and a warning replaces it
     * otherwise.
     */
    private fun precision(
        r: Resultados, resultado: SquareInventoryResult, confianza: Double
    ) {
        val estadistica = resultado.betweenPlots
        r.seccion(
            titulo = "Precisión entre parcelas",
            descripcion = "La variación de una parcela a otra. Es lo que dice si el número de arriba es firme o si hace falta medir más."
        )

        val filas = buildList<List<Any>> {
            add(filaPrecision("Densidad (arb/ha)", estadistica.individualsPerHa))
            add(filaPrecision("Área basal (m2/ha)", estadistica.basalAreaM2Ha))
            estadistica.volumeM3Ha?.let { add(filaPrecision("Volumen (m3/ha)", it)) }
        }
        r.tabla(
            columnas = listOf(
                "Magnitud", "Parcelas", "Media", "Desviación", "CV (%)",
                "Error estándar", "t", "Error (%)", "Límite inferior", "Límite superior"
            ),
            filas = filas,
            decimales = mapOf(2 to 2, 3 to 2, 4 to 1, 5 to 3, 6 to 3, 7 to 1, 8 to 2, 9 to 2)
        )

        // confianza is a fraction, printed with no decimals after multiplying by 100. For example,
        // 0.95 becomes "95".
        r.nota(
            "El intervalo es al %.0f %% de confianza. El error de muestreo baja con la raíz del número de parcelas: para reducirlo a la mitad hacen falta cuatro veces más."
                .format(confianza * 100)
        )
        // This warning is driven only by the null volume statistics, independently of the header
        // warning about trees without volume.
        if (estadistica.volumeM3Ha == null) {
            r.aviso(
                "No hay estadística de volumen porque alguna parcela tiene árboles sin volumen resuelto. Una media calculada sobre parcelas incompletas sería más baja que la real sin avisar.",
                Resultados.Nivel.AVISO
            )
        }
    }

    /**
     * Builds ten cells in the same order as the ten column headers of the precision table. Each
     * nullable statistic becomes "-" so every row keeps its length. sampleSize is placed as is.
     */
    private fun filaPrecision(nombre: String, e: SquareMetricStatistics): List<Any> =
        listOf(
            nombre,
            e.sampleSize,
            e.mean ?: "-",
            e.sampleStandardDeviation ?: "-",
            e.coefficientVariationPct ?: "-",
            e.standardError ?: "-",
            e.criticalT95 ?: "-",
            e.relativeError95Pct ?: "-",
            e.confidence95Lower ?: "-",
            e.confidence95Upper ?: "-"
        )

    /**
     * Per-stratum results, and after them the area-weighted stand estimate. If resultado has no
     * stratified part, the function returns at once and neither section appears.
     */
    private fun estratos(
        r: Resultados, resultado: SquareInventoryResult, avisado: Boolean = false
    ) {
        val estratificado = resultado.stratified ?: return
        r.seccion(
            titulo = "Resultados por estrato",
            descripcion = "Cada estrato se calcula solo con sus parcelas: su media, su desviación y su error."
        )
        // The chart is drawn only when porEstrato returns one. The table below is written either
        // way.
        GraficosDeParcelas.porEstrato(resultado)?.let { r.grafico(it, alto = 280) }

        // A stratum with no area shows "falta" in the area column, and a missing weight shows "-".
        // Density and basal area show the stratum mean, and volume shows "-" when the stratum has
        // no volume metric.
        r.tabla(
            columnas = listOf(
                "Estrato", "Parcelas", "Superficie (ha)", "Peso",
                "Árboles", "Especies", "Densidad (arb/ha)",
                "Área basal (m2/ha)", "Volumen (m3/ha)"
            ),
            filas = estratificado.strata.map { h ->
                listOf(
                    h.name, h.plots, h.areaHa ?: "falta", h.weight ?: "-",
                    h.individuals, h.speciesRichness,
                    h.densityHa.mean ?: "-",
                    h.basalAreaM2Ha.mean ?: "-",
                    h.volumeM3Ha?.mean ?: "-"
                )
            },
            decimales = mapOf(2 to 2, 3 to 4, 6 to 1, 7 to 2, 8 to 2)
        )

        // Si los avisos del calculo ya salieron arriba, no se repiten.
        if (!avisado && estratificado.strataWithoutVariance.isNotEmpty()) {
            r.aviso(
                "Con una sola parcela, ${estratificado.strataWithoutVariance.joinToString(", ")} " +
                    "no aporta varianza. No es que no varíe: es que no se midió, y el error " +
                    "ponderado sale por debajo del real. Con dos parcelas en ese estrato se arregla.",
                Resultados.Nivel.AVISO
            )
        }

        // Any stratum without area stops the function here, whether or not the error was printed.
        // The weighted section and the degrees-of-freedom note are then never written.
        if (estratificado.strataWithoutArea.isNotEmpty()) {
            // Sin la superficie del estrato no hay peso; y sin pesos
            // no hay media ponderada ni total del rodal. Se frena
            // aqui: lo que se enseño arriba es sin ponderar.
            if (!avisado) {
                r.aviso(
                    "Falta la superficie de ${estratificado.strataWithoutArea.joinToString(", ")}. " +
                        "Sin ella no hay peso, y sin pesos no hay media ponderada ni total del " +
                        "rodal. Se añade en Datos del inventario.",
                    Resultados.Nivel.ERROR
                )
            }
            return
        }

        r.seccion(
            titulo = "Estimación ponderada del rodal",
            descripcion = "Las medias de los estratos, ponderadas por su superficie. Es el resultado del inventario."
        )

        // Each of these three stand-level metrics may be null independently. Everything below
        // builds only from the ones present.
        val volumen = estratificado.volumeM3Ha
        val area = estratificado.basalAreaM2Ha
        val densidad = estratificado.densityHa
        // Each indicator falls back in order. The stand total uses volume, else basal area. The
        // per-hectare value does the same. The sampling error comes from the first non-null metric
        // among volume, basal area and density. listOfNotNull drops the ones with no value, so
        // between zero and four indicators reach the vararg call through the spread operator.
        r.indicadores(
            *listOfNotNull(
                volumen?.total?.let { "Volumen del rodal" to "%.1f m3".format(it) }
                    ?: area?.total?.let { "Área basal del rodal" to "%.1f m2".format(it) },
                volumen?.let { "Volumen por hectárea" to "%.2f m3/ha".format(it.mean) }
                    ?: area?.let { "Área basal por hectárea" to "%.2f m2/ha".format(it.mean) },
                (volumen ?: area ?: densidad)?.relativeErrorPct?.let {
                    "Error de muestreo" to "%.1f %%".format(it)
                },
                estratificado.totalAreaHa?.let { "Superficie del rodal" to "%.2f ha".format(it) }
            ).toTypedArray()
        )

        // There is one row per metric present, always in the order density, basal area, volume.
        // The decimals map skips column 3, so the degrees of freedom are printed as they come.
        r.tabla(
            columnas = listOf(
                "Magnitud", "Media ponderada", "Error estándar", "gl", "t",
                "Error (%)", "Límite inferior", "Límite superior", "Total del rodal"
            ),
            filas = listOfNotNull(
                densidad?.let { filaEstratificada("Densidad (arb/ha)", it) },
                area?.let { filaEstratificada("Área basal (m2/ha)", it) },
                volumen?.let { filaEstratificada("Volumen (m3/ha)", it) }
            ),
            decimales = mapOf(1 to 2, 2 to 3, 4 to 3, 5 to 2, 6 to 2, 7 to 2, 8 to 2)
        )

        // Los gl de la tabla son los efectivos de Satterthwaite; n - L
        // se da al lado para comparar. Sin densidad, n - L se cuenta
        // con las parcelas de los estratos.
        val gl = estratificado.densityHa?.degreesOfFreedom
        // n − L comes from the density metric's pooled value when there is one. Otherwise it is
        // counted from the strata. Example: three strata with 4, 5 and 3 plots give 12 − 3 = 9.
        val glClasico = estratificado.densityHa?.degreesOfFreedomPooled
            ?: (estratificado.strata.sumOf { it.plots } -
                estratificado.strata.size)
        val nota = buildString {
            append("Los grados de libertad de la columna gl son ")
            append("los EFECTIVOS de Satterthwaite, no n - L. n - L ")
            append("sería $glClasico: ${estratificado.strata.sumOf { it.plots }} ")
            append("parcelas menos ${estratificado.strata.size} estratos, ")
            append("y supone que todos los estratos aportan igual a la ")
            append("varianza. Cuando uno domina, los grados que la ")
            append("varianza sostiene se acercan a los de ese estrato; ")
            append("Satterthwaite nunca pasa de n - L, así que el ")
            append("intervalo sale igual de ancho o más.")
            // The extra sentence is added only when density's effective degrees of freedom exist
            // and are strictly below n − L. For example, gl 5 against 9 prints "Aquí salen 5".
            if (gl != null && gl < glClasico) {
                append(" Aquí salen $gl, menos que n - L: es la ")
                append("consecuencia de tener pocas parcelas en el ")
                append("estrato que más pesa.")
            }
        }
        r.nota(nota)
    }

    /**
     * Builds nine cells in the order of the weighted table's headers. Only the relative error and
     * the stand total are nullable here, and they become "-".
     */
    private fun filaEstratificada(
        nombre: String, m: SquareStratifiedMetric
    ): List<Any> = listOf(
        nombre,
        m.mean,
        m.standardError,
        m.degreesOfFreedom,
        m.criticalT,
        m.relativeErrorPct ?: "-",
        m.lower,
        m.upper,
        m.total ?: "-"
    )

    /**
     * Species composition section, skipped entirely when the result lists no species. The chart
     * appears only if composicionPorEspecie returns one.
     */
    private fun especies(r: Resultados, resultado: SquareInventoryResult) {
        if (resultado.species.isEmpty()) return
        r.seccion(
            titulo = "Composición por especie",
            descripcion = "El índice de valor de importancia reúne cuántos árboles hay, en cuantas parcelas aparecen y cuánta área basal ocupan. Una especie puede ser abundante y poco importante, o al revés."
        )
        GraficosDeParcelas.composicionPorEspecie(resultado)?.let {
            r.grafico(it, alto = 300)
        }

        // Columna "Nombre": el cientifico del catalogo; si no lo hay,
        // el nombre de la especie, y si tampoco, un guion.
        r.tabla(
            columnas = listOf(
                "Especie", "Nombre", "Árboles", "Densidad (arb/ha)",
                "Abundancia (%)", "Frecuencia (%)", "Dominancia (%)", "IVI (%)",
                "Área basal (m2/ha)", "Volumen (m3/ha)"
            ),
            filas = resultado.species.map { s: SquareSpeciesResult ->
                val detalle = CommercialSpeciesCatalog.detailOf(s.speciesCode)
                // Example: a code found in the catalog shows its scientific name. A code not found
                // there, with species name "Roble", shows "Roble". With neither available, it
                // shows "-".
                val nombre = detalle?.scientificName
                    ?: s.speciesName.takeIf { it.isNotBlank() }
                    ?: "-"
                listOf(
                    s.speciesCode,
                    nombre,
                    s.individuals,
                    s.densityHa,
                    s.abundanceRelativePct,
                    s.frequencyRelativePct,
                    s.dominanceRelativePct,
                    s.iviNormalizedPct,
                    s.basalAreaM2Ha,
                    s.volumeM3Ha ?: "-"
                )
            },
            decimales = mapOf(3 to 1, 4 to 2, 5 to 2, 6 to 2, 7 to 2, 8 to 3, 9 to 3)
        )
    }

    /**
     * Diversity table, skipped when richness is 0. The richness row is always present. Every other
     * index gets a row only when its value is non-null, so the row count varies between one and
     * seven.
     */
    private fun diversidad(r: Resultados, resultado: SquareInventoryResult) {
        val d = resultado.diversity
        if (d.richness == 0) return
        r.seccion(
            titulo = "Diversidad",
            descripcion = "Cuatro maneras de decir lo mismo con distinto enfasis. Simpson pesa más a las especies dominantes; Shannon reparte; Pielou dice si están equilibradas."
        )
        r.tabla(
            columnas = listOf("Índice", "Valor", "Que significa"),
            filas = listOfNotNull(
                listOf("Riqueza (S)", d.richness, "Cuántas especies distintas hay"),
                d.shannonNatural?.let {
                    listOf("Shannon (H')", it, "Sube con más especies y con reparto más parejo")
                },
                d.simpsonD?.let { listOf("Simpson (D)", it, d.simpsonDefinition) },
                d.simpsonOneMinusD?.let {
                    listOf("Simpson (1 - D)", it, "Probabilidad de que dos árboles al azar sean de especies distintas")
                },
                d.simpsonReciprocal?.let {
                    listOf("Simpson (1/D)", it, "Número equivalente de especies dominantes")
                },
                d.simpsonUnbiased?.let {
                    listOf("Simpson insesgado", it, d.simpsonUnbiasedDefinition)
                },
                d.pielouEvenness?.let {
                    listOf("Pielou (J')", it, "1 sería reparto perfecto entre especies")
                }
            ),
            decimales = mapOf(1 to 4)
        )
    }

    /**
     * Diameter-class section, skipped when there are no classes. The description prints the class
     * width and the class origin from the header with no decimals, for example "Clases de 5 cm
     * desde 10 cm".
     */
    private fun clases(
        r: Resultados, inv: CabeceraInventario, resultado: SquareInventoryResult
    ) {
        if (resultado.diameterClasses.isEmpty()) return
        r.seccion(
            titulo = "Distribución por clase diamétrica",
            descripcion = "Clases de %.0f cm desde %.0f cm. Aquí las clases son reales: salen del diámetro medido de cada árbol, no de un conteo por rayas."
                .format(inv.amplitudClaseCm, inv.origenClaseCm)
        )
        // Null charts are dropped. If both are null, an empty array reaches graficos.
        r.graficos(
            listOfNotNull(
                GraficosDeParcelas.arbolesPorClase(resultado),
                GraficosDeParcelas.volumenPorClase(resultado)
            ).toTypedArray(),
            alto = 280
        )

        val clases = resultado.diameterClasses
        // In the TOTAL row, the species column uses the summary richness rather than a sum over
        // classes, because a species present in two classes would be counted twice. The volume
        // total adds only classes that have a volume, so a class with "-" contributes nothing.
        r.tabla(
            columnas = listOf(
                "Clase (cm)", "Árboles", "Especies", "Densidad (arb/ha)",
                "Área basal (m2/ha)", "Volumen (m3/ha)"
            ),
            filas = clases.map { c: SquareDiameterClassResult ->
                listOf(
                    GraficosDeParcelas.rotuloDeClase(c),
                    c.individuals, c.speciesRichness, c.densityHa,
                    c.basalAreaM2Ha, c.volumeM3Ha ?: "-"
                )
            },
            decimales = mapOf(3 to 1, 4 to 3, 5 to 3),
            totales = listOf(
                "TOTAL", clases.sumOf { it.individuals }, resultado.summary.speciesRichness,
                clases.sumOf { it.densityHa }, clases.sumOf { it.basalAreaM2Ha },
                clases.mapNotNull { it.volumeM3Ha }.sum()
            )
        )
    }

    /**
     * Plot section, skipped when there are no plots. Rows are sorted by plot number whatever order
     * the result gives. A missing volume or Shannon value shows "-".
     */
    private fun parcelas(r: Resultados, resultado: SquareInventoryResult) {
        if (resultado.plots.isEmpty()) return
        r.seccion(
            titulo = "Parcelas",
            descripcion = "Cada parcela con lo suyo. Una que se sale mucho de las demás conviene revisarla antes de aceptar el error de muestreo."
        )
        GraficosDeParcelas.porParcela(resultado)?.let { r.grafico(it, alto = 300) }

        r.tabla(
            columnas = listOf(
                "Parcela", "Árboles", "Especies", "Densidad (arb/ha)",
                "Área basal (m2/ha)", "Volumen (m3/ha)", "Shannon"
            ),
            filas = resultado.plots.sortedBy { it.plotNumber }.map { p: SquarePlotResult ->
                listOf(
                    p.plotNumber, p.individuals, p.speciesRichness, p.densityHa,
                    p.basalAreaM2Ha, p.volumeM3Ha ?: "-", p.diversity.shannonNatural ?: "-"
                )
            },
            decimales = mapOf(3 to 1, 4 to 3, 5 to 3, 6 to 4)
        )
    }

    /**
     * Always written last. The first three formulas appear in every report. After them come either
     * the two stratified formulas or the single simple-mean formula.
     */
    private fun formulas(r: Resultados, resultado: SquareInventoryResult) {
        r.seccion(
            titulo = "Cómo se calculó",
            descripcion = "Las cuentas escritas, para que cualquiera pueda rehacerlas con los datos de las tablas."
        )
        r.formula(
            titulo = "Área basal de un árbol",
            expresion = "g = pi / 4 x (DAP / 100)^2",
            explicacion = "Con el diámetro en centímetros y el área basal en metros cuadrados."
        )
        // The printed factor is read from the summary, not recomputed here. Example: 400 m2 plots
        // give 10 000 / 400 = 25.0.
        r.formula(
            titulo = "Paso a la hectárea",
            expresion = "valor por hectárea = valor de la parcela x 10 000 / superficie de la parcela (m2)",
            explicacion = "Con parcelas de %.0f m2 el factor es %.1f."
                .format(resultado.summary.plotAreaM2, resultado.summary.plotExpansionFactorHa)
        )
        r.formula(
            titulo = "Índice de valor de importancia",
            expresion = "IVI = (abundancia relativa + frecuencia relativa + dominancia relativa) / 3",
            explicacion = "Las tres en por ciento, de modo que el IVI también queda en por ciento y suma 100 entre todas las especies.",
            fuente = "Curtis y McIntosh (1951)"
        )
        // This test matches the one estratos uses to return early. The stratified formulas
        // therefore appear exactly when the per-stratum section does, even if that section stopped
        // for missing areas.
        if (resultado.stratified != null) {
            r.formula(
                titulo = "Media del muestreo estratificado",
                expresion = "y_st = SUMA( W_h x y_h )        con  W_h = A_h / A",
                explicacion = "La media de cada estrato, ponderada por la superficie del estrato dentro del rodal. El peso es superficie, no número de parcelas.",
                fuente = "Cochran (1977)"
            )
            r.formula(
                titulo = "Error del muestreo estratificado",
                expresion = "V(y_st) = SUMA( W_h^2 x (1 - f_h) x s_h^2 / n_h )   EE = raíz( V )   IC = y_st +- t x EE",
                explicacion = "f_h = n_h / N_h es la fracción muestreada del estrato: la corrección por población finita. Los grados de libertad del t son los EFECTIVOS de Satterthwaite, que nunca pasan de n - L.",
                fuente = "Cochran (1977)"
            )
        } else {
            // The simple-mean formula is used only when there is no stratified result, matching
            // the precision table shown for every report.
            r.formula(
                titulo = "Error de la media",
                expresion = "EE = s / raíz(n)     IC = media +- t x EE     error (%) = t x EE / media x 100",
                explicacion = "Con s la desviación típica entre parcelas y n el número de parcelas. Los grados de libertad del t son n - 1."
            )
        }
    }
}
