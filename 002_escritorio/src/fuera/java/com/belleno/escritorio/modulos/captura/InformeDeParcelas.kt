/*
 * Renders a square-plot inventory result into a Resultados view as a fixed sequence of sections.
 * The public entry point clears the view and writes the header and any warnings. It then calls one
 * private writer per section (design, between-plot precision, strata, species, diversity, diameter
 * classes, plots and formulas) and finally returns the view to the top. Each writer reads only its
 * own part of SquareInventoryResult and returns early when that part is empty or absent.
 * CabeceraInventario supplies the names, the diameter class width and origin, and the stratum
 * list. Null numbers are shown as "-", "falta" or a dropped row, never as zero.
 */
package com.belleno.escritorio.modulos.captura

import com.belleno.escritorio.ui.Resultados
import com.talbetec.data.Aviso
import com.talbetec.data.CommercialSpeciesCatalog
import com.talbetec.data.squareplot.SquareInventoryResult
import com.talbetec.data.squareplot.SquareMetricStatistics
import com.talbetec.data.squareplot.SquareStratifiedMetric

/**
 * Pinta un [SquareInventoryResult] en la vista de resultados.
 */
object InformeDeParcelas {

    /**
     * Section order is fixed here, and the two strata warnings depend on it: estratos is told
     * whether a warnings block was already drawn. confianza is only formatted into the precision
     * note. The intervals themselves arrive already computed inside resultado.
     */
    fun pintar(
        r: Resultados,
        inv: CabeceraInventario,
        resultado: SquareInventoryResult,
        confianza: Double,
        avisos: List<Aviso> = emptyList(),
    ) {
        // Clearing first keeps output from an earlier call from staying above the new report.
        r.limpiar()
        cabecera(r, inv, resultado)
        // The warnings block is drawn only for a non-empty list and sits right after the header,
        // before any table.
        if (avisos.isNotEmpty()) {
            r.seccion(
                "Revisa esto antes de usar los numeros",
                "Ninguno de estos avisos cambia el calculo: lo que cambia es lo que el calculo puede sostener. " +
                    "Salen igual en el informe en PDF, en el Excel y en la consola.",
            )
            r.avisos(avisos)
        }
        diseno(r, inv, resultado)
        precision(r, resultado, confianza)
        // Any non-empty warning list, whatever it contains, suppresses the
        // stratum-without-variance and stratum-without-area messages in estratos.
        estratos(r, resultado, yaAvisado = avisos.isNotEmpty())
        especies(r, resultado)
        diversidad(r, resultado)
        clases(r, inv, resultado)
        parcelas(r, resultado)
        formulas(r, resultado)
        // Runs after every section has been added, so the view opens at the header.
        r.alPrincipio()
    }

    /**
     * Writes the title, a one-line description and four headline indicators, plus a warning when
     * part of the volume is missing.
     */
    private fun cabecera(r: Resultados, inv: CabeceraInventario, resultado: SquareInventoryResult) {
        val s = resultado.summary
        // The description keeps only the non-blank fields, joined with " · ". If all four are
        // blank the joined text is empty, takeIf turns it into null, and the section has no
        // description.
        r.seccion(
            titulo = "Inventario de ${inv.nombre}",
            descripcion = listOfNotNull(
                inv.sitio.takeIf(String::isNotBlank),
                inv.municipio.takeIf(String::isNotBlank),
                inv.fecha.takeIf(String::isNotBlank),
                inv.tecnico.takeIf(String::isNotBlank),
            ).joinToString(" · ").takeIf(String::isNotBlank),
        )
        // Volume is null when no volume equation applied, so it shows "sin ecuacion" instead of a
        // number. Density uses %.0f, so 1234.6 arb/ha prints as 1235.
        r.indicadores(
            "Volumen" to (s.volumeM3Ha?.let { "%.2f m3/ha".format(it) } ?: "sin ecuacion"),
            "Area basal" to "%.2f m2/ha".format(s.basalAreaM2Ha),
            "Densidad" to "%.0f arb/ha".format(s.densityHa),
            "Especies" to s.speciesRichness.toString(),
        )
        // Shown whenever at least one tree has no volume. The message contrasts the missing count
        // with the total and the resolved count, because the headline volume only adds up the
        // resolved trees.
        if (s.volumeMissingTrees > 0) {
            r.aviso(
                "${s.volumeMissingTrees} de ${s.individuals} arboles se quedaron sin volumen. " +
                    "El volumen que se ensena es solo el de los ${s.volumeResolvedTrees} resueltos, " +
                    "asi que esta por debajo del real. El motivo, arbol por arbol, esta en los avisos.",
                Resultados.Nivel.AVISO,
            )
        }
    }

