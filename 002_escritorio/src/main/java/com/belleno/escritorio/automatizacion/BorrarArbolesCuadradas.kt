package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.InventariosCuadrados

/**
 * Borra los arboles de UNA parcela. Exige la parcela y no tiene forma de
 * borrarlos todos.
 *
 * El conteo se toma antes del borrado.
 */
internal object BorrarArbolesCuadradas : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val inv = ContextoCuadradas.inventario(a)
        val p = ContextoCuadradas.parcela(inv, a)

        // Counted on the inventory read before the update, since the returned inventory is not
        // kept.
        val cuantos = InventariosCuadrados.arbolesDe(inv, p).size
        InventariosCuadrados.actualizar(inv, BorradoArbolesParcela(p))
        return Valor.registro(
            "parcela" to Valor.de(p.number),
            "arboles_borrados" to Valor.de(cuantos),
        )
    }
}
