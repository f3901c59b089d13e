/*
 * Builds the tables of the management-plan report: the stand-ordination table, the increment
 * table, the dasometric table, the per-class statistics table and the sample-tree table. Each has
 * a list of column headers, a decimals map keyed by zero-based column index, row builders that
 * return one List<Any?> per row, and for some tables a totals row and explanatory notes. Every row
 * list must hold its values in the same positions as the headers, because the decimals maps and
 * the totals rows are read by those positions. The functions keep no state; each one works only on
 * the ordination, dasometry or statistics results it receives.
 */
package com.belleno.escritorio.modulos.parcelas

import com.talbetec.data.OrdenacionPremuestreo
import com.talbetec.data.PremuestreoEngine

/**
 * Columnas, decimales, filas, totales y notas de los cuadros de ordenación,
 * incremento, dasometría, estadísticas por clases y árboles tipo.
 */
object CuadrosDeOrdenacion {

    // ── Cuadro de ordenación ─────────────────────────────────────────────

    val COLUMNAS_ORDENACION = listOf(
        "Sector", "Compartimiento", "Rodal", "Estrato", "Especie",
        "Sup. total (ha)", "Sup. a intervenir (ha)",
        "DAP (cm)", "Altura (m)", "Árboles/ha", "Área basal (m²/ha)",
        "Volumen (m³/ha)", "Volumen del rodal (m³)",
        "Alt. tipo (m)", "Edad (años)", "Sitio",
        "IMA (m³/ha/año)", "IMA del rodal (m³/año)",
    )

    /**
     * The keys are positions in COLUMNAS_ORDENACION, so inserting or moving a column means
     * shifting these keys. Columns 0 to 4 are text and have no entry here.
     */
    val DECIMALES_ORDENACION = mapOf(
        5 to 2,   // superficie, 2 decimales
        6 to 2,
        7 to 1, 8 to 1, 9 to 1,   // DAP, altura, árboles por ha
        10 to 2,  // área basal
        11 to 2,  // volumen
        12 to 2,  // volumen del rodal
        13 to 1, 14 to 1,         // altura tipo y edad
        16 to 2,  // IMA por ha
        17 to 2,  // IMA del rodal
        // 15 es el sitio: texto, sin decimales
    )

    /**
     * Gives one row of 18 values per stand, in header order. Blank text fields become "-" so the
     * cell is not left empty. The stand name is copied as is, and the numbers are left unrounded;
     * DECIMALES_ORDENACION controls how they are shown.
     */
    fun filasOrdenacion(cuadro: OrdenacionPremuestreo.Cuadro): List<List<Any?>> =
        cuadro.filas.map { f ->
            listOf(
                f.sector.ifBlank { "-" },
                f.compartimiento.ifBlank { "-" },
                f.rodal,
                f.estrato.ifBlank { "-" },
                f.especie.ifBlank { "-" },
                f.supTotalHa, f.supIntervenirHa,
                f.dapCm, f.alturaM, f.arbolesHa, f.areaBasalHaM2, f.volumenHaM3,
                f.volumenRodalM3,
                f.alturaTipoM, f.edadAnos, f.sitio.ifBlank { "-" },
                f.imaM3HaAno, f.imaM3RodalAno,
            )
        }

