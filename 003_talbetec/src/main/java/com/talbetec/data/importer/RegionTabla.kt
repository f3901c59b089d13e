package com.talbetec.data.importer

/** Una tabla de datos detectada dentro de una hoja del Excel. */
data class RegionTabla(
    val hoja: String,
    val indiceHoja: Int,            // 0-based
    val filaEncabezado: Int,        // índice de fila (0-based) donde están los títulos
    val filaFinExclusiva: Int,      // primera fila que ya NO pertenece a la tabla
    val encabezados: List<String>,
    val preambulo: Map<String, String>, // metadatos detectados antes de la tabla
    val puntaje: Int
) {
    /** Filas de datos esperadas (incluye posibles filas vacías intermedias). */
    val filasDeDatos: Int get() = filaFinExclusiva - filaEncabezado - 1
}
