package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.InventariosCuadrados

/** Abre el inventario indicado por su nombre y devuelve su ficha. */
internal object AbrirInventarioCuadrado : (Argumentos) -> Valor {
    override fun invoke(args: Argumentos): Valor {
        // The inventory is looked up by the required "nombre" argument, not taken from the current
        // context.
        val inventario = ContextoCuadradas.resolver(args.texto("nombre"))
        InventariosCuadrados.abrir(inventario)
        return fichaCuadrada(inventario)
    }
}
