/*
 * Adds one row per project list, in the order the lists are stored.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.ListasDeProductos

/** Una fila de [TablaDeListas] por cada lista del proyecto. */
internal val FilaDeListas: (ConstructorDeTabla) -> Unit = { tabla ->
    for (l in ListasDeProductos.lista) {
        // A blank currency shows as "sin declarar". The last column compares the list's id with
        // the open list's id.
        tabla.fila(
            Valor.Texto(ListasDeProductos.nombreDe(l)),
            Valor.Texto(l.moneda.ifBlank { "sin declarar" }),
            Valor.de(l.productos.size),
            Valor.Texto(l.nota),
            Valor.de(ListasDeProductos.actual?.id == l.id),
        )
    }
}
