/*
 * Builds a Spanish PDF report on a forest pre-sampling inventory from a PremuestreoEngine result,
 * using the PdfApa document builder. generar opens the document with a cover, then has each
 * private section write headings, paragraphs and tables into the same doc in a fixed order, and
 * finally saves it. Several sections return early and add nothing when their input is null, empty
 * or flagged as absent. Almost every number goes through formatNumber, so decimal and grouping
 * separators stay in US style whatever the phone's locale.
 */
package com.talbetec.informes

import com.talbetec.data.AvisosDelInventario
import com.talbetec.data.CuadroDeOrdenacion
import com.talbetec.data.DatosRodal
import com.talbetec.data.MuestreoPorIntensidad
import com.talbetec.data.OrdenacionPremuestreo
import com.talbetec.data.ParcelaPre
import com.talbetec.data.PremuestreoEngine

import java.io.File
import java.util.Locale

object PremuestreoPdf {

    // Formato de n\u00famero fijo, independiente del idioma del tel\u00e9fono.
    private val NUM: Locale = Locale.US

    /**
     * The "," flag adds thousands grouping, so formatNumber(1234.5, 2) gives "1,234.50" and
     * formatNumber(1234.5, 0) gives "1,235", with no decimal point.
     */
    private fun formatNumber(v: Double, decimales: Int): String =
        String.format(NUM, "%,.${decimales}f", v)

    /**
     * The sections appear in the PDF in the order they are called here, because each one appends
     * to the same doc. destino is used only by the final guardar call.
     */
    fun generar(
        destino: File,
        nombre: String,
        parcelas: List<ParcelaPre>,
        r: PremuestreoEngine.Resultado,
        rodales: Collection<DatosRodal> = emptyList(),
        areasEstratoHa: Map<String, Double>? = null,
        diseno: MuestreoPorIntensidad.Diseno? = null,
        fecha: String = ""
    ) {
        val doc = PdfApa("Inventario forestal: $nombre", fecha = fecha)
        doc.portada("Premuestreo y variables estad\u00edsticas")
        // avisos runs right after resumen, so its level-2 heading sits under the summary's level-1
        // heading.
        resumen(doc, r, diseno); avisos(doc, parcelas, areasEstratoHa)
        disenoPorIntensidad(doc, r, diseno)
        ordenacion(doc, parcelas, r, rodales)
        precision(doc, r)
        tablaDeParcelas(doc, r); tablaDeRodal(doc, r); alturas(doc, r)
        doc.guardar(destino)
    }

    private fun resumen(
        doc: PdfApa,
        r: PremuestreoEngine.Resultado,
        d: MuestreoPorIntensidad.Diseno?
    ) {
        doc.nivel1("Resumen")
        // When areaTotalHa is null, the "sobre … hectáreas efectivas" clause is dropped and the
        // sentence goes straight from the sampled area to the mean volume.
        doc.parrafo(
            "El inventario se levant\u00f3 con ${r.numParcelas} parcelas \u00fatiles que " +
            "suman ${formatNumber(r.areaMuestreadaHa, 4)} hect\u00e1reas muestreadas" +
            (r.areaTotalHa?.let { " sobre ${formatNumber(it, 2)} hect\u00e1reas efectivas" }
                ?: "") +
            ". El volumen medio estimado es de ${formatNumber(r.volMedioHa, 2)} m\u00b3/ha, " +
            "con un coeficiente de variaci\u00f3n del ${formatNumber(r.cvUsadoPct, 1)} % y " +
            "un error de muestreo del ${formatNumber(r.errorActualPct, 1)} % para " +
            "t = ${formatNumber(r.t, 3)}."
        )
        // Con intensidad fija, las parcelas son las que pide la densidad elegida,
        // no las que pide el error objetivo.
        val filaParcelas = if (d != null) {
            // Both rows leave the unit cell empty, because a plot count has no unit.
            listOf("Parcelas que pide la densidad elegida", "${d.n}", "")
        } else {
            listOf("Parcelas necesarias para el error objetivo", "${r.nNecesario}", "")
        }
        // listOfNotNull removes the site-volume row when volumenTotalSitio is null. Column indices
        // in alineacionDerecha are zero-based, so 1 right-aligns the Valor column.
        doc.tabla(
            "Resumen del inventario",
            listOf("Concepto", "Valor", "Unidad"),
            listOfNotNull(
                listOf("Volumen medio por hect\u00e1rea", formatNumber(r.volMedioHa, 2), "m\u00b3/ha"),
                listOf("L\u00edmite inferior del intervalo", formatNumber(r.icInferior, 2), "m\u00b3/ha"),
                listOf("L\u00edmite superior del intervalo", formatNumber(r.icSuperior, 2), "m\u00b3/ha"),
                listOf("\u00c1rea basal", formatNumber(r.areaBasalHaTotal, 2), "m\u00b2/ha"),
                listOf("\u00c1rboles por hect\u00e1rea", formatNumber(r.arbolesHaTotal, 0), "\u00e1rb/ha"),
                listOf("Coeficiente de variaci\u00f3n", formatNumber(r.cvUsadoPct, 1), "%"),
                listOf("Error de muestreo", formatNumber(r.errorActualPct, 1), "%"),
                listOf("Parcelas levantadas", "${r.numParcelas}", ""),
                filaParcelas,
                r.volumenTotalSitio?.let {
                    listOf("Volumen total del sitio", formatNumber(it, 1), "m\u00b3")
                },
            ),
            alineacionDerecha = setOf(1)
        )
    }

