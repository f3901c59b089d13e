package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.CensoArbol
import com.belleno.escritorio.proyecto.CensoInventario
import com.belleno.escritorio.proyecto.CensoRodal

/**
 * Con [reemplazar], quita primero los árboles de la unidad [r]; los nuevos
 * se agregan al final y los demás rodales quedan como están.
 */
internal class ReemplazoInventario(
    private val reemplazar: Boolean,
    private val nuevos: List<CensoArbol>,
    private val r: CensoRodal,
) : (CensoInventario) -> CensoInventario {
    override fun invoke(actual: CensoInventario): CensoInventario {
        // Without reemplazar, existing trees are kept, so loading the same unit twice duplicates
        // its trees.
        val conservados = if (reemplazar) actual.arboles.filterNot { it.rodalId == r.id }
        else actual.arboles
        // Only arboles changes; kept trees come first, new ones after.
        return actual.copy(arboles = conservados + nuevos)
    }
}