    // ------------------------------------------------------------------ diseño

    private fun diseno(r: Resultados, inv: CabeceraInventario, resultado: SquareInventoryResult) {
        // Lists the raw design figures, and adds the sampling intensity when a stand area is
        // available.
        val s = resultado.summary
        r.seccion("Diseno y superficie medida")
        r.tabla(
            listOf("Concepto", "Valor", "Unidad"),
            listOf(
                listOf("Parcelas medidas", s.plots, ""),
                listOf("Lado de la parcela", s.plotSideM, "m"),
                listOf("Superficie de la parcela", s.plotAreaM2, "m2"),
                listOf("Factor de expansion de una parcela", s.plotExpansionFactorHa, "por ha"),
                listOf("Superficie total medida", s.evaluatedAreaHa, "ha"),
                listOf("Arboles medidos", s.individuals, ""),
                listOf("Area basal medida", s.basalAreaM2, "m2"),
            ),
            alinear = mapOf(1 to 4),
        )
        // Intensidad de muestreo: solo con dos o mas estratos y la superficie del rodal conocida.
        val conArea = inv.estratos.takeIf { it.size >= 2 }?.let {
            // conArea is non-null only when the header has at least two strata and the stratified
            // result carries a total area. In any other case the intensity note is skipped.
            resultado.stratified?.totalAreaHa
        }
        if (conArea != null) {
            // For example, 0.40 ha measured in a 20 ha stand gives 0.40 / 20 × 100 = 2.00 %.
            val porcentaje = s.evaluatedAreaHa / conArea * 100.0
            r.nota(
                "La superficie medida son %.4f ha de un rodal de %.2f ha: una intensidad de muestreo del %.2f %%."
                    .format(s.evaluatedAreaHa, conArea, porcentaje),
            )
        }
    }

    // ------------------------------------------------------------------ precisión

    private fun precision(r: Resultados, resultado: SquareInventoryResult, confianza: Double) {
        // Shows the plain between-plot statistics, ignoring strata, for density, basal area and,
        // when available, volume.
        val b = resultado.betweenPlots
        r.seccion(
            "Precision entre parcelas",
            "La variacion de una parcela a otra. Es lo que dice si el numero de arriba es firme o si hace falta medir mas.",
        )
        // Density and basal area rows are always present. The volume row appears only when
        // betweenPlots has volume statistics.
        val filas = buildList {
            add(fila("Densidad (arb/ha)", b.individualsPerHa))
            add(fila("Area basal (m2/ha)", b.basalAreaM2Ha))
            b.volumeM3Ha?.let { add(fila("Volumen (m3/ha)", it)) }
        }
        // The ten headers match, in order, the ten values that fila returns.
        r.tabla(
            listOf("Magnitud", "Parcelas", "Media", "Desviacion", "CV (%)", "Error estandar",
                "t", "Error (%)", "Limite inferior", "Limite superior"),
            filas,
            alinear = mapOf(2 to 2, 3 to 2, 4 to 1, 5 to 3, 6 to 3, 7 to 1, 8 to 2, 9 to 2),
        )
        // confianza is a fraction, so 0.95 × 100 with %.0f prints "95".
        r.nota(
            ("El intervalo es al %.0f %% de confianza. El error de muestreo baja con la raiz del numero de parcelas: " +
                "para reducirlo a la mitad hacen falta cuatro veces mas.")
                .format(confianza * 100),
        )
        // El volumen queda en blanco cuando alguna parcela tiene arboles sin volumen resuelto.
        if (b.volumeM3Ha == null) {
            // Pairs with the missing volume row above, so an absent row is explained rather than
            // silent.
            r.aviso(
                "No hay estadistica de volumen porque alguna parcela tiene arboles sin volumen resuelto. " +
                    "Una media calculada sobre parcelas incompletas seria mas baja que la real sin avisar.",
                Resultados.Nivel.AVISO,
            )
        }
    }