    private fun avisos(
        doc: PdfApa,
        parcelas: List<ParcelaPre>,
        areas: Map<String, Double>?
    ) {
        // An empty area map is passed on as null, so a missing map and an empty one are handled
        // the same way.
        val lista = AvisosDelInventario.dePremuestreo(
            parcelas,
            areasEstratoHa = areas?.takeIf { it.isNotEmpty() }
        )
        // With no warnings, the section writes nothing at all, not even its heading.
        if (lista.isEmpty()) return
        doc.nivel2("Lo que conviene revisar")
        doc.parrafo(
            "Ninguno de estos avisos cambia el c\u00e1lculo: cambian lo que el c\u00e1lculo puede sostener. " +
            "Se listan aqu\u00ed porque un expediente que los esconde obliga a descubrirlos al revisarlo."
        )
        // Each warning becomes its own paragraph, with the title and detail joined by one space.
        lista.forEach { doc.parrafo("${it.titulo} ${it.detalle}") }
    }

    private fun disenoPorIntensidad(
        doc: PdfApa,
        r: PremuestreoEngine.Resultado,
        d: MuestreoPorIntensidad.Diseno?
    ) {
        // The section appears only when a fixed-intensity design was supplied. The same design
        // value also changes the plot-count row in resumen.
        if (d == null) return
        doc.nivel1("Dise\u00f1o del muestreo por intensidad fija")
        doc.parrafo(
            "El muestreo por intensidad fija determina el n\u00famero de parcelas a partir " +
            "de una densidad de muestreo elegida de antemano, por ejemplo una parcela " +
            "cada cierta cantidad de hect\u00e1reas. A diferencia del m\u00e9todo basado en un " +
            "error m\u00e1ximo admisible, no necesita conocer previamente el coeficiente de " +
            "variaci\u00f3n del bosque. La relaci\u00f3n seleccionada define cu\u00e1ntas parcelas " +
            "se establecer\u00e1n y qu\u00e9 proporci\u00f3n del \u00e1rea se observar\u00e1. Despu\u00e9s del " +
            "levantamiento se eval\u00faa la variabilidad encontrada y la precisi\u00f3n " +
            "alcanzada, de modo que una misma intensidad puede producir errores " +
            "distintos en bosques con distinta heterogeneidad."
        )
        // Every figure here comes precomputed in d, and this method only formats it. The stated
        // gap between nominal and real intensity is whatever the two fields hold.
        doc.parrafo(
            "La relaci\u00f3n elegida fue de una parcela cada ${formatNumber(d.haPorParcela, 2)} ha " +
            "sobre ${formatNumber(d.areaHa, 2)} ha, lo que da ${formatNumber(d.nContinuo, 4)} parcelas " +
            "y, redondeando hacia arriba para no quedar por debajo de la densidad, ${d.n}. " +
            "Con parcelas de ${formatNumber(d.areaParcelaM2, 0)} m\u00b2 se miden " +
            "${formatNumber(d.areaMuestreadaHa, 4)} ha, el ${formatNumber(d.intensidadRealPct, 4)} " +
            "% del \u00e1rea; la intensidad nominal era del ${formatNumber(d.intensidadNominalPct, 4)} " +
            "% y la diferencia la produce el redondeo. Cada parcela acaba representando " +
            "${formatNumber(d.haRealPorParcela, 2)} ha."
        )
        // bloqueDelDiseno gives label/value pairs, and each pair becomes a two-cell row. The count
        // of plots actually surveyed is added last, so planned and surveyed counts can be
        // compared.
        doc.tabla(
            "Dise\u00f1o del muestreo por intensidad fija",
            listOf("Concepto", "Valor"),
            MuestreoPorIntensidad.bloqueDelDiseno(d).map { listOf(it.first, it.second) } +
                listOf(listOf("Parcelas levantadas", "${r.numParcelas}")),
            "La separaci\u00f3n es la de una cuadr\u00edcula cuadrada y es orientativa: la forma " +
            "del pol\u00edgono, las zonas excluidas y los estratos modifican el patr\u00f3n final."
        )
        // Shows the fixed-intensity count d.n next to r.nNecesario, the count the error target
        // would require. The error target is printed with no decimals and the CV with one.
        doc.tabla(
            "Los dos dise\u00f1os, uno al lado del otro",
            listOf("Dise\u00f1o", "Parcelas", "Criterio"),
            listOf(
                listOf(
                    "Por intensidad fija",
                    "${d.n}",
                    "Una parcela cada ${formatNumber(d.haPorParcela, 2)} ha"
                ),
                listOf(
                    "Por error objetivo",
                    "${r.nNecesario}",
                    "Error del ${formatNumber(r.errorObjetivoPct, 0)} % con el CV " +
                        "medido (${formatNumber(r.cvUsadoPct, 1)} %)"
                )
            ),
            "Responden a criterios diferentes y ninguno sustituye al otro. Una intensidad " +
            "fija no garantiza ning\u00fan porcentaje de error: el alcanzado en este inventario " +
            "es del ${formatNumber(r.errorActualPct, 1)} %.",
            alineacionDerecha = setOf(1)
        )
        doc.nivel3("Por qu\u00e9 se calcula as\u00ed, y cu\u00e1ndo conviene")
        // Each explanation entry becomes one paragraph in the form "title. body".
        MuestreoPorIntensidad.EXPLICACION.forEach { ap ->
            // Los saltos de l\u00ednea del cuerpo se escriben como espacios, sin dobles espacios.
            doc.parrafo(
                ap.titulo + ". " + ap.cuerpo.replace("\n", " ").replace("  ", " ")
            )
        }
    }

