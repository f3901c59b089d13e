/*
 * Turns an already computed PremuestreoEngine.Resultado and its inventory into a sampling report
 * by appending sections, indicators, tables, notes, warnings, formulas and charts to a Resultados,
 * in the order the reader will see them. pintar is the only public entry point; it writes the
 * headline and the stop criterion itself and calls private helpers for the fixed-intensity design,
 * the management tables, the volume equations and the regeneration block. The helpers return early
 * and add nothing when their data is missing, so a section appears only when its data exists. The
 * object keeps no state between calls: every figure comes from the inventory or the result, and
 * only a few derived values (shortfalls, deviations, shares, site totals) are computed here.
 */
package com.belleno.escritorio.modulos.parcelas

import com.belleno.escritorio.analisis.Texto
import com.belleno.escritorio.proyecto.Inventarios
import com.belleno.escritorio.ui.Idiomas
import com.belleno.escritorio.ui.Resultados
import com.talbetec.data.AvisosDelInventario
import com.talbetec.data.EcuacionAutomatica
import com.talbetec.data.MuestreoPorIntensidad
import com.talbetec.data.OrdenacionPremuestreo
import com.talbetec.data.PremuestreoEngine
import com.talbetec.data.SibEngine

/**
 * Muestreo - lo que se estima para toda la superficie a partir de las
 * parcelas levantadas, con su error, sus tablas y sus gráficos.
 */
object InformeMuestreo {

