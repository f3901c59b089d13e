package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.ListaDeProductos

/** Saca de la lista los productos con el nombre dado, sin distinguir mayusculas. */
internal class QuitarProducto(private val nombre: String) : (ListaDeProductos) -> ListaDeProductos {
    /**
     * Removes every case-insensitive match, not just the first; no match leaves the products
     * unchanged.
     */
    override fun invoke(actual: ListaDeProductos): ListaDeProductos =
        actual.copy(productos = actual.productos.filterNot { it.nombre.equals(nombre, ignoreCase = true) })
}