    /**
     * Builds one precision row. Sample size is always printed, and every statistic that may be
     * null is shown as "-".
     */
    private fun fila(nombre: String, e: SquareMetricStatistics) = listOf(
        nombre, e.sampleSize, e.mean ?: "-", e.sampleStandardDeviation ?: "-",
        e.coefficientVariationPct ?: "-", e.standardError ?: "-", e.criticalT95 ?: "-",
        e.relativeError95Pct ?: "-", e.confidence95Lower ?: "-", e.confidence95Upper ?: "-",
    )

    // ------------------------------------------------------------------ estratos

    private fun estratos(r: Resultados, resultado: SquareInventoryResult, yaAvisado: Boolean = false) {
        // Inventories without a stratified result skip this section entirely, including the
        // weighted stand estimate.
        val e = resultado.stratified ?: return
        r.seccion(
            "Resultados por estrato",
            "Cada estrato se calcula solo con sus parcelas: su media, su desviacion y su error.",
        )

        // The chart is added only when GraficosDeParcelas returns one for this result.
        GraficosDeParcelas.porEstrato(resultado)?.let { r.grafico(it, alturaDp = 280) }

        // One row per stratum. A missing stratum area shows "falta" and a missing weight shows
        // "-", so the gap stays visible.
        r.tabla(
            listOf("Estrato", "Parcelas", "Superficie (ha)", "Peso", "Arboles", "Especies",
                "Densidad (arb/ha)", "Area basal (m2/ha)", "Volumen (m3/ha)"),
            e.strata.map {
                listOf(
                    it.name, it.plots, it.areaHa ?: "falta", it.weight ?: "-",
                    it.individuals, it.speciesRichness, it.densityHa.mean ?: "-",
                    it.basalAreaM2Ha.mean ?: "-", it.volumeM3Ha?.mean ?: "-",
                )
            },
            alinear = mapOf(2 to 2, 3 to 4, 6 to 1, 7 to 2, 8 to 2),
        )
        // Solo se avisa aqui si los avisos de arriba no lo han dicho ya.
        if (!yaAvisado && e.strataWithoutVariance.isNotEmpty()) {
            // The strata that have a single plot are listed by name, separated by commas, in one
            // warning.
            r.aviso(
                "Con una sola parcela, ${e.strataWithoutVariance.joinToString(", ")} no aporta " +
                    "varianza. No es que no varie: es que no se midio, y el error ponderado sale " +
                    "por debajo del real. Con dos parcelas en ese estrato se arregla.",
                Resultados.Nivel.AVISO,
            )
        }
        // A missing area blocks the weighted section whether or not the error message is shown
        // here. The return below runs in both cases.
        if (e.strataWithoutArea.isNotEmpty()) {
            // Sin superficie de algun estrato no hay estimacion ponderada que mostrar.
            if (!yaAvisado) {
                r.aviso(
                    "Falta la superficie de ${e.strataWithoutArea.joinToString(", ")}. Sin ella no hay " +
                        "peso, y sin pesos no hay media ponderada ni total del rodal. Se anade en " +
                        "Datos del inventario.",
                    Resultados.Nivel.ERROR,
                )
            }
            // Returning here skips the weighted indicators, the weighted table and the
            // degrees-of-freedom note, since all three need every stratum's weight.
            return
        }

        r.seccion(
            "Estimacion ponderada del rodal",
            "Las medias de los estratos, ponderadas por su superficie. Es el resultado del inventario.",
        )
        // Volume is preferred for the headline indicators, and basal area takes its place when
        // volume is null.
        val volumen = e.volumeM3Ha
        val areaBasal = e.basalAreaM2Ha
        // Each indicator is a fallback chain, and listOfNotNull drops any that end in null. The
        // stand total uses the volume total, else the basal area total. The sampling error comes
        // from volume, else basal area, else density.
        r.indicadores(*listOfNotNull(
            (volumen?.total)?.let { "Volumen del rodal" to "%.1f m3".format(it) }
                ?: areaBasal?.let { it.total }?.let { "Area basal del rodal" to "%.1f m2".format(it) },
            volumen?.let { "Volumen por hectarea" to "%.2f m3/ha".format(it.mean) }
                ?: areaBasal?.let { "Area basal por hectarea" to "%.2f m2/ha".format(it.mean) },
            (volumen ?: areaBasal ?: e.densityHa)?.relativeErrorPct
                ?.let { "Error de muestreo" to "%.1f %%".format(it) },
            e.totalAreaHa?.let { "Superficie del rodal" to "%.2f ha".format(it) },
        ).toTypedArray())

        // Rows appear only for the weighted metrics that exist, always in the order density, basal
        // area, volume.
        r.tabla(
            listOf("Magnitud", "Media ponderada", "Error estandar", "gl", "t", "Error (%)",
                "Limite inferior", "Limite superior", "Total del rodal"),
            buildList {
                e.densityHa?.let { add(filaPonderada("Densidad (arb/ha)", it)) }
                e.basalAreaM2Ha?.let { add(filaPonderada("Area basal (m2/ha)", it)) }
                e.volumeM3Ha?.let { add(filaPonderada("Volumen (m3/ha)", it)) }
            },
            alinear = mapOf(1 to 2, 2 to 3, 4 to 3, 5 to 2, 6 to 2, 7 to 2, 8 to 2),
        )
        // Both degree counts are read from the density metric. When the result gives no pooled
        // value it is computed as plots minus strata: strata with 4, 5 and 6 plots give 15 − 3 =
        // 12.
        val gl = e.densityHa?.degreesOfFreedom
        val glPooled = e.densityHa?.degreesOfFreedomPooled
            ?: (e.strata.sumOf { it.plots } - e.strata.size)
        val parcelas = e.strata.sumOf { it.plots }
        // The extra sentence is added only when the effective degrees of freedom are below the
        // pooled ones. With no density metric, gl is null and the note ends without it.
        val glNota = gl?.let { efectivos ->
            if (efectivos < glPooled) {
                " Aqui salen $efectivos, menos que n - L: es la consecuencia de tener pocas " +
                    "parcelas en el estrato que mas pesa."
            } else {
                ""
            }
        } ?: ""
        // The three numbers fill the n − L explanation in order: the pooled degrees, the total
        // plot count and the stratum count.
        r.nota(
            ("Los grados de libertad de la columna gl son los EFECTIVOS de Satterthwaite, no n - L. " +
                "n - L seria %d: %d parcelas menos %d estratos, y supone que todos los estratos " +
                "aportan igual a la varianza. Cuando uno domina, los grados que la varianza sostiene " +
                "se acercan a los de ese estrato; Satterthwaite nunca pasa de n - L, asi que el " +
                "intervalo sale igual de ancho o mas.%s")
                .format(glPooled, parcelas, e.strata.size, glNota),
        )
    }