    /**
     * Qué se suma y qué se pondera: las superficies, el volumen y el IMA del plan se
     * suman; las columnas por hectárea se ponderan por la superficie a intervenir.
     */
    fun totalesOrdenacion(cuadro: OrdenacionPremuestreo.Cuadro): List<Any?> {
        // The plan's area to intervene is the denominator of every weighted mean. For example,
        // stands of 10 ha and 30 ha with DAP 20 and 24 cm give (20·10 + 24·30) / 40 = 23 cm. When
        // this area is zero, mediaPonderada returns null and those cells stay empty.
        val w = cuadro.supIntervenirHa
        // The 18 entries line up with COLUMNAS_ORDENACION. The label and text columns, including
        // site, get "TOTAL" or "". The two areas, the stand volume and the stand IMA are plan
        // totals taken directly from the table.
        return listOf(
            "TOTAL", "", "", "", "",
            cuadro.supTotalHa, w,
            mediaPonderada(w, cuadro) { it.dapCm },
            mediaPonderada(w, cuadro) { it.alturaM },
            mediaPonderada(w, cuadro) { it.arbolesHa },
            mediaPonderada(w, cuadro) { it.areaBasalHaM2 },
            mediaPonderada(w, cuadro) { it.volumenHaM3 },
            cuadro.volumenTotalM3,
            mediaPonderada(w, cuadro) { it.alturaTipoM },
            mediaPonderada(w, cuadro) { it.edadAnos },
            "",
            mediaPonderada(w, cuadro) { it.imaM3HaAno },
            cuadro.imaTotalM3Ano,
        )
    }

    /**
     * The first five notes are always added in this order. The last two appear only when some
     * stand lacks area or lacks stratum data.
     */
    fun notasOrdenacion(cuadro: OrdenacionPremuestreo.Cuadro): List<String> = buildList {
        add(
            "Los valores por hectárea -DAP, altura, árboles, área basal, volumen y edad- " +
                "son los del ESTRATO al que pertenece cada rodal, obtenidos al procesar sus " +
                "parcelas. Un rodal donde no cayó ninguna parcela recibe los de su estrato, " +
                "que es como se presenta un plan de manejo; el rodal aporta su superficie, " +
                "su sector, su compartimiento y su calidad de sitio."
        )
        add(
            "El volumen por hectárea es el de la tabla de rodal del estrato: el mismo que " +
                "cuadra con su área basal y con sus árboles por hectárea en esta misma fila."
        )
        add(
            "Volumen del rodal = volumen por hectárea × superficie a intervenir. " +
                "IMA del rodal = IMA por hectárea × superficie a intervenir. " +
                "Se multiplica por la superficie A INTERVENIR y no por la total: es la que " +
                "de verdad entra en el plan."
        )
        add(
            "«Altura» es la media del rodal entero, estimada con la curva altura-diámetro " +
                "en cada clase y ponderada por sus árboles. «Alt. tipo» es la media medida " +
                "de los árboles tipo, que son una selección de los representativos y salen " +
                "más altos."
        )
        add(
            "La última fila suma lo que se puede sumar -las superficies, el volumen y el " +
                "incremento del plan- y para las columnas por hectárea da la media " +
                "ponderada por superficie, que es la del plan entero y no el promedio de los rodales."
        )
        // Lists the stands from sinSuperficie, joined with commas, so the user can see which areas
        // are missing.
        if (cuadro.sinSuperficie.isNotEmpty()) {
            add(
                "Sin superficie declarada: ${cuadro.sinSuperficie.joinToString(", ")}. " +
                    "Esos rodales salen con superficie cero y no aportan volumen al total. " +
                    "Escríbela en la ficha de cualquiera de sus parcelas -apartado " +
                    "Rodal y ordenación- o en Rodales del plan."
            )
        }
        // Collects the names of stands whose rows are flagged sinDasometria. The note is added
        // only if at least one stand is flagged.
        cuadro.filas.filter { it.sinDasometria }.map { it.rodal }.takeIf { it.isNotEmpty() }?.let {
            add(
                "Sin estrato calculado: ${it.joinToString(", ")}. Su estrato no tiene " +
                    "parcelas con volumen, así que sus columnas quedan en cero."
            )
        }
    }

    // ── Cuadro de incremento ──────────────────────────────────────────────

    val COLUMNAS_INCREMENTO = listOf(
        "Estrato", "Volumen (m³/ha)", "Edad promedio (años)", "Árboles tipo", "IMA (m³/ha/año)",
    )
    /**
     * Volume gets 2 decimals, age 1 and IMA 2. The stratum name (0) and the sample-tree count (3)
     * have no entry.
     */
    val DECIMALES_INCREMENTO = mapOf(1 to 2, 2 to 1, 4 to 2)

