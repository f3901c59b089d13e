/*
 * Turns one premuestreo result into a report on a `Resultados` instance. `pintar` clears the
 * report and writes the sections in a fixed order, ending with `alPrincipio`: a summary, warnings,
 * management tables, precision tables and notes, plots, strata, the stand table, heights, volume
 * equations, regeneration and the expansion to the site. The private helpers `ordenacion`,
 * `ecuaciones`, `regeneracion` and `formulaDelModelo` read only the `Inventario` and the
 * `PremuestreoEngine.Resultado` they are given. The object keeps no state, so the report depends
 * only on those arguments and on what accumulates in `Resultados`. Charts come from
 * `GraficosDeMuestreo` and are added only when it returns a non-null value.
 */
package com.belleno.escritorio.modulos.parcelas

import com.belleno.escritorio.proyecto.Inventarios
import com.belleno.escritorio.proyecto.Inventarios.Inventario
import com.belleno.escritorio.ui.Resultados
import com.talbetec.data.AvisosDelInventario
import com.talbetec.data.EcuacionAutomatica
import com.talbetec.data.OrdenacionPremuestreo
import com.talbetec.data.PremuestreoEngine
import com.talbetec.data.SibEngine

/**
 * Pinta los resultados del premuestreo calculados por [PremuestreoEngine].
 */
internal object InformeMuestreo {