    /**
     * Builds the whole report in one pass and computes no statistics of its own. It reads them
     * from r and derives only display values: the shortfall against the fixed design, each
     * parcel's deviation from the mean, each diameter class's share of volume and the site totals.
     * The order of the calls below is the order of the report.
     */
    fun pintar(
        resultados: Resultados,
        inv: Inventarios.Inventario,
        r: PremuestreoEngine.Resultado
    ) {
        // Called before anything else is written, so every section below is added after it.
        resultados.limpiar()

        resultados.seccion(
            inv.nombre,
            "Lo que se estima para toda la superficie a partir de las " +
            "${r.numParcelas} parcelas levantadas."
        )

        // Los avisos van antes que las cifras: no cambian ningún número,
        // pero limitan lo que esos números pueden sostener.
        val avisos = AvisosDelInventario.dePremuestreo(
            inv.parcelas,
            inv.areasEstratoHa.takeIf { it.isNotEmpty() }
        )
        // The warnings block appears only when AvisosDelInventario returns something. An empty
        // stratum-area map is passed as null through takeIf rather than as an empty map.
        if (avisos.isNotEmpty()) {
            resultados.seccion(
                "Revisa esto antes de usar los números",
                "Ninguno cambia el cálculo: cambian lo que el cálculo puede sostener."
            )
            resultados.avisos(avisos)
        }

        // Non-null only when the inventory has fixed intensity switched on and a valid total area,
        // density and plot area. It decides both the fourth headline indicator and which branch of
        // the stop criterion below runs.
        val disenoElegido = disenoDeIntensidad(inv)

        // The fourth indicator changes label and source. With a fixed design it shows the design's
        // n, for example 12. Otherwise it shows r.nNecesario computed from the target error.
        resultados.indicadores(
            "Volumen medio" to "%.2f m³/ha".format(r.volMedioHa),
            "Error de muestreo" to "%.1f %%".format(r.errorActualPct),
            "Parcelas" to r.numParcelas.toString(),
            // Con diseño fijo lo que se necesita no es un calculo: son las
            // parcelas que la densidad ya habia decidido.
            if (disenoElegido != null) "Por intensidad" to disenoElegido.n.toString()
            else "Necesarias" to r.nNecesario.toString()
        )

        resultados.indicadores(
            "Área basal" to "%.2f m²/ha".format(r.areaBasalHaTotal),
            "Árboles" to "%.0f /ha".format(r.arbolesHaTotal),
            "Coeficiente de variación" to "%.1f %%".format(r.cvUsadoPct),
            "Área muestreada" to "%.4f ha".format(r.areaMuestreadaHa)
        )

        // Si el disenio esta fijado, el error ya no manda a quedarse corto:
        // hay que saber si se cumplio la densidad elegida, que es lo que el
        // usuario acordo levantar.
        if (disenoElegido != null) {
            // Worked case: with a design of 12 parcels and 9 lifted, faltan is 3 and an AVISO is
            // shown. With 12 or more lifted, faltan is zero or negative and the CORRECTO message
            // is shown, so surplus parcels also count as covered.
            val faltan = disenoElegido.n - r.numParcelas
            if (faltan > 0) resultados.aviso(
                "Llevas ${r.numParcelas} de las ${disenoElegido.n} parcelas " +
                "que pide una parcela cada ${"%.2f".format(disenoElegido.haPorParcela)} ha. " +
                "Faltan $faltan.",
                Resultados.Nivel.AVISO
            ) else resultados.aviso(
                "La densidad elegida está cubierta: ${r.numParcelas} parcelas para las " +
                "${disenoElegido.n} que pide una cada " +
                "${"%.2f".format(disenoElegido.haPorParcela)} ha.",
                Resultados.Nivel.CORRECTO
            )
            // El error se informa igual y se deja claro que NO es el criterio
            // de parada: con diseño fijo la misma densidad da errores distintos
            // segun cuan variable sea el bosque.
            resultados.nota(Idiomas.conValores(
                "Con esas parcelas, el error de muestreo resultó del %.1f %% y " +
                "el coeficiente de variación del %.1f %%. La intensidad fija no " +
                "garantiza ningún error: esta cifra es la que dio ESTE bosque " +
                "con ESTA muestra. Si necesitas un error máximo, el método por " +
                "error objetivo pediría %d parcelas.",
                r.errorActualPct, r.cvUsadoPct, r.nNecesario
            ))
        } else if (r.parcelasFaltantes > 0) {
            // Reached only without a fixed design. The shortfall is the engine's
            // parcelasFaltantes, not one recomputed here.
            resultados.aviso(
                "Con ${r.numParcelas} parcelas el error es del " +
                "${"%.1f".format(r.errorActualPct)} %, por encima del objetivo del " +
                "${"%.0f".format(r.errorObjetivoPct)} %. Harían falta " +
                r.parcelasFaltantes + " parcela(s) más.",
                Resultados.Nivel.AVISO
            )
        } else {
            // Covers parcelasFaltantes of zero or below, so the target error is reported as met.
            resultados.aviso(
                "El error del ${"%.1f".format(r.errorActualPct)} % cumple el " +
                "objetivo del ${"%.0f".format(r.errorObjetivoPct)} %. La muestra es suficiente.",
                Resultados.Nivel.CORRECTO
            )
        }

        // These two blocks sit between the headline and the precision section. diseno writes
        // nothing when there is no fixed design, and ordenacion writes only the tables whose data
        // exists.
        diseno(resultados, inv, r)
        ordenacion(resultados, inv, r)

        resultados.seccion(
            "Precisión de la estimación",
            "Cuánta confianza merece esa media. Es lo que separa un " +
            "inventario defendible de un número suelto."
        )

        // Two or more strata count as stratified. A single stratum is reported with the
        // unstratified wording and rows throughout.
        val estratificado = r.numEstratos >= 2

        // The width of the interval is computed here as upper bound minus lower bound. For
        // example, 80 and 120 m³/ha give 40. The decimales map is keyed by column index, so only
        // the Valor column is rounded to 2.
        resultados.tabla(
            listOf("Estimación del volumen", "Valor", "Unidad"),
            listOf(
                listOf("Volumen medio por hectárea", r.volMedioHa, "m³/ha"),
                listOf("Límite inferior del intervalo", r.icInferior, "m³/ha"),
                listOf("Límite superior del intervalo", r.icSuperior, "m³/ha"),
                listOf("Amplitud del intervalo", r.icSuperior - r.icInferior, "m³/ha")
            ),
            decimales = mapOf(1 to 2)
        )

        // El error ESTANDAR es la desviacion tipica entre parcelas dividida
        // entre la raiz del numero de parcelas: para reducirlo a la mitad
        // hacen falta CUATRO veces mas parcelas.
        val textoError =
            "El error baja con la raíz de n: para reducirlo a la mitad hacen " +
            "falta cuatro veces más parcelas."
        // The required-parcels formula below uses this as its explanation, and the error formula
        // uses textoError.
        val notaParcelas =
            "El programa toma el mayor entre este criterio y el de intensidad " +
            "de muestreo por superficie."

        if (estratificado) resultados.nota(
            "El volumen medio está ponderado por SUPERFICIE: el volumen de cada " +
            "estrato -su media por sus hectáreas- sumado y repartido entre la " +
            "superficie del rodal. No es el promedio simple de las parcelas, que " +
            "pesaría igual una parcela de un estrato de 5 ha que una de uno de " +
            "80. El intervalo se construye sobre esa misma media."
        )

        // Row order is fixed: first the simple mean and standard deviation, then the coefficient
        // of variation rows, then the standard error and the two sampling errors. The list is
        // mutable only so that those rows can be appended after the branch.
        val variabilidad = mutableListOf(
            listOf("Volumen medio simple entre parcelas", r.volMedioSimpleHa, "m³/ha"),
            listOf("Desviación típica entre parcelas", r.desviacion, "m³/ha")
        )
        // A stratified result lists the global, weighted and applied coefficients of variation.
        // Without strata only cvUsadoPct is shown, under the plain label.
        if (estratificado) {
            // Con estratos se muestran el global, el ponderado y el aplicado;
            // sin ellos queda una sola cifra.
            variabilidad += listOf("Coeficiente de variación global", r.cvPct, "%")
            variabilidad += listOf("Coeficiente de variación ponderado", r.cvPonderadoPct, "%")
            variabilidad += listOf("Coeficiente de variación aplicado", r.cvUsadoPct, "%")
        } else {
            variabilidad += listOf("Coeficiente de variación", r.cvUsadoPct, "%")
        }
        variabilidad += listOf("Error estándar de la media", r.errorEstandarMedia, "m³/ha")
        variabilidad += listOf("Error de muestreo actual", r.errorActualPct, "%")
        variabilidad += listOf("Error de muestreo objetivo", r.errorObjetivoPct, "%")

        resultados.tabla(
            listOf("Variabilidad y error", "Valor", "Unidad"),
            variabilidad,
            decimales = mapOf(1 to 2)
        )

        // Uses the same two-strata test as the table, so the note always matches the rows just
        // shown.
        if (estratificado) {
            resultados.nota(
                "Cada estrato se calcula por separado -su media, su desviación y " +
                "su coeficiente de variación- y después se ponderan por el peso en " +
                "volumen de cada uno. El global es desviación entre media sin " +
                "distinguir estratos; el que manda aquí es el ponderado, y de él " +
                "salen el error y las parcelas necesarias."
            )
        } else {
            resultados.nota(
                "Este inventario tiene un solo estrato, así que no hay nada que " +
                "ponderar: el coeficiente de variación es directamente la " +
                "desviación entre la media."
            )
        }

        // Sin la superficie de todos los estratos no se pondera: el volumen
        // saldría inflado, y eso no puede quedar en silencio.
        if (r.estratosSinArea.isNotEmpty()) {
            // Stratum names are joined with commas. The message is shown at ERROR level because
            // the mean above is not the area-weighted one.
            val letras = r.estratosSinArea.joinToString(", ") { it }
            resultados.aviso(
                "No se ponderó por superficie: falta la de $letras. Con las " +
                "superficies a medias, los pesos del estimador sumarían más de " +
                "uno y el volumen saldría inflado, así que en su lugar se " +
                "repartió la superficie en proporción a lo muestreado. Pon la de " +
                "todos los estratos y el resultado pasará a ser el ponderado de " +
                "verdad.",
                Resultados.Nivel.ERROR
            )
        }

        // Con variabilidad cero salen 0 % de error y 0 parcelas necesarias:
        // hay que decir qué significa eso.
        if (r.varianzaNula) {
            // r.varianzaNula is shown at ERROR level because the 0 % error and the 0 required
            // parcels in the tables above are otherwise indistinguishable from a perfect result.
            resultados.aviso(
                "Todas las parcelas de cada estrato dieron el mismo volumen, así que no hay " +
                "variabilidad que medir: el error de muestreo sale 0 % y el número de " +
                "parcelas necesarias sale 0. Eso es cierto para el modelo y no es un consejo: " +
                "significa que esta muestra no permite estimar el error, no que el inventario " +
                "sea exacto.",
                Resultados.Nivel.ERROR
            )
        }

        // Un volumen por hectarea no puede ser negativo: si el intervalo lo
        // alcanza, la muestra no esta informando NADA con esa seguridad.
        if (r.intervaloImposible) {
            // The lower bound is shown unclipped in the table above, so a negative value appears
            // there as it is and this message explains it.
            resultados.aviso(
                "El extremo inferior del intervalo cae por debajo de cero, y un volumen por " +
                "hectárea no puede ser negativo. Con esta variabilidad y estas parcelas el " +
                "intervalo no informa de nada. El número no se recorta -taparía el síntoma-: " +
                "hacen falta más parcelas.",
                Resultados.Nivel.ERROR
            )
        }

        // Decir cuando las parcelas necesarias se resolvieron iterando, asi un
        // revisor no las "corrige" con la t de la muestra actual.
        if (r.iteracionesN > 0) {
            // Shown only when the engine reports at least one iteration. It prints both counts so
            // that a reader can compare the iterated n with the non-iterated one.
            resultados.nota(
                "Las parcelas necesarias resuelven su propia ecuación: el t que " +
                "corresponde a una muestra de N parcelas tiene N-1 grados de " +
                "libertad, no los de la muestra ya levantada. Con el t de la " +
                "muestra actual saldrían ${r.nEstadisticoSinIterar} en vez de " +
                "${r.nEstadistico}."
            )
        }

        // Both formulas are fixed strings, not computed from r. Only the second one carries a
        // bibliographic reference.
        resultados.formula(
            "Error de muestreo",
            "E % = t · (s / √n) / media · 100",
            textoError
        )
        resultados.formula(
            "Parcelas necesarias",
            "n = (t · CV / E%)²",
            notaParcelas,
            "Cochran, W.G. 1977. Sampling Techniques, 3a ed."
        )

        // The chart builder may return null, and then no chart is added and nothing takes its
        // place.
        GraficosDeMuestreo.errorSegunParcelas(r)?.let { resultados.grafico(it, 280) }

        // Una fila por parcela, con su desvío respecto a la media.
        resultados.seccion(
            "Parcelas",
            "Volumen de cada una y cuánto se aparta de la media. Una parcela " +
            "muy distinta al resto merece revisión antes de aceptar el error " +
            "de muestreo."
        )
        // Rows are sorted by parcel number. The deviation is (parcel volume/ha − mean) / mean ×
        // 100; for example, a mean of 100 and a parcel of 85 give −15 %. A mean of zero or less
        // gives 0.0 instead of dividing. The decimales keys are column indices: area 0, volume 4,
        // volume/ha 2, deviation 1. In the totals row, trees and volume are sums, but the
        // volume/ha cell is the inventory mean rather than a sum.
        resultados.tabla(
            listOf(
                "N.º", "Estrato", "Superficie (m²)", "Árboles",
                "Volumen (m³)", "Volumen (m³/ha)", "Desvío respecto a la media (%)"
            ),
            r.parcelas.sortedBy { it.numero }.map { p ->
                listOf(
                    p.numero,
                    p.estrato.ifBlank { "-" },
                    p.areaM2,
                    p.nArboles,
                    p.volumenParcela,
                    p.volumenHa,
                    if (r.volMedioHa > 0) (p.volumenHa - r.volMedioHa) / r.volMedioHa * 100.0 else 0.0
                )
            },
            decimales = mapOf(2 to 0, 4 to 4, 5 to 2, 6 to 1),
            totales = listOf(
                "TOTAL / MEDIA", null, null,
                r.parcelas.sumOf { it.nArboles },
                r.parcelas.sumOf { it.volumenParcela },
                r.volMedioHa,
                null
            )
        )
        // In the stratified branch, format applies to the whole parenthesised text. In the other
        // branch it applies only to the last literal, which holds the only placeholder, so both
        // branches print the mean with two decimals.
        resultados.nota(
            if (r.numEstratos >= 2) ("El desvío se mide contra la media del " +
                "inventario, %.2f m³/ha, que está ponderada por la superficie " +
                "de cada estrato. Por eso los desvíos no suman cero: una " +
                "parcela de un estrato pequeño se aparta más de la media del " +
                "rodal que de la de su propio estrato.").format(r.volMedioHa)
            else "El desvío se mide contra la media del inventario, " +
                "%.2f m³/ha.".format(r.volMedioHa)
        )
        // Added only when the builder returns a chart.
        GraficosDeMuestreo.volumenPorParcela(r)?.let { resultados.grafico(it, 300) }

        // Estratos: cuanto volumen tiene cada uno y cuanto pesa en el total
        // del inventario. Si estan los dos graficos, van en la misma fila.
        val grafEstrato = GraficosDeMuestreo.volumenPorEstrato(r)
        // Both stratum charts are built first so the code can decide whether to open the section
        // at all and how to lay the charts out.
        val grafPeso = GraficosDeMuestreo.pesoPorEstrato(r)
        // The section opens when at least one chart exists. With both, they go together through
        // graficos; with one, it is added alone through grafico.
        if (grafEstrato != null || grafPeso != null) {
            resultados.seccion(
                "Estratos",
                "Cuánto volumen tiene cada estrato y cuánto pesa en el " +
                "volumen del inventario."
            )
            if (grafEstrato != null && grafPeso != null)
                resultados.graficos(arrayOf(grafEstrato, grafPeso), 260)
            else {
                grafEstrato?.let { resultados.grafico(it, 280) }
                grafPeso?.let { resultados.grafico(it, 280) }
            }
        }

        // Tabla de rodal: árboles, área basal y volumen por clase diamétrica
        // y hectárea.
        if (r.tablaRodal.isNotEmpty()) {
            // The diameter-class table and its charts appear only when the engine produced at
            // least one class.
            resultados.seccion(
                "Tabla de rodal",
                "Cómo se reparte el bosque por clase diamétrica, por hectárea. La última " +
                "columna dice qué parte del volumen sostiene cada clase."
            )
            // Total used only for the share column. For example, classes with 20, 30 and 50 m³/ha
            // give 20, 30 and 50 %; a total of zero gives 0.0 instead of dividing. The totals row
            // takes the engine's stand totals and a fixed 100.0; only the sample tree count is
            // summed here.
            val totalVol = r.tablaRodal.sumOf { it.volumenHa }
            resultados.tabla(
                listOf(
                    "Clase DAP (cm)", "Árboles en la muestra", "Árboles/ha",
                    "Área basal (m²/ha)", "Volumen (m³/ha)", "Participación en el volumen (%)"
                ),
                r.tablaRodal.map { c ->
                    listOf(
                        c.dapCm, c.nArboles, c.arbolesHa,
                        c.areaBasalHa, c.volumenHa,
                        if (totalVol > 0) c.volumenHa / totalVol * 100.0 else 0.0
                    )
                },
                decimales = mapOf(0 to 0, 2 to 1, 3 to 3, 4 to 3, 5 to 1),
                totales = listOf(
                    "TOTAL", r.tablaRodal.sumOf { it.nArboles },
                    r.arbolesHaTotal, r.areaBasalHaTotal, r.volumenHaRodal, 100.0
                ),
                380
            )
            // Dos graficos por clase diametrica - los árboles y el volumen -
            // en la misma fila cuando estan los dos.
            val ga = GraficosDeMuestreo.arbolesPorClase(r)
            // Same layout rule as the stratum charts: two charts side by side, or whichever one
            // exists on its own.
            val gv = GraficosDeMuestreo.volumenPorClase(r)
            if (ga != null && gv != null) resultados.graficos(arrayOf(ga, gv), 260)
            else {
                ga?.let { resultados.grafico(it, 280) }
                gv?.let { resultados.grafico(it, 280) }
            }
        }

        // El modelo altura-diámetro con el que se completaron las alturas.
        resultados.seccion(
            "Alturas",
            "De dónde salen las alturas que no se midieron en cada clase."
        )
        // The formula text is looked up by the model's name through formulaDelModelo and falls
        // back to "no declarada" when no name matches.
        resultados.formula(
            "Modelo altura-diámetro: " + r.modeloHD,
            formulaDelModelo(r.modeloHD),
            "Ajustado con los ${r.arbolesTipoUsados} árboles tipo del " +
            "inventario, los que llevan altura medida además del diámetro. " +
            "H es la altura en metros y D el diámetro en centímetros."
        )
        // The engine's height fallback message is shown as it is, and only when it is not blank.
        if (r.respaldoDeAltura.isNotBlank())
            resultados.aviso(r.respaldoDeAltura, Resultados.Nivel.AVISO)
        // Fewer than five sample trees with a measured height triggers a warning. The model is
        // still reported above.
        if (r.arbolesTipoUsados < 5) resultados.aviso(
            "Solo ${r.arbolesTipoUsados} árbol(es) tipo con altura medida. " +
            "La curva que asigna alturas a todas las clases se apoya en muy " +
            "pocos puntos.",
            Resultados.Nivel.AVISO
        )

        // Both helpers return without writing anything when there are no species or no
        // regeneration count.
        ecuaciones(resultados, inv)
        regeneracion(resultados, inv)

        // Expansión al sitio: solo si hay superficie total declarada.
        val areaSitio = r.areaTotalHa
        // The expansion section depends only on the declared total area; the site volume and the
        // intensity inside it may still be missing.
        if (areaSitio != null) {
            resultados.seccion(
                "Expansión al sitio",
                "El paso de la hectárea a la superficie real a intervenir."
            )
            // listOfNotNull drops the site volume and the intensity when the engine left them
            // null, and the remaining pairs are spread into the vararg call.
            resultados.indicadores(
                *listOfNotNull(
                    r.volumenTotalSitio?.let { "Volumen total del sitio" to "%.1f m³".format(it) },
                    "Superficie a intervenir" to "%.2f ha".format(areaSitio),
                    "Superficie muestreada" to "%.4f ha".format(r.areaMuestreadaHa),
                    r.intensidadMuestreoPct?.let {
                        "Intensidad de muestreo" to "%.3f %%".format(it)
                    }
                ).toTypedArray()
            )

            // The site range scales the interval bounds by the area. For example, 80–120 m³/ha
            // over 15 ha gives 1200–1800 m³, and the central value is 100 × 15 = 1500 m³.
            if (r.volumenTotalSitio != null) resultados.nota(
                ("El volumen del sitio son las %.2f m³/ha estimadas multiplicadas " +
                "por las %.2f ha a intervenir. Arrastra el mismo error de muestreo " +
                "que la media: con un %.1f %% de error, la cifra real está entre " +
                "%.1f y %.1f m³.").format(
                    r.volMedioHa, areaSitio, r.errorActualPct,
                    r.icInferior * areaSitio, r.icSuperior * areaSitio
                )
            )
        }

        // Called last, after every section has been added.
        resultados.alPrincipio()
    }

