package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.ListasDeProductos

/** Quita de la lista abierta el producto nombrado. Si no hay ninguno con ese
 *  nombre, la orden se rechaza y el mensaje dice que productos hay. */
internal object QuitarProductoPorNombre : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val lista = listaAbierta(a)
        // Trimmed as in AnadirProducto, so stored and requested names compare alike.
        val nombre = a.texto("producto").trim()
        // Checked first, so an unknown name is rejected instead of returning an unchanged list.
        if (lista.productos.none { it.nombre.equals(nombre, ignoreCase = true) })
            throw ErrorDeOrden(
                "En \"${ListasDeProductos.nombreDe(lista)}\" no hay ningun producto llamado \"$nombre\". " +
                "Hay: ${lista.productos.joinToString(", ") { p -> p.nombre }}."
            )
        val actualizada = ListasDeProductos.actualizar(lista, QuitarProducto(nombre))
        return fichaDeLista(actualizada)
    }
}
