/*
 * Deletes one circular plot: resolves the inventory and plot from the arguments, then drops the
 * plot and every tree whose `plotId` matches. It returns the plot number and the tree count.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.InventariosCirculares

/**
 * Borra una parcela circular y todos sus arboles.
 */
internal object RegistrarBorradoCircular : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val inv = ContextoCirculares.inventario(a)
        val p = ContextoCirculares.parcela(inv, a)
        // The count is taken before the update, so it reports how many trees the deletion removes.
        val cuantos = InventariosCirculares.arbolesDe(inv, p).size

        InventariosCirculares.actualizar(inv) { actual ->
            actual.copy(
                plots = actual.plots.filterNot { it.id == p.id },
                trees = actual.trees.filterNot { it.plotId == p.id },
            )
        }

        return Valor.registro(
            "parcela" to Valor.de(p.number),
            "arboles_borrados" to Valor.de(cuantos),
        )
    }
}
