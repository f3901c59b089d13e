package com.talbetec.data.importer

/**
 * Resultado del análisis de un archivo a importar: qué reconoció, qué no, qué faltará al
 * importar y la traza de cada decisión.
 */
data class AnalisisImportacion(
    val nombreArchivo: String,
    val esquema: ImportSchema,
    val hojas: List<String>,
    val region: RegionTabla,
    /** Otras regiones de datos detectadas, por si la elegida automáticamente no es la buena. */
    val regionesAlternativas: List<RegionTabla>,
    val enlaces: Map<ImportField, EnlaceCampo>,
    val opcionalesAusentes: List<ImportField>,
    /** Cabeceras que no se reconocieron y se conservarán como atributo. */
    val columnasNoReconocidas: List<String>,
    val avisos: List<AvisoImportacion>,
    val filasConDatos: Int,
    /** Filas crudas de la región de datos. */
    internal val filasCrudas: List<List<String>> = emptyList(),
    internal val etiquetasFila: List<String> = emptyList(),
    internal val numerosFila: List<Int> = emptyList(),
    internal val hojasLeidas: List<HojaTabular> = emptyList()
) {
    /** Filas completas de la hoja de la región elegida; vacío si esa hoja no se leyó. */
    val filasDeLaHoja: List<List<String>>
        get() = hojasLeidas.getOrNull(region.indiceHoja)?.filas ?: emptyList()

    val camposReconocidos: List<ImportField> get() = enlaces.keys.toList()

    /**
     * Returns null when the field has no linked column.
     */
    fun enlace(campo: ImportField): EnlaceCampo? = enlaces[campo]
    /**
     * Only checks for the key; it does not look at the link's confidence.
     */
    fun tiene(campo: ImportField): Boolean = campo in enlaces

    /**
     * Ejemplos de valor no vacíos para una columna, leídos de las filas crudas y unidos por
     * comas, recortados a 40 caracteres.
     */
    fun muestraDeColumna(columna: Int, cuantos: Int = 3): String =
        filasCrudas.asSequence()
            .mapNotNull { it.getOrNull(columna)?.trim()?.takeIf { v -> v.isNotBlank() } }
            .take(cuantos)
            .joinToString(", ")
            .take(40)

    /** Traza legible de la importación. */
    fun traza(): String = buildString {
        appendLine("[FlexibleForestImporter]")
        appendLine("Archivo: $nombreArchivo")
        appendLine("Esquema: ${esquema.nombre}")
        appendLine("Hojas: ${hojas.joinToString()}")
        appendLine("Hoja elegida: ${region.hoja}")
        // The stored header index starts at zero, so one is added for a person reading the trace:
        // index 0 prints as "fila 1".
        appendLine("Encabezado detectado: fila ${region.filaEncabezado + 1}")
        appendLine("Registros: $filasConDatos")
        appendLine("Mapeo:")
        enlaces.values.forEach {
            // Links without a conversion add nothing, so the line carries no empty brackets.
            val conv = it.conversion?.let { c -> " [${c.descripcion}]" } ?: ""
            val manual = if (it.manual) " (manual)" else ""
            appendLine("  ${it.encabezado} -> ${it.campo.name} (${it.confianza} %)$conv$manual")
        }
        // The line is left out entirely when every header was recognized.
        if (columnasNoReconocidas.isNotEmpty()) {
            appendLine("Columnas conservadas como atributos: ${columnasNoReconocidas.joinToString()}")
        }
        // Warnings go last, one per line, in the order they were collected.
        avisos.forEach { appendLine("${it.severidad}: ${it.mensaje}") }
    }
}
