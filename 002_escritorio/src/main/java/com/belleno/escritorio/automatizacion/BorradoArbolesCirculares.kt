package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.InventariosCirculares

/** Borra todos los arboles de una parcela, dejando el resto del tally intacto. */
internal object BorradoArbolesCirculares : (Argumentos) -> Valor {

    override fun invoke(a: Argumentos): Valor {
        val inv = ContextoCirculares.inventario(a)
        val p = ContextoCirculares.parcela(inv, a)
        // Counted before the update, from the inventory as read, since afterwards the plot has no
        // trees left.
        val borrados = InventariosCirculares.arbolesDe(inv, p).size
        InventariosCirculares.actualizar(inv, FiltroArbolesParcela(p))
        return Valor.registro(
            "parcela" to Valor.de(p.number),
            "arboles_borrados" to Valor.de(borrados),
        )
    }
}