    /**
     * Ecuaciones de volumen por especie: la elegida en el inventario o, si no
     * hay, la predeterminada. Las especies sin ecuación elegida llevan además
     * la advertencia que dé el motor.
     */
    private fun ecuaciones(resultados: Resultados, inv: Inventarios.Inventario) {
        // With no species the whole equations section is skipped, including its heading.
        val especies = Inventarios.especiesDe(inv)
        if (especies.isEmpty()) return

        resultados.seccion(
            "Ecuaciones de volumen",
            "La que se aplicó a cada especie, con su fórmula. Sin esto el " +
            "volumen no se puede comprobar: dos ecuaciones sobre los mismos " +
            "árboles dan cifras distintas."
        )
        // Each row uses the equation chosen in the inventory or, when there is none, the one
        // EcuacionAutomatica describes for that species, marked as predetermined and given a fixed
        // source label. Blank parameters in a chosen equation show as "-".
        val filas = especies.map { esp ->
            val e = Inventarios.ecuacionDe(inv, esp)
            if (e != null) listOf(
                esp, e.displayName, e.formula,
                e.parametrosLegibles.ifBlank { "-" }, e.sourceTitle
            ) else {
                val pred = EcuacionAutomatica.describir(esp)
                listOf(
                    esp, pred.nombreVisible + " (predeterminada)", pred.formula,
                    pred.parametros, "Tablas oficiales de volumen por especie"
                )
            }
        }
        // After the table, ecuacionDe is checked again for each species. Only species with no
        // chosen equation and a non-null advertencia produce a warning, so the warnings always
        // follow the table.
        resultados.tabla(listOf("Especie", "Ecuación", "Fórmula", "Coeficientes", "Fuente"), filas)

        // Las especies sin ecuación elegida: se dice explícitamente.
        especies.filter { Inventarios.ecuacionDe(inv, it) == null }
            .mapNotNull { SibEngine.resolverEspecieDetallada(it).advertencia }
            .forEach { resultados.aviso(it, Resultados.Nivel.AVISO) }
    }

