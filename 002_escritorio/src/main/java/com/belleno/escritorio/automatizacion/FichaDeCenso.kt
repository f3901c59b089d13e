package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.InventariosCenso

/** Ficha de un inventario del censo, buscado por nombre. Abre el inventario. */
internal object FichaDeCenso : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val inv = ContextoCenso.resolver(a.texto("nombre"))
        // The inventory is opened as a side effect before its ficha is built.
        InventariosCenso.abrir(inv)
        return fichaCenso(inv)
    }
}
