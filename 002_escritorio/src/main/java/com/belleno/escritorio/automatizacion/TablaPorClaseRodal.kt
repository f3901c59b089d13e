/*
 * Builds the diameter-class table of an inventory by resolving it from the arguments, getting its
 * result and pairing seven headers with FilasPorClaseRodal.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.InventariosCenso

/** Tabla de agregación por clase diamétrica para rodales. */
internal object TablaPorClaseRodal : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val res = ContextoCenso.resultado(ContextoCenso.inventario(a))
        // The header order must match the cell order in FilasPorClaseRodal.
        val columnas = arrayOf("clase_cm", "limite_superior", "altura_m", "arboles", "area_basal_m2", "volumen_m3", "volumen_neto_m3")
        return tabla(columnas, FilasPorClaseRodal(res))
    }
}
