/*
 * Splits exported entities into layers by layer name and geometry type, and infers one value type
 * per attribute field. agrupar groups on the (capa, tipo) pair and adds a type suffix to a name
 * only when that layer holds several geometry types; camposDe then scans each group's entities to
 * build its fields.
 */
package com.talbetec.data.exportacion

/** Grupo de entidades con geometría única y mismo esquema de atributos. */
data class CapaExportable(
    val nombre: String,
    val tipo: String,
    val entidades: List<EntidadExportable>,
    val campos: List<CampoExportable>,
) {
    companion object {
        private val ENTERO = Regex("^[+-]?\\d{1,15}$")
        private val DECIMAL = Regex("^[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?$")

        /**
         * Parte por [capa] y [tipo].
         * Cuando una capa produce varios grupos, sus nombres incluyen el tipo.
         */
        fun agrupar(entidades: List<EntidadExportable>): List<CapaExportable> {
            val grupos = entidades.groupBy { it.capa to it.tipo }
            val tiposPorCapa = grupos.keys.groupBy({ it.first }, { it.second })

            return grupos.map { (clave, lista) ->
                val (capa, tipo) = clave
                // For example, layer "Rios" with Point and LineString entities yields "Rios
                // puntos" and "Rios lineas".
                val nombre = if ((tiposPorCapa[capa]?.size ?: 1) > 1) {
                    "$capa ${sufijo(tipo)}"
                } else {
                    capa
                }
                CapaExportable(nombre, tipo, lista, camposDe(lista))
            }
        }

        fun sufijo(tipo: String): String = when (tipo) {
            "Point" -> "puntos"
            "LineString" -> "lineas"
            else -> "poligonos"
        }

        fun camposDe(lista: List<EntidadExportable>): List<CampoExportable> {
            // Keeps first-seen field order across entities and lists each name once.
            val nombres = linkedSetOf<String>()
            lista.forEach { nombres += it.campos.keys }
            return nombres.map { n ->
                val valores = lista.mapNotNull { it.campos[n]?.trim()?.takeIf(String::isNotEmpty) }
                // Missing or blank values are skipped, so "12" and "-3" give ENTERO, "12" and
                // "3.5" give DECIMAL, and a field with no values gives TEXTO.
                val tipo = when {
                    valores.isEmpty() -> TipoDeValor.TEXTO
                    valores.all { it.matches(ENTERO) } -> TipoDeValor.ENTERO
                    valores.all { it.matches(DECIMAL) } -> TipoDeValor.DECIMAL
                    else -> TipoDeValor.TEXTO
                }
                CampoExportable(n, tipo)
            }
        }
    }
}
