/*
 * Deletes the named inventory and reports its name and how many plots and trees it held.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.InventariosCuadrados

/** Borra el inventario y devuelve cuántas parcelas y árboles tenía. */
internal object BorrarInventarioCuadrado : (Argumentos) -> Valor {
    override fun invoke(args: Argumentos): Valor {
        val inventario = ContextoCuadradas.resolver(args.texto("nombre"))
        // The counts are read before borrar so the result shows what was removed.
        val parcelas = inventario.plots.size
        val arboles = inventario.trees.size
        InventariosCuadrados.borrar(inventario)
        return Valor.registro(
            "nombre" to Valor.Texto(InventariosCuadrados.nombreDe(inventario)),
            "parcelas_borradas" to Valor.de(parcelas),
            "arboles_borrados" to Valor.de(arboles),
        )
    }
}