    /**
     * Regeneración natural, contada por criterio: altura mayor de 1,3 m y
     * diámetro menor de 10 cm.
     */
    private fun regeneracion(resultados: Resultados, inv: Inventarios.Inventario) {
        // A zero regeneration count skips the section entirely.
        if (inv.regeneracion == 0) return
        // Per-hectare values are counts divided by the sampled area. For example, 12 trees over
        // 0.5 ha give 24/ha; an area of zero or less gives 0.0 instead of dividing.
        val ha = inv.superficieMuestreadaHa
        resultados.seccion(
            "Regeneración natural",
            "Árboles jóvenes contados aparte. No suman volumen: dicen si el rodal " +
            "se está renovando."
        )
        resultados.tabla(
            listOf("Criterio", "Contados", "Por hectárea"),
            listOf(
                listOf("Altura mayor de 1,3 m", inv.regeneracionAltura,
                    if (ha > 0) inv.regeneracionAltura / ha else 0.0),
                listOf("Diámetro menor de 10 cm", inv.regeneracionDiametro,
                    if (ha > 0) inv.regeneracionDiametro / ha else 0.0)
            ),
            decimales = mapOf(2 to 0)
        )
    }

    /** Lo que el motor dice del modelo, en su palabra y con su fórmula. */
    private fun formulaDelModelo(nombre: String): String {
        // Tries model ids 1 to 6 and compares both names after passing them through Texto.plano.
        // The first match returns its formula, or "no declarada" when the engine has none. No
        // match also gives "no declarada".
        for (id in 1..6) {
            if (Texto.plano(PremuestreoEngine.nombreModelo(id)) == Texto.plano(nombre))
                return PremuestreoEngine.formulaModelo(id) ?: "no declarada"
        }
        return "no declarada"
    }