    /**
     * `limpiar` is called first and `alPrincipio` last, so every section written in between
     * belongs to this one call. The order of the calls below is the order the sections appear.
     * Text comes from `r`, but warnings, equations, regeneration and management tables are read
     * from `inv`, so both must describe the same inventory.
     */
    fun pintar(resultados: Resultados, inv: Inventario, r: PremuestreoEngine.Resultado) {
        resultados.limpiar()
        resultados.seccion(inv.nombre, "Lo que se estima para toda la superficie a partir de las " + r.numParcelas + " parcelas levantadas.")

        // `takeIf { it.isNotEmpty() }` passes null instead of an empty collection when no stratum
        // areas were entered, so `dePremuestreo` sees that case as missing rather than empty.
        val avisos = AvisosDelInventario.dePremuestreo(inv.parcelas, inv.areasEstratoHa.takeIf { it.isNotEmpty() })
        // The warnings heading is written only when at least one warning exists, so an inventory
        // without issues gets no empty section.
        if (avisos.isNotEmpty()) {
            resultados.seccion(
                "Revisa esto antes de usar los números",
                "Ninguno cambia el cálculo: cambian lo que el cálculo puede sostener."
            )
            resultados.avisos(avisos)
        }

        resultados.indicadores(
            "Volumen medio" to String.format("%.2f m³/ha", r.volMedioHa),
            "Error de muestreo" to String.format("%.1f %%", r.errorActualPct),
            "Parcelas" to r.numParcelas.toString(),
            "Necesarias" to r.nNecesario.toString()
        )

        resultados.indicadores(
            "Área basal" to String.format("%.2f m²/ha", r.areaBasalHaTotal),
            "Árboles" to String.format("%.0f /ha", r.arbolesHaTotal),
            "Coeficiente de variación" to String.format("%.1f %%", r.cvUsadoPct),
            "Área muestreada" to String.format("%.4f ha", r.areaMuestreadaHa)
        )

        // Only a positive `parcelasFaltantes` gives the AVISO message; zero or a negative value
        // falls to CORRECTO. Example: 12 plots, 14.3 % error, a 10 % target and
        // `parcelasFaltantes` = 6 print "Harían falta 6 parcela(s) más".
        if (r.parcelasFaltantes > 0) {
            resultados.aviso(
                "Con ${r.numParcelas} parcelas el error es del <b>${String.format("%.1f", r.errorActualPct)} %</b>, " +
                    "por encima del objetivo del ${String.format("%.0f", r.errorObjetivoPct)} %. " +
                    "Harían falta <b>${r.parcelasFaltantes} parcela(s) más</b>.",
                Resultados.Nivel.AVISO
            )
        } else {
            resultados.aviso(
                "El error del ${String.format("%.1f", r.errorActualPct)} % cumple el objetivo " +
                    "del ${String.format("%.0f", r.errorObjetivoPct)} %. La muestra es suficiente.",
                Resultados.Nivel.CORRECTO
            )
        }

        // The management, increment and per-stratum tables come right after the sufficiency
        // message and before the precision section.
        ordenacion(resultados, inv, r)

        resultados.seccion(
            "Precisión de la estimación",
            "Cuánta confianza merece esa media. Es lo que separa un inventario defendible de un número suelto."
        )

        // Con dos estratos o más el estimador que manda es el PONDERADO por superficie.
        val estratificado = r.numEstratos >= 2

        // The last row is computed here rather than read from the engine. An interval of 85.0 to
        // 115.0 gives an amplitude of 30.0 m³/ha.
        resultados.tabla(
            listOf("Estimación del volumen", "Valor", "Unidad"),
            listOf(
                listOf("Volumen medio por hectárea", r.volMedioHa, "m³/ha"),
                listOf("Límite inferior del intervalo", r.icInferior, "m³/ha"),
                listOf("Límite superior del intervalo", r.icSuperior, "m³/ha"),
                listOf("Amplitud del intervalo", r.icSuperior - r.icInferior, "m³/ha")
            ),
            mapOf(1 to 2)
        )
        // The weighting note shares the `estratificado` condition with the CV rows below, so the
        // table and the explanation always agree on the number of strata.
        if (estratificado) {
            resultados.nota(
                "El volumen medio está ponderado por SUPERFICIE: el volumen de cada estrato -su media por " +
                    "sus hectáreas- sumado y repartido entre la superficie del rodal. No es el promedio simple " +
                    "de las parcelas, que pesaría igual una parcela de un estrato de 5 ha que una de uno de 80. " +
                    "El intervalo se construye sobre esa misma media."
            )
        }

        // The rows are built in display order. With two or more strata the table has 8 rows
        // (global, weighted and applied CV); with one it has 6, and the applied CV carries the
        // plain label.
        val fVar = mutableListOf(
            listOf("Volumen medio simple entre parcelas", r.volMedioSimpleHa, "m³/ha"),
            listOf("Desviación típica entre parcelas", r.desviacion, "m³/ha")
        )
        if (estratificado) {
            fVar += listOf("Coeficiente de variación global", r.cvPct, "%")
            fVar += listOf("Coeficiente de variación ponderado", r.cvPonderadoPct, "%")
            fVar += listOf("Coeficiente de variación aplicado", r.cvUsadoPct, "%")
        } else {
            fVar += listOf("Coeficiente de variación", r.cvUsadoPct, "%")
        }
        // These three rows come after every CV variant in both cases, so the error rows stay at
        // the bottom of the table.
        fVar += listOf("Error estándar de la media", r.errorEstandarMedia, "m³/ha")
        fVar += listOf("Error de muestreo actual", r.errorActualPct, "%")
        fVar += listOf("Error de muestreo objetivo", r.errorObjetivoPct, "%")
        resultados.tabla(listOf("Variabilidad y error", "Valor", "Unidad"), fVar, mapOf(1 to 2))

        // The explanatory note is picked by the same `estratificado` flag, one text for each case.
        if (estratificado) {
            resultados.nota(
                "Cada estrato se calcula por separado -su media, su desviación y su coeficiente de variación- y " +
                    "después se ponderan por el peso en volumen de cada uno. El global es desviación entre media " +
                    "sin distinguir estratos; el que manda aquí es el ponderado, y de él salen el error y las " +
                    "parcelas necesarias."
            )
        } else {
            resultados.nota(
                "Este inventario tiene un solo estrato, así que no hay nada que ponderar: el coeficiente de " +
                    "variación es directamente la desviación entre la media."
            )
        }

        // Each missing stratum name is quoted and the names are joined with commas. Strata A and B
        // produce `"A", "B"` in the ERROR message.
        if (r.estratosSinArea.isNotEmpty()) {
            resultados.aviso(
                "No se ponderó por superficie: falta la de ${r.estratosSinArea.joinToString(", ") { "\"$it\"" }}. Con " +
                "las superficies a medias, los pesos del estimador sumarían más de uno y el volumen saldría " +
                "inflado, así que en su lugar se repartió la superficie en proporción a lo muestreado. Pon la de " +
                "todos los estratos y el resultado pasará a ser el ponderado de verdad.",
                Resultados.Nivel.ERROR
            )
        }
        // `varianzaNula` comes from the engine. The message marks 0 % error and 0 plots as a sign
        // that the sample cannot estimate error, not as a result.
        if (r.varianzaNula) {
            resultados.aviso(
                "Todas las parcelas de cada estrato dieron el mismo volumen, así que no hay variabilidad que " +
                    "medir: el error de muestreo sale 0 % y el número de parcelas necesarias sale 0. Eso es cierto " +
                    "para el modelo y no es un consejo: significa que esta muestra no permite estimar el error, " +
                    "no que el inventario sea exacto.",
                Resultados.Nivel.ERROR
            )
        }
        // `icInferior` is shown unchanged in the table above, so a negative lower limit stays
        // visible next to this message.
        if (r.intervaloImposible) {
            resultados.aviso(
                "El extremo inferior del intervalo cae por debajo de cero, y un volumen por hectárea no puede " +
                    "ser negativo. Con esta variabilidad y estas parcelas el intervalo no informa de nada. El " +
                    "número no se recorta -taparía el síntoma-: hacen falta más parcelas.",
                Resultados.Nivel.ERROR
            )
        }
        // The comparison appears only when the engine iterated the required-n equation
        // (`iteracionesN` > 0). It shows `nEstadisticoSinIterar` next to the iterated
        // `nEstadistico`.
        if (r.iteracionesN > 0) {
            resultados.nota(
                "Las parcelas necesarias resuelven su propia ecuación: el t que corresponde a una muestra de N " +
                    "parcelas tiene N-1 grados de libertad, no los de la muestra ya levantada. Con el t de la muestra " +
                    "actual saldrían ${r.nEstadisticoSinIterar} en vez de ${r.nEstadistico}."
            )
        }

        // Both formulas are fixed display text; nothing is computed from them here.
        resultados.formula("Error de muestreo", "E % = t · (s / √n) / media · 100",
            "El error baja con la raíz de n: para reducirlo a la mitad hacen falta cuatro veces más parcelas.")
        resultados.formula("Parcelas necesarias", "n = (t · CV / E%)²",
            "El programa toma el mayor entre este criterio y el de intensidad de muestreo por superficie.",
            "Cochran, W.G. 1977. Sampling Techniques, 3a ed.")

        // The error-versus-plots chart is added only when `GraficosDeMuestreo` returns one.
        GraficosDeMuestreo.errorSegunParcelas(r)?.let { resultados.grafico(it, 280) }

        resultados.seccion(
            "Parcelas",
            "Volumen de cada una y cuánto se aparta de la media. Una parcela muy distinta al resto " +
                "merece revisión antes de aceptar el error de muestreo."
        )
        // Rows are sorted by `numero`. Deviation is (`volumenHa` − `volMedioHa`) / `volMedioHa` ·
        // 100: a plot at 120 against a mean of 100 gives 20 %. A mean of zero or less puts 0.0 in
        // the column instead of dividing. In the totals row, trees and plot volume are summed, the
        // per-hectare column repeats the mean instead of a sum, and null fills the columns that
        // have no total.
        resultados.tabla(
            listOf("N.º", "Estrato", "Superficie (m²)", "Árboles", "Volumen (m³)", "Volumen (m³/ha)",
                "Desvío respecto a la media (%)"),
            r.parcelas.sortedBy { it.numero }.map {
                listOf(
                    it.numero, it.estrato.ifBlank { "-" }, it.areaM2, it.nArboles,
                    it.volumenParcela, it.volumenHa,
                    if (r.volMedioHa > 0.0) (it.volumenHa - r.volMedioHa) / r.volMedioHa * 100.0 else 0.0
                )
            },
            mapOf(2 to 0, 4 to 4, 5 to 2, 6 to 1),
            totales = listOf(
                "TOTAL / MEDIA", null, null, r.parcelas.sumOf { it.nArboles },
                r.parcelas.sumOf { it.volumenParcela }, r.volMedioHa, null
            )
        )
        // The stratified text is chosen when `numEstratos` >= 2, the same test as `estratificado`.
        // Both texts insert `volMedioHa` with two decimals.
        resultados.nota(
            if (r.numEstratos >= 2)
                ("El desvío se mide contra la media del inventario, %.2f m³/ha, que está ponderada por la " +
                    "superficie de cada estrato. Por eso los desvíos no suman cero: una parcela de un estrato " +
                    "pequeño se aparta más de la media del rodal que de la de su propio estrato.").format(r.volMedioHa)
            else
                "El desvío se mide contra la media del inventario, %.2f m³/ha.".format(r.volMedioHa)
        )
        // The per-plot volume chart follows the table, again only if one is returned.
        GraficosDeMuestreo.volumenPorParcela(r)?.let { resultados.grafico(it, 300) }

        // Volumen y peso de cada estrato; si hay los dos gráficos van uno al lado del otro.
        val volEstrato = GraficosDeMuestreo.volumenPorEstrato(r)
        val pesoEstrato = GraficosDeMuestreo.pesoPorEstrato(r)
        // The strata section is written only when at least one of the two charts exists. With
        // both, they go side by side through `graficos` at 260; with one, it goes alone at 280.
        if (volEstrato != null || pesoEstrato != null) {
            resultados.seccion(
                "Estratos",
                "Cuánto volumen tiene cada estrato y cuánto pesa en el volumen del inventario."
            )
            if (volEstrato != null && pesoEstrato != null) {
                resultados.graficos(arrayOf(volEstrato, pesoEstrato), 260)
            } else {
                volEstrato?.let { resultados.grafico(it, 280) }
                pesoEstrato?.let { resultados.grafico(it, 280) }
            }
        }

        // The stand table and its charts appear only when the engine produced diameter classes.
        if (r.tablaRodal.isNotEmpty()) {
            resultados.seccion("Tabla de rodal",
                "Cómo se reparte el bosque por clase diamétrica, por hectárea. La última columna " +
                    "dice qué parte del volumen sostiene cada clase.")
            // `volTotal` is the sum of `volumenHa` over the shown classes and is the base for each
            // share. A class with 12 of 60 m³/ha gets 20 %. A total of zero makes every share 0.0.
            // The totals row uses `r.volumenHaRodal` and a fixed 100.0, not `volTotal`.
            val volTotal = r.tablaRodal.sumOf { it.volumenHa }
            resultados.tabla(
                listOf("Clase DAP (cm)", "Árboles en la muestra", "Árboles/ha",
                    "Área basal (m²/ha)", "Volumen (m³/ha)", "Participación en el volumen (%)"),
                r.tablaRodal.map {
                    listOf(
                        it.dapCm, it.nArboles, it.arbolesHa,
                        it.areaBasalHa, it.volumenHa,
                        if (volTotal > 0.0) it.volumenHa / volTotal * 100.0 else 0.0
                    )
                },
                mapOf(0 to 0, 2 to 1, 3 to 3, 4 to 3, 5 to 1),
                totales = listOf(
                    "TOTAL", r.tablaRodal.sumOf { it.nArboles }, r.arbolesHaTotal,
                    r.areaBasalHaTotal, r.volumenHaRodal, 100.0
                ),
                anchoGrafico = 380
            )
            // Árboles y volumen por clase, uno junto al otro si hay los dos.
            val gArboles = GraficosDeMuestreo.arbolesPorClase(r)
            // The class charts follow the same pairing rule as the strata charts.
            val gVolumen = GraficosDeMuestreo.volumenPorClase(r)
            if (gArboles != null && gVolumen != null) {
                resultados.graficos(arrayOf(gArboles, gVolumen), 260)
            } else {
                gArboles?.let { resultados.grafico(it, 280) }
                gVolumen?.let { resultados.grafico(it, 280) }
            }
        }

        resultados.seccion(
            "Alturas",
            "De dónde salen las alturas que no se midieron en cada clase."
        )
        // The model name is shown as given; its formula comes from `formulaDelModelo`, which falls
        // back to "no declarada" for an unknown name.
        resultados.formula(
            "Modelo altura-diámetro: " + r.modeloHD,
            formulaDelModelo(r.modeloHD),
            "Ajustado con los ${r.arbolesTipoUsados} árboles tipo del inventario, los que llevan " +
                "altura medida además del diámetro. H es la altura en metros y D el diámetro en centímetros."
        )
        // Fewer than 5 type trees gives the AVISO; 5 or more gives no message.
        if (r.arbolesTipoUsados < 5) {
            resultados.aviso(
                "Solo ${r.arbolesTipoUsados} árbol(es) tipo con altura medida. La curva que asigna " +
                    "alturas a todas las clases se apoya en muy pocos puntos.",
                Resultados.Nivel.AVISO
            )
        }

        // Both helpers return early when they have nothing to show, so their sections may be
        // absent.
        ecuaciones(resultados, inv)
        regeneracion(resultados, inv)

        // The whole block is skipped when `areaTotalHa` is null. `listOfNotNull` drops the
        // site-volume and intensity indicators when those are null; the rest is spread into the
        // vararg.
        r.areaTotalHa?.let { area ->
            resultados.seccion("Expansión al sitio",
                "El paso de la hectárea a la superficie real a intervenir.")
            resultados.indicadores(*listOfNotNull(
                r.volumenTotalSitio?.let { "Volumen total del sitio" to String.format("%.1f m³", it) },
                "Superficie a intervenir" to String.format("%.2f ha", area),
                "Superficie muestreada" to String.format("%.4f ha", r.areaMuestreadaHa),
                r.intensidadMuestreoPct?.let { "Intensidad de muestreo" to String.format("%.3f %%", it) }
            ).toTypedArray())
            // The site range is the confidence interval multiplied by the area. With limits of 90
            // and 110 m³/ha and 25 ha, the note reads 2250.0 to 2750.0 m³.
            if (r.volumenTotalSitio != null) {
                resultados.nota(String.format(
                    "El volumen del sitio son las %.2f m³/ha estimadas multiplicadas por las %.2f ha a " +
                        "intervenir. Arrastra el mismo error de muestreo que la media: con un %.1f %% de " +
                        "error, la cifra real está entre %.1f y %.1f m³.",
                    r.volMedioHa, area, r.errorActualPct,
                    r.icInferior * area, r.icSuperior * area))
            }
        }
        // `alPrincipio` is the last call, after all content has been written.
        resultados.alPrincipio()
    }

    /** Fórmula del modelo altura-diámetro con ese nombre, o "no declarada" si no es ninguno de los seis. */
    private fun formulaDelModelo(nombre: String): String {
        // Model ids 1 to 6 are scanned for an exact string match with `nombreModelo`, and the
        // first match wins. A name that differs only in case or spacing gets the fallback.
        val id = (1..6).firstOrNull { PremuestreoEngine.nombreModelo(it) == nombre }
        return id?.let { PremuestreoEngine.formulaModelo(it) } ?: "no declarada"
    }

    /**
     * No species means no section and no warnings.
     */
    private fun ecuaciones(resultados: Resultados, inv: Inventario) {
        val especies = Inventarios.especiesDe(inv)
        if (especies.isEmpty()) return
        resultados.seccion("Ecuaciones de volumen",
            "La que se aplicó a cada especie, con su fórmula. Sin esto el volumen no se puede " +
                "comprobar: dos ecuaciones sobre los mismos árboles dan cifras distintas.")

        // An equation set in the inventory takes priority. Otherwise the automatic one is
        // described, labelled "(predeterminada)", with a fixed source text. A blank parameter text
        // on an assigned equation is shown as "-".
        val filas = especies.map { sp ->
            val aplicada = Inventarios.ecuacionDe(inv, sp)
            if (aplicada != null) {
                listOf(sp, aplicada.displayName, aplicada.formula,
                    aplicada.parametrosLegibles.ifBlank { "-" }, aplicada.sourceTitle)
            } else {
                val auto = EcuacionAutomatica.describir(sp)
                listOf(sp, auto.nombreVisible + " (predeterminada)", auto.formula, auto.parametros,
                    "Tablas oficiales de volumen por especie")
            }
        }
        resultados.tabla(listOf("Especie", "Ecuación", "Fórmula", "Coeficientes", "Fuente"), filas)

        // Warnings are collected only for species without an assigned equation. A null
        // `advertencia` is dropped by `mapNotNull`, so each remaining warning becomes one AVISO.
        especies.mapNotNull { sp ->
            if (Inventarios.ecuacionDe(inv, sp) != null) null
            else SibEngine.resolverEspecieDetallada(sp).advertencia
        }.forEach { resultados.aviso(it, Resultados.Nivel.AVISO) }
    }

    /**
     * The section is skipped when `regeneracion` is 0.
     */
    private fun regeneracion(resultados: Resultados, inv: Inventario) {
        if (inv.regeneracion == 0) return
        // Per-hectare values are count divided by the sampled area: 30 seedlings over 0.25 ha
        // gives 120 per ha. An area of zero or less shows 0.0 instead of dividing.
        val ha = inv.superficieMuestreadaHa
        resultados.seccion("Regeneración natural",
            "Árboles jóvenes contados aparte. No suman volumen: dicen si el rodal se está renovando.")
        resultados.tabla(
            listOf("Criterio", "Contados", "Por hectárea"),
            listOf(
                listOf("Altura mayor de 1,3 m", inv.regeneracionAltura,
                    if (ha > 0) inv.regeneracionAltura / ha else 0.0),
                listOf("Diámetro menor de 10 cm", inv.regeneracionDiametro,
                    if (ha > 0) inv.regeneracionDiametro / ha else 0.0)
            ),
            mapOf(2 to 0)
        )
    }

    /** Los cuadros de ordenación, incremento y variables por estrato del premuestreo. */
    private fun ordenacion(resultados: Resultados, inv: Inventario, r: PremuestreoEngine.Resultado) {
        // The management table is built from the plots, every stand in `rodales` and the result,
        // and is drawn with its totals and notes only when `hayCuadro` is true.
        val oc = OrdenacionPremuestreo.cuadro(inv.parcelas, inv.rodales.values, r)
        if (oc.hayCuadro) {
            resultados.seccion("Ordenación con fines de manejo",
                "Una fila por rodal, con lo que aporta al plan. Es el cuadro que se adjunta al expediente.")
            resultados.tabla(CuadrosDeOrdenacion.COLUMNAS_ORDENACION, CuadrosDeOrdenacion.filasOrdenacion(oc),
                CuadrosDeOrdenacion.DECIMALES_ORDENACION, CuadrosDeOrdenacion.totalesOrdenacion(oc))
            CuadrosDeOrdenacion.notasOrdenacion(oc).forEach { resultados.nota(it) }
        }

        // Increment rows are derived from `r` alone; the section is skipped when there are none.
        val filasIma = OrdenacionPremuestreo.incremento(r)
        if (filasIma.isNotEmpty()) {
            resultados.seccion("Descripción del cálculo del incremento (IMA)",
                "De dónde sale la columna del incremento medio anual: volumen por hectárea entre edad.")
            resultados.tabla(CuadrosDeOrdenacion.COLUMNAS_INCREMENTO,
                CuadrosDeOrdenacion.filasIncremento(filasIma),
                CuadrosDeOrdenacion.DECIMALES_INCREMENTO)
            CuadrosDeOrdenacion.notasIncremento(filasIma).forEach { resultados.nota(it) }
        }

        // Without strata, the three per-stratum tables are skipped; the two blocks above do not
        // depend on this check.
        if (r.estratos.isEmpty()) return
        // The statistics reuse the engine's `t` and target error, so they rest on the same
        // confidence level as the main estimate.
        val e = OrdenacionPremuestreo.estadisticas(inv.parcelas, r, r.t, r.errorObjetivoPct)

        resultados.seccion(
            "Variables dasométricas por estrato",
            "Lo que da cada estrato por hectárea, y lo que suma en toda su superficie."
        )
        // The dasometric table pairs `r.estratos` with `dasometriaPorEstrato` and, unlike the
        // statistical one, gets no totals row.
        resultados.tabla(
            CuadrosDeOrdenacion.COLUMNAS_DASOMETRICAS,
            CuadrosDeOrdenacion.filasDasometricas(r.estratos, r.dasometriaPorEstrato),
            CuadrosDeOrdenacion.DECIMALES_DASOMETRICAS
        )

        resultados.seccion(
            "Variables estadísticas por distribución diamétrica",
            "El otro método: la variabilidad del diámetro de los árboles, ponderada por el volumen de cada estrato."
        )
        // This table's totals come from `totalesEstadisticas`, computed on the same `e`.
        resultados.tabla(
            CuadrosDeOrdenacion.COLUMNAS_ESTADISTICAS,
            CuadrosDeOrdenacion.filasEstadisticas(e),
            CuadrosDeOrdenacion.DECIMALES_ESTADISTICAS,
            CuadrosDeOrdenacion.totalesEstadisticas(e)
        )
        resultados.seccion(
            "Altura y edad de los árboles tipo",
            "La dispersión de las dos magnitudes que solo se miden en los árboles tipo."
        )
        // The type-tree table takes no totals argument.
        resultados.tabla(CuadrosDeOrdenacion.COLUMNAS_TIPO, CuadrosDeOrdenacion.filasTipo(e), CuadrosDeOrdenacion.DECIMALES_TIPO)
        // The notes receive `errorActualPct`, so they can relate this method to the error shown in
        // the precision section.
        CuadrosDeOrdenacion.notasEstadisticas(e, r.errorActualPct).forEach { resultados.nota(it) }
    }

}
