package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.CensoInventario

/** Aplica al inventario el dap mínimo, el defecto general, la fórmula y el área de los rodales. */
private class AplicarValoresCenso(
    private val dmin: Double,
    private val defecto: Double,
    private val formula: String,
    private val area: Double,
) : (CensoInventario) -> CensoInventario {
    override fun invoke(it: CensoInventario): CensoInventario {
        // La misma área para todos los rodales
        val rodales = it.rodales.map { r -> r.copy(areaHa = area) }
        // Returns a new inventory: dmin, defecto, formula and rodales are replaced, and every other
        // field is kept.
        return it.copy(dapMinimoCm = dmin, defectoGeneralPct = defecto, ecuacion = formula, rodales = rodales)
    }
}