    private fun ordenacion(
        doc: PdfApa,
        parcelas: List<ParcelaPre>,
        r: PremuestreoEngine.Resultado,
        rodales: Collection<DatosRodal>
    ) {
        // The table is built from the plots, the stands and the engine result. When hayCuadro is
        // false, the whole section is skipped, and so are the page-orientation changes.
        val cuadro = OrdenacionPremuestreo.cuadro(parcelas, rodales, r)
        if (!cuadro.hayCuadro) return
        // Landscape is turned on only for this wide table and turned off again at the end of the
        // method. The two calls must stay paired, or the sections after this one would also be
        // printed in landscape.
        doc.apaisado(true)
        doc.nivel1("Ordenaci\u00f3n con fines de manejo")
        doc.parrafo(
            "La tabla reparte el inventario entre los ${cuadro.filas.size} rodales del plan, " +
            "que suman ${formatNumber(cuadro.supIntervenirHa, 2)} ha a intervenir y " +
            "${formatNumber(cuadro.volumenTotalM3, 2)} m\u00b3 en pie. Los valores por hect\u00e1rea " +
            "son los del ESTRATO al que pertenece cada rodal; el rodal aporta su superficie, " +
            "d\u00f3nde est\u00e1 y su calidad de sitio."
        )
        val columnas = CuadroDeOrdenacion.COLUMNAS
        // The rows and the totals row both go through enTexto. The notes are joined into a single
        // caption. Columns 5 to 14 and 16 to 17 (zero-based) are right-aligned.
        doc.tabla(
            "Ordenaci\u00f3n con fines de manejo, por rodal",
            columnas,
            CuadroDeOrdenacion.filas(cuadro).map { enTexto(it) } +
                listOf(enTexto(CuadroDeOrdenacion.totales(cuadro))),
            CuadroDeOrdenacion.notas(cuadro).joinToString(" "),
            alineacionDerecha = (5..14).toSet() + setOf(16, 17)
        )
        doc.apaisado(false)
    }

