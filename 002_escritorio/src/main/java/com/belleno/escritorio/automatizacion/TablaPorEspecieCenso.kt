/*
 * Builds the per-species summary table: the inventory named by the arguments yields a result, and
 * FilasPorEspecie writes its rows under seven headers.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.InventariosCenso

/** Tabla del resumen del censo por especie. */
internal object TablaPorEspecieCenso : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val res = ContextoCenso.resultado(ContextoCenso.inventario(a))
        // These must match the cell order of FilasPorEspecie, and a new column needs a new cell
        // there too.
        val columnas = arrayOf(
            "especie",
            "nombre",
            "arboles",
            "area_basal_m2",
            "volumen_m3",
            "volumen_neto_m3",
            "volumen_pct",
        )
        return tabla(columnas, FilasPorEspecie(res))
    }
}