    /**
     * Returns nine values in the same order as the weighted table headers. Only the relative error
     * and the stand total can be null here, and they show as "-".
     */
    private fun filaPonderada(nombre: String, m: SquareStratifiedMetric) = listOf(
        nombre, m.mean, m.standardError, m.degreesOfFreedom, m.criticalT, m.relativeErrorPct ?: "-",
        m.lower, m.upper, m.total ?: "-",
    )

    // ------------------------------------------------------------------ especies

    private fun especies(r: Resultados, resultado: SquareInventoryResult) {
        // With no species rows there is neither a chart nor a table.
        if (resultado.species.isEmpty()) return
        r.seccion(
            "Composicion por especie",
            "El indice de valor de importancia reune cuantos arboles hay, en cuantas parcelas aparecen " +
                "y cuanta area basal ocupan. Una especie puede ser abundante y poco importante, o al reves.",
        )
        // Chart height is fixed at 300 dp. It is skipped when the chart builder returns null.
        GraficosDeParcelas.composicionPorEspecie(resultado)
            ?.let { r.grafico(it, alturaDp = 300) }
        r.tabla(
            listOf("Especie", "Nombre", "Arboles", "Densidad (arb/ha)", "Abundancia (%)",
                "Frecuencia (%)", "Dominancia (%)", "IVI (%)", "Area basal (m2/ha)", "Volumen (m3/ha)"),
            resultado.species.map { s ->
                // Nombre cientifico del catalogo; si no esta, el nombre de la especie, y si no, "-".
                val nombreCientifico = CommercialSpeciesCatalog
                    .detailOf(s.speciesCode)?.scientificName
                    ?: s.speciesName.takeIf(String::isNotBlank)
                    ?: "-"
                // Ten values per species, following the header order. A species without volume
                // shows "-".
                listOf(
                    s.speciesCode, nombreCientifico, s.individuals, s.densityHa, s.abundanceRelativePct,
                    s.frequencyRelativePct, s.dominanceRelativePct, s.iviNormalizedPct,
                    s.basalAreaM2Ha, s.volumeM3Ha ?: "-",
                )
            },
            alinear = mapOf(3 to 1, 4 to 2, 5 to 2, 6 to 2, 7 to 2, 8 to 3, 9 to 3),
            maxAnchoPx = 420,
        )
    }

