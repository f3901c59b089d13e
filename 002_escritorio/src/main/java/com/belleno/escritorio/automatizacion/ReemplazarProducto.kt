package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.ListaDeProductos
import com.talbetec.calc.ProductoDeMadera

/** Pone [p] en el lugar del primer producto con el mismo nombre (sin distinguir
 *  mayusculas); si no habia ninguno, lo anade al final. */
internal class ReemplazarProducto(private val p: ProductoDeMadera) : (ListaDeProductos) -> ListaDeProductos {
    override fun invoke(actual: ListaDeProductos): ListaDeProductos {
        // Only the first case-insensitive match counts; later duplicates stay untouched.
        val i = actual.productos.indexOfFirst { it.nombre.equals(p.nombre, ignoreCase = true) }
        val nuevos = actual.productos.toMutableList().apply {
            // Replacing in place keeps the product's position; new names go last.
            if (i >= 0) this[i] = p else add(p)
        }
        return actual.copy(productos = nuevos)
    }
}