    /**
     * El diseño por intensidad fija del inventario, o null si no está
     * configurado o le faltan datos.
     */
    private fun disenoDeIntensidad(inv: Inventarios.Inventario): MuestreoPorIntensidad.Diseno? {
        // Four early exits: design switched off, no total area, a total area of zero or less, or a
        // missing density or plot area. Only when all pass is the design rebuilt in
        // hectares-per-parcel mode.
        if (!inv.disenoPorIntensidad) return null
        val areaT = inv.areaTotalHa ?: return null
        if (areaT <= 0.0) return null
        // Sin densidad ni área de parcela no hay diseño que reconstruir.
        if (inv.haPorParcela <= 0.0 || inv.areaParcelaDisenoM2 <= 0.0) return null
        return MuestreoPorIntensidad.disenar(
            areaHa = areaT,
            areaParcelaM2 = inv.areaParcelaDisenoM2,
            modo = MuestreoPorIntensidad.Modo.HA_POR_PARCELA,
            valor = inv.haPorParcela
        )
    }

    private fun diseno(
        resultados: Resultados,
        inv: Inventarios.Inventario,
        r: PremuestreoEngine.Resultado
    ) {
        // Rebuilds the design from the same inventory fields as pintar and adds nothing when it is
        // null.
        val d = disenoDeIntensidad(inv) ?: return

        resultados.seccion(
            "Diseño del muestreo por intensidad fija",
            "Cuántas parcelas salen de la densidad elegida, y qué parte del " +
            "área se mide con ellas."
        )

        // Shows planned against lifted parcels next to the design's real intensity and spacing.
        resultados.indicadores(
            "Parcelas a instalar" to d.n.toString(),
            "Parcelas levantadas" to r.numParcelas.toString(),
            "Intensidad real" to "%.3f %%".format(d.intensidadRealPct),
            "Separación teórica" to "%.0f m".format(d.separacionM)
        )

        // Each pair from bloqueDelDiseno becomes one two-column row.
        resultados.tabla(
            listOf("Diseño del muestreo", "Valor"),
            MuestreoPorIntensidad.bloqueDelDiseno(d).map { listOf(it.first, it.second) }
        )

        resultados.nota(
            "El muestreo por intensidad fija determina el número de " +
            "parcelas a partir de una densidad de muestreo elegida de " +
            "antemano, por ejemplo una parcela cada cierta cantidad de " +
            "hectáreas. A diferencia del método basado en un error máximo " +
            "admisible, no necesita conocer previamente el coeficiente de " +
            "variación del bosque. La relación seleccionada define cuántas " +
            "parcelas se establecerán y qué proporción del área se " +
            "observará. Después del levantamiento se evalúa la variabilidad " +
            "encontrada y la precisión alcanzada, de modo que una misma " +
            "intensidad puede producir errores distintos en bosques con " +
            "distinta heterogeneidad."
        )

        // Botón con la explicación del muestreo por intensidad, anclado al informe.
        resultados.acciones(ExplicacionIntensidad.boton { resultados })

        // Los dos metodos se muestran para que se vea que la intensidad fija
        // NO promete un error: con la misma densidad, un rodal mas
        // heterogeneo da un error mayor.
        resultados.tabla(
            listOf("Comparación de los dos diseños", "Parcelas", "Criterio"),
            listOf(
                listOf("Por intensidad fija", d.n,
                    "Una parcela cada ${"%.2f".format(d.haPorParcela)} ha"),
                listOf("Por error objetivo", r.nNecesario,
                    "Error del ${"%.0f".format(r.errorObjetivoPct)} % con el CV medido " +
                    "(${"%.1f".format(r.cvUsadoPct)} %)")
            )
        )
        // Placed after the comparison table so the table is read before the statement that neither
        // method replaces the other.
        resultados.nota(
            "Los dos métodos responden a criterios diferentes -densidad " +
            "operativa frente a precisión estadística objetivo- y ninguno " +
            "sustituye al otro. La intensidad fija no garantiza ningún " +
            "porcentaje de error: con la misma densidad, un bosque más " +
            "variable da un error mayor. El error alcanzado es el que " +
            "encabeza este informe."
        )

        // Advertencias de calidad.
        d.avisos.forEach { resultados.aviso(it, Resultados.Nivel.AVISO) }

        // El recuento contra lo levantado: si va en camino, lo dice.
        val faltan = d.n - r.numParcelas
        // Warns only while the survey is partway: at least one parcel lifted and some still
        // missing. For example, with n = 12, 9 lifted gives 3 and warns; 0 lifted gives 12, which
        // is outside 1 until 12, and the result is silent, as it is at 12 or more.
        if (faltan in 1 until d.n)
            resultados.aviso(
                "Llevas ${r.numParcelas} parcelas de las ${d.n} que pide la densidad elegida. " +
                "Las cifras de este informe son las de lo levantado hasta ahora.",
                Resultados.Nivel.AVISO
            )
    }