    // ------------------------------------------------------------------ diversidad

    private fun diversidad(r: Resultados, resultado: SquareInventoryResult) {
        // Zero richness means no species were recorded, so the whole diversity section is left
        // out.
        val d = resultado.diversity
        if (d.richness == 0) return
        r.seccion(
            "Diversidad",
            "Cuatro maneras de decir lo mismo con distinto enfasis. Simpson pesa mas a las especies " +
                "dominantes; Shannon reparte; Pielou dice si estan equilibradas.",
        )
        // Richness is always listed. Every other index gets a row only when it is non-null, and
        // both Simpson D rows take their explanation text from the result rather than from fixed
        // text.
        r.tabla(
            listOf("Indice", "Valor", "Que significa"),
            listOfNotNull(
                listOf("Riqueza (S)", d.richness, "Cuantas especies distintas hay"),
                d.shannonNatural?.let { listOf("Shannon (H')", it, "Sube con mas especies y con reparto mas parejo") },
                d.simpsonD?.let { listOf("Simpson (D)", it, d.simpsonDefinition) },
                d.simpsonOneMinusD?.let { listOf("Simpson (1 - D)", it, "Probabilidad de que dos arboles al azar sean de especies distintas") },
                d.simpsonReciprocal?.let { listOf("Simpson (1/D)", it, "Numero equivalente de especies dominantes") },
                d.simpsonUnbiased?.let { listOf("Simpson insesgado", it, d.simpsonUnbiasedDefinition) },
                d.pielouEvenness?.let { listOf("Pielou (J')", it, "1 seria reparto perfecto entre especies") },
            ),
            alinear = mapOf(1 to 4),
        )
    }

    // ------------------------------------------------------------------ diamétricas

    private fun clases(r: Resultados, inv: CabeceraInventario, resultado: SquareInventoryResult) {
        // Skips the section when there are no diameter classes.
        if (resultado.diameterClasses.isEmpty()) return
        // The width and origin come from the inventory header. A width of 10 and an origin of 5
        // print "Clases de 10 cm desde 5 cm".
        r.seccion(
            "Distribucion por clase diametrica",
            ("Clases de %.0f cm desde %.0f cm. Aqui las clases son reales: salen del diametro medido de " +
                "cada arbol, no de un conteo por rayas.")
                .format(inv.amplitudClaseCm, inv.origenClaseCm),
        )
        // Only the charts that were actually built are passed, so zero, one or two charts are
        // drawn.
        r.graficos(
            *listOfNotNull(
                GraficosDeParcelas.arbolesPorClase(resultado),
                GraficosDeParcelas.volumenPorClase(resultado),
            ).toTypedArray(),
            alturaDp = 280,
        )
        // In the totals row, species comes from the summary richness rather than a sum of the
        // class richness, because one species can appear in several classes. Classes without
        // volume are left out of the volume total.
        r.tabla(
            listOf("Clase (cm)", "Arboles", "Especies", "Densidad (arb/ha)", "Area basal (m2/ha)", "Volumen (m3/ha)"),
            resultado.diameterClasses.map {
                listOf(
                    GraficosDeParcelas.rotuloDeClase(it), it.individuals, it.speciesRichness,
                    it.densityHa, it.basalAreaM2Ha, it.volumeM3Ha ?: "-",
                )
            },
            totales = listOf(
                "TOTAL",
                resultado.diameterClasses.sumOf { it.individuals },
                resultado.summary.speciesRichness,
                resultado.diameterClasses.sumOf { it.densityHa },
                resultado.diameterClasses.sumOf { it.basalAreaM2Ha },
                resultado.diameterClasses.mapNotNull { it.volumeM3Ha }.sum(),
            ),
            alinear = mapOf(3 to 1, 4 to 3, 5 to 3),
        )
    }

