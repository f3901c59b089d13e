package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.InventariosCenso

/**
 * Borra una unidad del inventario junto con sus árboles.
 *
 * No deja borrar la última: sus árboles se quedarían sin sitio.
 */
internal object BorrarRodal : (Argumentos) -> Valor {
    override fun invoke(args: Argumentos): Valor {
        val inv = ContextoCenso.inventario(args)
        val r = ContextoCenso.rodal(inv, args)

        // Checked before anything is counted or changed, so a refused call leaves the inventory as
        // it was.
        if (inv.rodales.size <= 1) {
            throw ErrorDeOrden(
                "Es la única unidad del inventario: sus árboles se quedarían sin sitio. " +
                    "Para empezar de cero, borra el inventario con censo.borrar.",
            )
        }
        // Counted on the inventory before the update, so the result reports the trees that were
        // removed.
        val cuantos = inv.arbolesDe(r).size

        InventariosCenso.actualizar(inv, QuitarRodal(r))
        return Valor.registro(
            "unidad" to Valor.Texto(r.nombre),
            "arboles_borrados" to Valor.de(cuantos),
        )
    }
}