    // Convierte una fila del cuadro en texto, con los decimales propios de cada columna.
    private fun enTexto(fila: List<Any?>): List<String> =
        fila.mapIndexed { i, v ->
            when (v) {
                // A null value gives an empty cell. A Double takes the decimal count that
                // DECIMALES holds for its column index, or 2 if none is set. Any other type uses
                // toString without grouping, so an Int 1500 prints as "1500", while a Double
                // 1500.0 with the default prints as "1,500.00".
                null -> ""
                is Double -> formatNumber(v, CuadroDeOrdenacion.DECIMALES[i] ?: 2)
                else -> v.toString()
            }
        }

    /**
     * The degrees of freedom printed are numParcelas − 1; with 10 plots, for example, the text
     * says 9 and shows the t that the engine returned.
     */
    private fun precision(doc: PdfApa, r: PremuestreoEngine.Resultado) {
        doc.nivel1("Precisi\u00f3n de la estimaci\u00f3n")
        doc.parrafo(
            "El error de muestreo sale de la variabilidad del volumen entre parcelas: " +
            "E % = t \u00b7 (s / \u221an) / media \u00b7 100. Con ${r.numParcelas} parcelas, " +
            "${r.numParcelas - 1} grados de libertad y t = ${formatNumber(r.t, 3)}, " +
            "resulta ${formatNumber(r.errorActualPct, 1)} %."
        )
        val cuadro = mutableListOf(
            listOf("Volumen medio simple entre parcelas", formatNumber(r.volMedioSimpleHa, 2), "m\u00b3/ha"),
            listOf("Desviaci\u00f3n t\u00edpica entre parcelas", formatNumber(r.desviacion, 2), "m\u00b3/ha")
        )
        // The global and weighted coefficients of variation are listed only when there are at
        // least two strata. With one stratum, only the applied CV appears.
        if (r.numEstratos >= 2) {
            cuadro += listOf("Coeficiente de variaci\u00f3n global", formatNumber(r.cvPct, 2), "%")
            cuadro += listOf("Coeficiente de variaci\u00f3n ponderado", formatNumber(r.cvPonderadoPct, 2), "%")
        }
        // The remaining rows are added in every case, so the table always ends with the applied
        // CV, the standard error and the current and target errors, each with two decimals.
        cuadro += listOf("Coeficiente de variaci\u00f3n aplicado", formatNumber(r.cvUsadoPct, 2), "%")
        cuadro += listOf("Error est\u00e1ndar de la media", formatNumber(r.errorEstandarMedia, 2), "m\u00b3/ha")
        cuadro += listOf("Error de muestreo actual", formatNumber(r.errorActualPct, 2), "%")
        cuadro += listOf("Error de muestreo objetivo", formatNumber(r.errorObjetivoPct, 2), "%")
        doc.tabla(
            "Variables estad\u00edsticas del muestreo",
            listOf("Variable", "Valor", "Unidad"),
            cuadro,
            alineacionDerecha = setOf(1)
        )
    }

