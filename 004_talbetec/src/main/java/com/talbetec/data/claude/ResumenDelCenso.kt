package com.talbetec.data.claude

import com.talbetec.data.InventoryTree

/**
 * Tabla RESUMEN de un censo: las cifras agrupadas por especie, sin un árbol
 * por línea.
 */
object ResumenDelCenso {

    /**
     * La tabla, o cadena vacía si no hay árboles.
     *
     * Una fila por especie, de la más numerosa a la menos, y una fila de
     * total calculada sobre todos los árboles.
     */
    fun tabla(arboles: List<InventoryTree>): String {
        if (arboles.isEmpty()) return ""
        // Trimming merges "Pino " with "Pino". Blank species share one row.
        val porEspecie = arboles.groupBy { it.especie.trim().ifBlank { "(sin especie)" } }
            .toList()
            .sortedByDescending { (_, g) -> g.size }
        // TOTAL is computed from all trees, not from the rows, so its mean diameter is weighted by
        // tree count.
        val filas = porEspecie.map { (especie, g) -> fila(especie, g) } +
            listOf(fila("TOTAL", arboles))
        return TablaCompacta.tabla(
            listOf(
                "especie", "árboles", "dap medio cm", "dap mín", "dap máx",
                "con altura", "clase 1", "clase 2", "clase 3", "con defecto"
            ),
            filas
        )
    }

    private fun fila(nombre: String, g: List<InventoryTree>): List<Any?> {
        // Solo valores medibles: ni ceros, ni negativos, ni NaN ni infinitos.
        val daps = g.mapNotNull { it.dap }
            .filter { it.isFinite() && it > 0.0 }
        return listOf(
            nombre,
            g.size,
            if (daps.isEmpty()) null else TablaCompacta.numero(daps.average(), 1),
            daps.minOrNull(),
            daps.maxOrNull(),
            g.count { (it.alt ?: 0.0) > 0.0 },
            g.count { it.clase == 1 },
            g.count { it.clase == 2 },
            g.count { it.clase == 3 },
            g.count { it.defecto.isNotBlank() && it.defecto != "Ninguno" }
        )
    }
}
