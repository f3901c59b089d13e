package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.InventariosCirculares

/** Borra un inventario circular y cuenta las parcelas y los árboles que se llevó. */
internal object BorradoInventarioCircular : (Argumentos) -> Valor {

    override fun invoke(args: Argumentos): Valor {
        val inv = ContextoCirculares.resolver(args.texto("nombre"))
        // The counts are read before deleting so the reply reports what was removed.
        val parcelas = inv.plots.size
        val arboles = inv.trees.size
        InventariosCirculares.borrar(inv)
        return Valor.registro(
            "nombre" to Valor.Texto(InventariosCirculares.nombreDe(inv)),
            "parcelas_borradas" to Valor.de(parcelas),
            "arboles_borrados" to Valor.de(arboles)
        )
    }
}