    /**
     * Gives one row of five values per stratum line, in the order of COLUMNAS_INCREMENTO.
     */
    fun filasIncremento(lineas: List<OrdenacionPremuestreo.LineaIncremento>): List<List<Any?>> =
        lineas.map {
            listOf(
                it.estrato, it.volumenHaM3, it.edadPromedioAnos, it.arbolesTipo, it.imaM3HaAno,
            )
        }

    fun notasIncremento(lineas: List<OrdenacionPremuestreo.LineaIncremento>): List<String> =
        buildList {
            // For example, 180 m³/ha with a mean sample-tree age of 30 years gives an IMA of 6
            // m³/ha/year.
            add("IMA  =  volumen por hectárea ÷ edad promedio de los árboles tipo")
            add(
                "La edad promedio es la de los árboles tipo del estrato, que son los únicos " +
                    "a los que se les toma la edad en campo. Con árboles de edades muy " +
                    "distintas el promedio describe mal al rodal, y por eso la edad lleva " +
                    "además su desviación en el cuadro de variables estadísticas."
            )
            // Strata flagged sinEdad are named in a single note. When no stratum is flagged,
            // nothing is added.
            lineas.filter { it.sinEdad }.map { it.estrato }.takeIf { it.isNotEmpty() }?.let {
                add(
                    "Sin edad en los árboles tipo de ${it.joinToString(", ")}: no hay " +
                        "incremento que calcular y esos estratos salen en cero. La edad se " +
                        "anota en la ventana de árboles tipo de cualquiera de sus parcelas."
                )
            }
        }

    // ── Cuadro dasométrico ────────────────────────────────────────────────

    val COLUMNAS_DASOMETRICAS = listOf(
        "Estrato", "Superficie (ha)", "Parcelas",
        "Árboles/ha", "Área basal (m²/ha)", "Volumen (m³/ha)", "Volumen del estrato (m³)",
    )
    /**
     * The plot count at index 2 is an integer, so it has no entry and keeps no decimals.
     */
    val DECIMALES_DASOMETRICAS = mapOf(1 to 2, 3 to 1, 4 to 2, 5 to 2, 6 to 2)

    fun filasDasometricas(
        estratos: List<PremuestreoEngine.ResultadoEstrato>,
        dasometria: List<PremuestreoEngine.DasometriaEstrato>,
    ): List<List<Any?>> {
        // Matches dasometry to strata by name (DasometriaEstrato.estrato against
        // ResultadoEstrato.nombre). A stratum with no match gets zeros in the per-hectare columns.
        // If a name appears twice, associateBy keeps the last entry.
        val das = dasometria.associateBy { it.estrato }
        return estratos.map { e ->
            val d = das[e.nombre]
            // The last value is the stratum's per-hectare volume times its area to intervene. For
            // example, 150 m³/ha × 12.5 ha = 1875 m³.
            listOf(
                e.nombre, e.areaIntervenirHa, e.numParcelas,
                d?.arbolesHa ?: 0.0,
                d?.areaBasalHa ?: 0.0,
                d?.volumenHa ?: 0.0,
                // m³/ha × ha = m³.
                (d?.volumenHa ?: 0.0) * e.areaIntervenirHa,
            )
        }
    }

    // ── Errores por clases ───────────────────────────────────────────────

    val COLUMNAS_ESTADISTICAS = listOf(
        "Estrato", "DAP medio (cm)", "Varianza (S²)", "Desviación estándar",
        "Coeficiente de variación (%)", "Volumen del estrato (%)",
        "Coeficiente de variación ponderado", "Error de muestreo (%)", "Parcelas necesarias (N)",
    )
    /**
     * Every column after the stratum name, indices 1 through 8, shows 2 decimals. This includes
     * the required plot count at index 8.
     */
    val DECIMALES_ESTADISTICAS = (1..8).associateWith { 2 }