    // ------------------------------------------------------------------ parcelas

    private fun parcelas(r: Resultados, resultado: SquareInventoryResult) {
        // Skips the section when there are no plots.
        if (resultado.plots.isEmpty()) return
        r.seccion(
            "Parcelas",
            "Cada parcela con lo suyo. Una que se sale mucho de las demas conviene revisarla antes de " +
                "aceptar el error de muestreo.",
        )
        GraficosDeParcelas.porParcela(resultado)?.let { r.grafico(it, alturaDp = 300) }
        // Rows are sorted by plot number whatever the input order. A missing volume or Shannon
        // value shows "-".
        r.tabla(
            listOf("Parcela", "Arboles", "Especies", "Densidad (arb/ha)", "Area basal (m2/ha)", "Volumen (m3/ha)", "Shannon"),
            resultado.plots.sortedBy { it.plotNumber }.map { p ->
                listOf(
                    p.plotNumber, p.individuals, p.speciesRichness, p.densityHa,
                    p.basalAreaM2Ha, p.volumeM3Ha ?: "-", p.diversity.shannonNatural ?: "-",
                )
            },
            alinear = mapOf(3 to 1, 4 to 3, 5 to 3, 6 to 4),
            maxAnchoPx = 420,
        )
    }

    // ------------------------------------------------------------------ fórmulas

    private fun formulas(r: Resultados, resultado: SquareInventoryResult) {
        // Writes the formulas as text. Only the expansion example reads actual values, and the
        // stratified or simple error formulas are chosen by the shape of the result.
        r.seccion(
            "Como se calculo",
            "Las cuentas escritas, para que cualquiera pueda rehacerlas con los datos de las tablas.",
        )
        r.formula(
            titulo = "Area basal de un arbol",
            formula = "g = pi / 4 x (DAP / 100)^2",
            explicacion = "Con el diametro en centimetros y el area basal en metros cuadrados.",
        )
        // The example uses the summary's own area and factor. For 400 m2 it prints a factor of 10
        // 000 / 400 = 25.0.
        r.formula(
            titulo = "Paso a la hectarea",
            formula = "valor por hectarea = valor de la parcela x 10 000 / superficie de la parcela (m2)",
            explicacion = "Con parcelas de %.0f m2 el factor es %.1f."
                .format(resultado.summary.plotAreaM2, resultado.summary.plotExpansionFactorHa),
        )
        r.formula(
            titulo = "Indice de valor de importancia",
            formula = "IVI = (abundancia relativa + frecuencia relativa + dominancia relativa) / 3",
            explicacion = "Las tres en por ciento, de modo que el IVI tambien queda en por ciento " +
                "y suma 100 entre todas las especies.",
            referencia = "Curtis y McIntosh (1951)",
        )
        // The Cochran stratified mean and variance are shown only when a stratified result exists.
        // Otherwise the simple random-sampling error with n − 1 degrees of freedom is shown.
        if (resultado.stratified != null) {
            r.formula(
                titulo = "Media del muestreo estratificado",
                formula = "y_st = SUMA( W_h x y_h )        con  W_h = A_h / A",
                explicacion = "La media de cada estrato, ponderada por la superficie del estrato dentro " +
                    "del rodal. El peso es superficie, no numero de parcelas.",
                referencia = "Cochran (1977)",
            )
            r.formula(
                titulo = "Error del muestreo estratificado",
                formula = "V(y_st) = SUMA( W_h^2 x (1 - f_h) x s_h^2 / n_h )   EE = raiz( V )   IC = y_st +- t x EE",
                explicacion = "f_h = n_h / N_h es la fraccion muestreada del estrato: la correccion por " +
                    "poblacion finita. Los grados de libertad del t son los EFECTIVOS de Satterthwaite, " +
                    "que nunca pasan de n - L.",
                referencia = "Cochran (1977)",
            )
        } else {
            r.formula(
                titulo = "Error de la media",
                formula = "EE = s / raiz(n)     IC = media +- t x EE     error (%) = t x EE / media x 100",
                explicacion = "Con s la desviacion tipica entre parcelas y n el numero de parcelas. " +
                    "Los grados de libertad del t son n - 1.",
            )
        }
    }
}
