package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.CensoInventario

/**
 * Copia del inventario con los parámetros nuevos y todos sus rodales
 * con la misma área.
 */
internal class ReescalarRodalesInventario(
    private val dmin: Double, private val def: Double, private val formula: String, private val area: Double,
) : (CensoInventario) -> CensoInventario {
    /**
     * Every rodal gets this same area in place of its own. The received inventory is left as it
     * was.
     */
    override fun invoke(inv: CensoInventario): CensoInventario = inv.copy(
        dapMinimoCm = dmin, defectoGeneralPct = def, ecuacion = formula,
        rodales = inv.rodales.map { it.copy(areaHa = area) })
}
