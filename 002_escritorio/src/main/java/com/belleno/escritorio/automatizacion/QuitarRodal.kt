package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.CensoInventario
import com.belleno.escritorio.proyecto.CensoRodal

/** Fuera el rodal y, en el mismo paso, sus árboles (ninguno queda sin sitio). */
internal class QuitarRodal(
    private val r: CensoRodal,
) : (CensoInventario) -> CensoInventario {
    /**
     * Units and their trees are dropped in one copy, so no tree keeps a missing unit id.
     */
    override fun invoke(inv: CensoInventario): CensoInventario =
        inv.copy(
            rodales = inv.rodales.filterNot { it.id == r.id },
            arboles = inv.arboles.filterNot { it.rodalId == r.id },
        )
}