    /**
     * Cuadros de ordenación: el de rodales si lo hay, el del incremento medio
     * anual si se puede calcular y, con estratos, las variables dasométricas y
     * estadísticas de cada uno.
     */
    private fun ordenacion(
        resultados: Resultados,
        inv: Inventarios.Inventario,
        r: PremuestreoEngine.Resultado
    ) {
        // The management table is built from the parcels, the rodales and r, and it is shown only
        // when the result reports that a table exists.
        val cuadro = OrdenacionPremuestreo.cuadro(inv.parcelas, inv.rodales.values, r)
        if (cuadro.hayCuadro) {
            resultados.seccion(
                "Ordenación con fines de manejo",
                "Una fila por rodal, con lo que aporta al plan. Es el cuadro que se adjunta al expediente."
            )
            // Columns, rows, decimals, totals and notes all come from CuadrosDeOrdenacion. The
            // notes are added one by one through the method reference.
            resultados.tabla(
                CuadrosDeOrdenacion.COLUMNAS_ORDENACION,
                CuadrosDeOrdenacion.filasOrdenacion(cuadro),
                CuadrosDeOrdenacion.DECIMALES_ORDENACION,
                totales = CuadrosDeOrdenacion.totalesOrdenacion(cuadro)
            )
            CuadrosDeOrdenacion.notasOrdenacion(cuadro).forEach(resultados::nota)
        }

        // Incremento medio anual: volumen por hectárea entre edad.
        val incremento = OrdenacionPremuestreo.incremento(r)
        // The increment block is independent of the table above and appears whenever at least one
        // increment row exists.
        if (incremento.isNotEmpty()) {
            resultados.seccion(
                "Descripción del cálculo del incremento (IMA)",
                "De dónde sale la columna del incremento medio anual: volumen por hectárea entre edad."
            )
            resultados.tabla(
                CuadrosDeOrdenacion.COLUMNAS_INCREMENTO,
                CuadrosDeOrdenacion.filasIncremento(incremento),
                CuadrosDeOrdenacion.DECIMALES_INCREMENTO
            )
            CuadrosDeOrdenacion.notasIncremento(incremento).forEach(resultados::nota)
        }

        // Without strata, the three stratum tables below are skipped, but the management and
        // increment blocks above have already been written.
        if (r.estratos.isEmpty()) return

        // Computed once with the result's t and target error, then shared by the
        // diametric-distribution table, the sample-tree table and the closing notes.
        val est = OrdenacionPremuestreo.estadisticas(inv.parcelas, r, r.t, r.errorObjetivoPct)

        resultados.seccion(
            "Variables dasométricas por estrato",
            "Lo que da cada estrato por hectárea, y lo que suma en toda su superficie."
        )
        // This table reads r.estratos and r.dasometriaPorEstrato directly, not est.
        resultados.tabla(
            CuadrosDeOrdenacion.COLUMNAS_DASOMETRICAS,
            CuadrosDeOrdenacion.filasDasometricas(r.estratos, r.dasometriaPorEstrato),
            CuadrosDeOrdenacion.DECIMALES_DASOMETRICAS
        )

        resultados.seccion(
            "Variables estadísticas por distribución diamétrica",
            "El otro método: la variabilidad del diámetro de los árboles, ponderada por el volumen de cada estrato."
        )
        resultados.tabla(
            CuadrosDeOrdenacion.COLUMNAS_ESTADISTICAS,
            CuadrosDeOrdenacion.filasEstadisticas(est),
            CuadrosDeOrdenacion.DECIMALES_ESTADISTICAS,
            totales = CuadrosDeOrdenacion.totalesEstadisticas(est)
        )

        resultados.seccion(
            "Altura y edad de los árboles tipo",
            "La dispersión de las dos magnitudes que solo se miden en los árboles tipo."
        )
        resultados.tabla(
            CuadrosDeOrdenacion.COLUMNAS_TIPO,
            CuadrosDeOrdenacion.filasTipo(est),
            CuadrosDeOrdenacion.DECIMALES_TIPO
        )

        // The closing notes receive the actual sampling error so they can set it against the
        // per-stratum statistics.
        CuadrosDeOrdenacion.notasEstadisticas(est, r.errorActualPct).forEach(resultados::nota)
    }
}
