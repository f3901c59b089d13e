package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.CensoInventario
import com.belleno.escritorio.proyecto.CensoRodal

/** Sustituir esa unidad por la editada, el resto del inventario intacto. */
internal class ActualizarRodal(
    private val r: CensoRodal,
    private val cambiado: CensoRodal,
) : (CensoInventario) -> CensoInventario {
    /**
     * Matches by id, not name, so a renamed unit still replaces its original.
     */
    override fun invoke(inv: CensoInventario): CensoInventario =
        inv.copy(rodales = inv.rodales.map { if (it.id == r.id) cambiado else it })
}
