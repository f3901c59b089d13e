package com.talbetec.data.importer

/**
 * The short summary appears only when problemas is empty, so warnings alone switch it to full
 * counts.
 */
data class ResultadoImportacion(
    val analisis: AnalisisImportacion,
    val filas: List<FilaImportada>,      // filas válidas
    val problemas: List<ProblemaFila>,   // filas omitidas + advertencias de datos
    val filasAnalizadas: Int
) {
    val validas: Int get() = filas.size
    /**
     * Counts problem entries, not distinct rows.
     */
    val omitidas: Int get() = problemas.size

    /** Resumen en lenguaje de User. */
    fun resumen(): String = if (problemas.isEmpty())
        "$validas registros importados correctamente."
    else
        "$filasAnalizadas registros analizados. $validas importados. $omitidas omitidos."
}
