package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.ListaDeProductos
import com.belleno.escritorio.proyecto.ListasDeProductos

/** Cambia los productos de la lista por los de ejemplo que da [ListasDeProductos.ejemplo]. */
internal object ListaConEjemplo : (ListaDeProductos) -> ListaDeProductos {
    /**
     * Only the products are swapped; the list's other fields are kept by copy.
     */
    override fun invoke(it: ListaDeProductos) = it.copy(productos = ListasDeProductos.ejemplo())
}