    private fun tablaDeParcelas(doc: PdfApa, r: PremuestreoEngine.Resultado) {
        // With no plots, neither the heading nor the table is written.
        if (r.parcelas.isEmpty()) return
        doc.nivel1("Volumen por parcela")
        // Plots are listed by number, and a blank stratum is shown as "sin estratificar". Plots
        // with no trees counted are still listed, as the caption explains.
        doc.tabla(
            "Volumen observado en cada parcela",
            listOf("Parcela", "Estrato", "Superficie (m\u00b2)", "\u00c1rboles", "Volumen (m\u00b3)", "Volumen (m\u00b3/ha)"),
            r.parcelas.sortedBy { it.numero }.map {
                listOf(
                    "${it.numero}",
                    if (it.estrato.isBlank()) "sin estratificar" else it.estrato,
                    formatNumber(it.areaM2, 0),
                    "${it.nArboles}",
                    formatNumber(it.volumenParcela, 4),
                    formatNumber(it.volumenHa, 2)
                )
            },
            "Las parcelas sin \u00e1rboles contados no intervienen en la media ni en el " +
                "coeficiente de variaci\u00f3n; se listan porque fueron levantadas.",
            alineacionDerecha = setOf(2, 3, 4, 5)
        )
    }

    private fun tablaDeRodal(doc: PdfApa, r: PremuestreoEngine.Resultado) {
        if (r.tablaRodal.isEmpty()) return
        // volTotal is the sum of the class volumes and is the base for each class's share. Classes
        // of 30 and 10 m³/ha, for example, give 75.0 % and 25.0 %. If volTotal is not positive,
        // every share is printed as 0.0.
        val volTotal = r.tablaRodal.sumOf { it.volumenHa }
        doc.nivel1("Tabla de rodal")
        // The TOTAL row takes trees/ha, basal area and volume from the result's own totals, not
        // from summing the rows. Its share is the fixed text "100.0".
        doc.tabla(
            "Distribuci\u00f3n por clase diam\u00e9trica, por hect\u00e1rea",
            listOf("Clase DAP (cm)", "\u00c1rboles en la muestra", "\u00c1rboles/ha", "\u00c1rea basal (m\u00b2/ha)", "Volumen (m\u00b3/ha)", "Participaci\u00f3n (%)"),
            r.tablaRodal.map {
                listOf(
                    formatNumber(it.dapCm, 0),
                    "${it.nArboles}",
                    formatNumber(it.arbolesHa, 1),
                    formatNumber(it.areaBasalHa, 2),
                    formatNumber(it.volumenHa, 2),
                    formatNumber(if (volTotal > 0) it.volumenHa / volTotal * 100.0 else 0.0, 1)
                )
            } + listOf(
                listOf(
                    "TOTAL",
                    "${r.tablaRodal.sumOf { fila -> fila.nArboles }}",
                    formatNumber(r.arbolesHaTotal, 1),
                    formatNumber(r.areaBasalHaTotal, 2),
                    formatNumber(r.volumenHaRodal, 2),
                    "100.0"
                )
            ),
            alineacionDerecha = setOf(1, 2, 3, 4, 5)
        )
    }

    private fun alturas(doc: PdfApa, r: PremuestreoEngine.Resultado) {
        // This section is always written, even when there is no height model. The number of sample
        // trees used comes from arbolesTipoUsados.
        doc.nivel1("Relaci\u00f3n altura-di\u00e1metro")
        doc.parrafo(
            "Una clase diam\u00e9trica no tiene altura medida: tiene un di\u00e1metro de marca " +
            "de clase. Por eso todas las alturas que intervienen en el volumen de " +
            "este informe proceden de la relaci\u00f3n altura-di\u00e1metro calibrada con los " +
            "${r.arbolesTipoUsados} \u00e1rboles tipo del inventario, que no suman " +
            "volumen por s\u00ed mismos."
        )
        // A non-blank respaldoDeAltura means no curve was fitted. That text is printed in place of
        // the model name, and modeloHD is not shown.
        if (r.respaldoDeAltura.isNotBlank()) {
            doc.parrafo(
                "En este inventario no se ajust\u00f3 ninguna curva. ${r.respaldoDeAltura}"
            )
        } else {
            doc.parrafo(
                "El modelo que mejor ajust\u00f3 al conjunto fue ${r.modeloHD}."
            )
        }
    }
}
