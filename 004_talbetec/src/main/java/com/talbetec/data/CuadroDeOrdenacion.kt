package com.talbetec.data

/**
 * Presentación del cuadro de ordenación.
 *
 * El cálculo se realiza en [OrdenacionPremuestreo]; este objeto define las columnas,
 * la precisión con la que se muestran, las filas, la fila de totales y los avisos
 * que acompañan al cuadro.
 */
object CuadroDeOrdenacion {

    /** Encabezados de columna, en orden. */
    val COLUMNAS = listOf(
            "Sector", "Compartimiento", "Rodal", "Estrato", "Especie",
            "Sup. total (ha)", "Sup. a intervenir (ha)", "DAP (cm)",
            "Altura (m)", "Árboles/ha", "Área basal (m²/ha)", "Volumen (m³/ha)",
            "Volumen del rodal (m³)",
            // Altura media de los árboles tipo medidos.
            "Alt. tipo (m)",
            // Edad, calidad de sitio y productividad.
            "Edad (años)", "Sitio", "IMA (m³/ha/año)", "IMA del rodal (m³/año)"
    )

    /**
     * Filas de datos listas para la hoja de cálculo y la tabla en pantalla.
     *
     * Los textos vacíos se muestran como «-». La edad y los dos IMA quedan en blanco
     * cuando la edad de la fila no es positiva.
     */
    fun filas(cuadro: OrdenacionPremuestreo.Cuadro): List<List<Any?>> =
            cuadro.filas.map { f ->
                listOf(
                        f.sector.ifBlank { "-" }, f.compartimiento.ifBlank { "-" },
                        f.rodal, f.estrato.ifBlank { "-" }, f.especie.ifBlank { "-" },
                        f.supTotalHa, f.supIntervenirHa,
                        f.dapCm, f.alturaM, f.arbolesHa, f.areaBasalHaM2,
                        f.volumenHaM3, f.volumenRodalM3,
                        f.alturaTipoM,
                        // Sin edad declarada no procede dato; se deja en blanco (celda vacía en la hoja).
                        if (f.edadAnos > 0.0) f.edadAnos else null,
                        f.sitio.ifBlank { "-" },
                        if (f.edadAnos > 0.0) f.imaM3HaAno else null,
                        if (f.edadAnos > 0.0) f.imaM3RodalAno else null
                )
            }

    /** Fila de totales. Columnas en blanco donde un total carecería de sentido. */
    fun totales(cuadro: OrdenacionPremuestreo.Cuadro): List<Any?> {
        // The area to intervene is the divisor for every per-hectare average. When it is zero or
        // negative, mediaTotales returns null, so those cells stay blank instead of dividing by
        // zero. Example: rows of 10 ha at 200 m³/ha and 30 ha at 100 m³/ha give (2000 + 3000) / 40
        // = 125 m³/ha.
        val ha = cuadro.supIntervenirHa
        // Sin ninguna fila con edad, la edad y el IMA del plan se omiten.
        val conEdad = cuadro.filas.any { it.edadAnos > 0.0 }
        // La edad media se pondera solo con la superficie de las filas que declaran edad.
        val haEdad = cuadro.filas.filter { it.edadAnos > 0.0 }.sumOf { it.supIntervenirHa }
        // The order must match COLUMNAS exactly (18 cells), because DECIMALES formats by column
        // index. "TOTAL" and four blanks cover the text columns, and the lone "" after the age
        // cell is the Sitio column (index 15).
        return listOf(
                "TOTAL", "", "", "", "",
                cuadro.supTotalHa, ha,
                mediaTotales(ha, cuadro) { it.dapCm },
                mediaTotales(ha, cuadro) { it.alturaM },
                mediaTotales(ha, cuadro) { it.arbolesHa },
                mediaTotales(ha, cuadro) { it.areaBasalHaM2 },
                mediaTotales(ha, cuadro) { it.volumenHaM3 },
                cuadro.volumenTotalM3,
                mediaTotales(ha, cuadro) { it.alturaTipoM },
                if (conEdad) mediaTotales(haEdad, cuadro) { if (it.edadAnos > 0.0) it.edadAnos else 0.0 } else null, "",
                if (conEdad) mediaTotales(ha, cuadro) { it.imaM3HaAno } else null,
                if (conEdad) cuadro.imaTotalM3Ano else null
        )
    }

