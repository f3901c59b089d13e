package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.InventariosCirculares

/** Abre un inventario circular y lo deja como el inventario de trabajo. */
internal object AbrirInventarioCircular : (Argumentos) -> Valor {

    override fun invoke(a: Argumentos): Valor {
        val inv = ContextoCirculares.resolver(a.texto("nombre"))
        // The summary is built from the resolved inventory, not from a result of abrir.
        InventariosCirculares.abrir(inv)
        return fichaCircular(inv)
    }
}