    /**
     * The same t and allowable error from the statistics object are passed to each stratum. The
     * sampling error and the required plots in each row therefore use one shared confidence
     * setting.
     */
    fun filasEstadisticas(e: OrdenacionPremuestreo.EstadisticasPorClases): List<List<Any?>> =
        e.porEstrato.map { s ->
            listOf(
                s.estrato, s.dap.media, s.dap.varianza, s.dap.desviacion, s.dap.cvPct,
                s.pesoVolumenPct, s.cvPonderadoPct, s.errorMuestreoPct(e.t),
                s.parcelasRequeridas(e.t, e.errorPermisiblePct),
            )
        }

    /** La columna del volumen suma los porcentajes de todos los estratos. */
    fun totalesEstadisticas(e: OrdenacionPremuestreo.EstadisticasPorClases): List<Any?> =
        listOf(
            "PONDERADO", null, null, null, null,
            e.porEstrato.sumOf { it.pesoVolumenPct },
            e.cvPonderadoPct, e.errorGeneralPct, e.parcelasRequeridas,
        )

    /**
     * The result starts with the formula lines already held in e.formulas, followed by three fixed
     * notes. String.format uses the default locale, so the decimal separator in the formatted
     * error, t and allowable error follows that locale. "%%" prints a literal percent sign.
     */
    fun notasEstadisticas(
        e: OrdenacionPremuestreo.EstadisticasPorClases,
        errorDelMotorPct: Double,
    ): List<String> = e.formulas + listOf(
        "Este es el método de la DISTRIBUCIÓN DIAMÉTRICA: el coeficiente de variación se " +
            "calcula sobre el DAP de los árboles contados -tomando la marca de su clase- y se " +
            "pondera por el volumen de cada estrato. Es el que usan las hojas de cálculo de " +
            "los planes de manejo de la región.",
        ("No es el mismo número que el error de muestreo que encabeza este informe, que " +
            "es del %.1f %% y sale de la variabilidad del VOLUMEN ENTRE PARCELAS: el " +
            "estimador que corresponde a un muestreo por parcelas. Miden cosas distintas " +
            "-uno la dispersión de los árboles, el otro la de las medias de parcela- y " +
            "por eso se publican los dos con su nombre, y no solo el más bajo.")
                .format(errorDelMotorPct),
        "Calculado con t = %.3f y un error permisible del %.1f %%."
            .format(e.t, e.errorPermisiblePct),
    )

    // ── Árboles tipo ──────────────────────────────────────────────────────

    /** Altura y edad de los árboles tipo de cada estrato. */
    val COLUMNAS_TIPO = listOf(
        "Estrato", "Magnitud", "Árboles tipo", "Media", "Varianza (S²)",
        "Desviación estándar", "Coeficiente de variación (%)",
    )
    /**
     * Index 2 holds the tree count n and is shown without decimals. Indices 3 to 6 (mean,
     * variance, deviation and CV) show 2.
     */
    val DECIMALES_TIPO = mapOf(3 to 2, 4 to 2, 5 to 2, 6 to 2)

    /** Dos filas por estrato: altura y edad. */
    fun filasTipo(e: OrdenacionPremuestreo.EstadisticasPorClases): List<List<Any?>> =
        e.porEstrato.flatMap { s ->
            listOf(
                listOf(s.estrato, "Altura (m)",
                    s.altura.n, s.altura.media, s.altura.varianza, s.altura.desviacion, s.altura.cvPct),
                listOf(s.estrato, "Edad (años)",
                    s.edad.n, s.edad.media, s.edad.varianza, s.edad.desviacion, s.edad.cvPct),
            )
        }

    // ── Piezas comunes ────────────────────────────────────────────────────

    private fun mediaPonderada(
        w: Double,
        cuadro: OrdenacionPremuestreo.Cuadro,
        de: (OrdenacionPremuestreo.FilaOrdenacion) -> Double,
    ): Double? = if (w > 0)
        /**
         * Multiplies each row's value by that row's own area to intervene, adds the products and
         * divides by the w passed in. Rows with zero area add nothing to the sum. The w > 0 check
         * prevents dividing by zero.
         */
        cuadro.filas.sumOf { de(it) * it.supIntervenirHa } / w
    else null
}
