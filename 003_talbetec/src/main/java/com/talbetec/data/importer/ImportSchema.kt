package com.talbetec.data.importer

/**
 * Plantilla de importación expresada como DATOS: reglas por campo, grupos obligatorios,
 * campos aportados por contexto y validación por fila.
 *
 * @param gruposObligatorios Obligatorios COMPUESTOS: al menos uno de cada grupo debe estar
 * mapeado.
 * @param aportadosPorContexto Campos disponibles NO por el archivo sino por algo externo al
 * CSV.
 * @param validadorFila Checks específicos del esquema sobre la FILA ya normalizada. Devuelve
 * los avisos a agregar. Lambda: NO puede expresarse como un [ReglaCampo] por-columna.
 */
class ImportSchema(
    val nombre: String,
    val reglas: List<ReglaCampo>,
    val gruposObligatorios: List<Set<ImportField>> = emptyList(),
    val aportadosPorContexto: Set<ImportField> = emptySet(),
    val validadorFila: (FilaImportada) -> List<String> = { emptyList() },
) {
    // Derived once at construction, in the order of reglas; copies from conContexto recompute
    // them.
    val campos: List<ImportField> = reglas.map { it.campo }
    val obligatorios: List<ImportField> = reglas.filter { it.obligatorio }.map { it.campo }
    val opcionales: List<ImportField> = reglas.filterNot { it.obligatorio }.map { it.campo }

    // If two rules share a campo, the first one wins.
    fun regla(campo: ImportField): ReglaCampo? = reglas.firstOrNull { it.campo == campo }

    /** Etiqueta legible de un grupo: la del primer campo, o un texto genérico. */
    fun etiquetaDeGrupo(grupo: Set<ImportField>): String =
        grupo.firstOrNull()?.etiqueta ?: "campo requerido"

    /**
     * Copia de este esquema con los campos dados relajados a Opcional, los GRUPOS ya
     * satisfechos eliminados y los campos dados sumados a [aportadosPorContexto].
     */
    fun conContexto(disponibles: Set<ImportField>): ImportSchema {
        val nuevasReglas = reglas.map { r ->
            if (r.obligatorio && r.campo in disponibles) r.copy(obligatorio = false) else r
        }
        // One available member satisfies the whole group, so the group is dropped rather than
        // shrunk.
        val nuevosGrupos = gruposObligatorios.filterNot { grupo -> grupo.any { it in disponibles } }
        // Union with the existing set, so chained calls accumulate; validadorFila is carried over
        // unchanged.
        return ImportSchema(nombre, nuevasReglas, nuevosGrupos, aportadosPorContexto + disponibles, validadorFila)
    }
}