    /** Avisos interpretativos que acompañan al cuadro. */
    fun notas(cuadro: OrdenacionPremuestreo.Cuadro): List<String> {
        // The notes come in a fixed order: the strata notice first when applicable, then the
        // general explanations, then the warnings that depend on the data.
        val r = mutableListOf<String>()
        // Without declared stands, each row is a whole stratum, and this notice must come before
        // the others so they read correctly.
        if (cuadro.porEstratos) {
            r.add("No se declararon rodales, por lo que cada fila corresponde a un estrato completo, con la " +
                    "superficie efectiva usada para calcular el volumen total del sitio; el cuadro es coherente " +
                    "con el resto del informe. Para desglosarlo por rodales, indique el rodal en la ficha de " +
                    "cada parcela y su superficie en Rodales del plan.")
        }
        // Las magnitudes por hectárea corresponden al estrato al que pertenece el rodal.
        r.add(
                "Los valores por hectárea (DAP, altura, árboles, área basal, volumen y edad) son los del " +
                        "estrato al que pertenece cada rodal, obtenidos al procesar sus parcelas; un rodal sin " +
                        "parcelas recibe los de su estrato. El rodal aporta su superficie, su sector, su " +
                        "compartimiento y su calidad de sitio."
        )
        // Procedencia del volumen por hectárea y su coherencia con el área basal.
        r.add(
                "El volumen por hectárea procede de la tabla de rodal del estrato y es coherente con el área " +
                        "basal y los árboles por hectárea de la misma fila."
        )
        // Los totales del rodal son producto de sus magnitudes por ha y su superficie a intervenir.
        r.add(
                "Volumen del rodal = volumen por hectárea × superficie a intervenir; IMA del rodal = IMA por " +
                        "hectárea × superficie a intervenir. Se emplea la superficie a intervenir, no la total, " +
                        "porque es la que entra en el plan."
        )
        // Diferencia entre la altura media del rodal y la altura de los árboles tipo.
        r.add(
                "«Altura» es la media del rodal, estimada con la curva altura-diámetro en cada clase y " +
                        "ponderada por el número de árboles. «Alt. tipo» es la media medida en los árboles " +
                        "tipo, seleccionados entre los representativos y, por ello, de mayor altura."
        )
        r.add("La fila Total suma las magnitudes aditivas (superficies, volumen e incremento del plan); " +
                        "en las columnas por hectárea presenta la media ponderada por superficie del plan completo.")
        // This and the next warning are mutually exclusive through porEstratos. sinSuperficie
        // holds stand names in one mode and stratum names in the other, so the wording and the
        // place to fix the area differ.
        if (cuadro.sinSuperficie.isNotEmpty() && !cuadro.porEstratos) r.add(
                "Sin superficie declarada: ${cuadro.sinSuperficie.joinToString(", ")}. Estos rodales figuran " +
                        "con superficie cero y no aportan volumen al total. La superficie se indica en la ficha " +
                        "de cualquiera de sus parcelas (apartado Rodal y ordenación) o en Rodales del plan.")
        if (cuadro.sinSuperficie.isNotEmpty() && cuadro.porEstratos) r.add(
                "Sin superficie efectiva: ${cuadro.sinSuperficie.joinToString(", ")}. Estos estratos no aportan " +
                        "volumen al total; su superficie efectiva se indica en los parámetros del premuestreo.")
        // Each flagged row is listed by its rodal value. The warning appears only when at least
        // one row has sinDasometria set, and those rows carry zeros in their per-hectare columns.
        val huecos = cuadro.filas.filter { it.sinDasometria }.map { it.rodal }
        if (huecos.isNotEmpty()) r.add(
                "Sin estrato calculado: ${huecos.joinToString(", ")}. Su estrato no tiene parcelas con volumen, " +
                        "por lo que sus columnas figuran en cero.")
        // The list always holds at least the five unconditional notes, so it is never empty.
        return r
    }

    /**
     * Media de una columna por hectárea ponderada por la superficie a intervenir,
     * calculada sobre todo el plan; null si no hay superficie a intervenir.
     */
    private fun mediaTotales(
            ha: Double,
            cuadro: OrdenacionPremuestreo.Cuadro,
            de: (OrdenacionPremuestreo.FilaOrdenacion) -> Double
    ): Double? = if (ha > 0.0) cuadro.filas.sumOf { de(it) * it.supIntervenirHa } / ha else null

    /**
     * Número de decimales con que se muestra cada columna numérica, por índice de
     * columna. Las columnas de texto no figuran aquí.
     */
    val DECIMALES: Map<Int, Int> = mapOf(
            5 to 2,   // Sup. total (ha)
            6 to 2,   // Sup. a intervenir (ha)
            7 to 1,   // DAP (cm)
            8 to 1,   // Altura (m)
            9 to 1,   // Árboles/ha
            10 to 2,  // Área basal (m²/ha)
            11 to 2,  // Volumen (m³/ha)
            12 to 2,  // Volumen del rodal (m³)
            13 to 1,  // Alt. tipo (m)
            14 to 1,  // Edad (años)
            16 to 2,  // IMA (m³/ha/año)
            17 to 2   // IMA del rodal (m³/año)
    )
}
