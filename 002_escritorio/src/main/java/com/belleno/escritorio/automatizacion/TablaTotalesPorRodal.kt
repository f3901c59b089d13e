/*
 * Builds the per-stand totals table from the inventory's result, with one row per stand written by
 * FilasTotalesPorRodal.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.InventariosCenso

/** Tabla de totales por rodal del inventario. */
internal object TablaTotalesPorRodal : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val res = ContextoCenso.resultado(ContextoCenso.inventario(a))
        // There are nine headers, in the same order as the cells of FilasTotalesPorRodal, so
        // changing only one side shifts every later column.
        val columnas = arrayOf(
            "unidad",
            "area_ha",
            "arboles",
            "especies",
            "area_basal_m2",
            "volumen_m3",
            "volumen_neto_m3",
            "arboles_ha",
            "volumen_ha_m3",
        )
        return tabla(columnas, FilasTotalesPorRodal(res))
    }
}
