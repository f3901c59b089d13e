package com.belleno.escritorio.analisis

/**
 * Revisa lo que digita el usuario en la grilla de secciones antes de
 * calcular.
 */
object ValidacionSecciones {

    private const val ALTURA_DAP_M = 1.30
    private const val HOLGURA_DIAMETRO_CM = 0.5

    data class Problema(val fila: Int, val texto: String)

    data class Medicion(val fila: Int, val altura: Double?, val diametro: Double?)

    /**
     * @param mediciones una por cada fila de la grilla (fila de 0 a n-1),
     *   con altura/diametro en null si el campo esta vacio.
     */
    fun revisar(mediciones: List<Medicion>, alturaTotalM: Double?): List<Problema> {
        val problemas = mutableListOf<Problema>()
        val completas = mutableListOf<Triple<Int, Double, Double>>()

        for (m in mediciones) {
            if (m.altura == null && m.diametro == null) continue // fila vacia
            if (m.altura == null || m.diametro == null) {
                problemas.add(Problema(m.fila, "Fila ${m.fila + 1}: falta la altura o el diametro."))
                continue
            }
            if (m.altura < 0.0) problemas.add(Problema(m.fila, "Fila ${m.fila + 1}: la altura no puede ser negativa."))
            if (m.diametro <= 0.0) problemas.add(Problema(m.fila, "Fila ${m.fila + 1}: el diametro tiene que ser mayor que cero."))
            // Allows 0.01 m over the total height before flagging.
            if (alturaTotalM != null && m.altura > alturaTotalM + 0.01) {
                problemas.add(Problema(m.fila, "Fila ${m.fila + 1}: la altura ${fmt(m.altura)} m supera la altura total del arbol."))
            }
            // Only rows with a non-negative height and a positive diameter take part in the repeat
            // and growth checks. Rows above the total height still do.
            if (m.altura >= 0.0 && m.diametro > 0.0) completas.add(Triple(m.fila, m.altura, m.diametro))
        }

        // Alturas repetidas
        val repetidas = completas.groupBy { fmt(it.second) }.filter { it.value.size > 1 }
        /**
         * Heights are grouped by their two-decimal text, so 1.301 and 1.304 count as the same
         * height. Every row in the group gets the same message.
         */
        for ((altura, filas) in repetidas) {
            for (f in filas) {
                problemas.add(Problema(f.first, "Altura ${altura} m repetida en ${filas.size} filas."))
            }
        }

        // Diametro que crece mucho al subir (a partir de 1.30 m)
        val orden = completas.sortedBy { it.second }
        /**
         * After sorting by height, each row is compared with the one just below it. For example,
         * 30.0 cm at 1.0 m followed by 30.6 cm at 1.5 m is flagged, but 30.4 cm is not.
         */
        for (i in 1 until orden.size) {
            val (fila, alt, diam) = orden[i]
            val (_, altAnt, diamAnt) = orden[i - 1]
            if (diam > diamAnt + HOLGURA_DIAMETRO_CM && alt > ALTURA_DAP_M) {
                problemas.add(Problema(fila, "El diametro crece de ${fmt(diamAnt)} a ${fmt(diam)} cm subiendo por el fuste (${fmt(altAnt)} -> ${fmt(alt)} m). Revisalo."))
            }
        }
        return problemas
    }

    /** Mensaje corto para el panel lateral. */
    fun resumen(mediciones: List<Medicion>, alturaTotalM: Double?): String {
        // Counts every row with both fields filled, even rows with invalid values.
        val validas = mediciones.count { it.altura != null && it.diametro != null }
        val problemas = revisar(mediciones, alturaTotalM)
        // Fewer than two filled rows take priority over any problems. distinct() folds the identical
        // repeated-height lines into one.
        return when {
            validas < 2 -> "Escribe al menos dos secciones para poder cubicar."
            problemas.isEmpty() -> "$validas secciones validas. Listo para calcular."
            else -> "Revisa antes de calcular:\n  - " +
                problemas.map { it.texto }.distinct().joinToString("\n  - ")
        }
    }

    /**
     * Uses the default locale, so the decimal separator may be a comma.
     */
    private fun fmt(v: Double): String = "%.2f".format(v)
}
