package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.InventariosCenso

/**
 * Borrar UNA unidad y los árboles que midió.
 */
internal object BorrarUnidad : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val inv = ContextoCenso.inventario(a)
        val r = ContextoCenso.rodal(inv, a)

        // Una unidad debe quedar: sin unidades los árboles no tendrían dónde vivir.
        if (inv.rodales.size <= 1) {
            throw ErrorDeOrden(
                "Es la unica unidad del inventario: sus arboles se quedarian sin sitio. " +
                    "Para empezar de cero, borra el inventario con censo.borrar.",
            )
        }

        // Counted on the inventory as read before QuitarRodal is applied, so it reports the trees
        // that removal deletes.
        val perdidos = inv.arbolesDe(r).size
        InventariosCenso.actualizar(inv, QuitarRodal(r))
        return Valor.registro(
            "unidad" to Valor.Texto(r.nombre),
            "arboles_borrados" to Valor.de(perdidos),
        )
    }
}
