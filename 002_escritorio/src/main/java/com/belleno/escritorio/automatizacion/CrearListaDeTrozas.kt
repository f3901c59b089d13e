package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.ListasDeProductos

/** Crea una lista de productos con el &#8220;nombre&#8221; dado, y la &#8220;nota&#8221; y la
 *  &#8220;moneda&#8221; si vienen. Con &#8220;con_ejemplo&#8221; la llena con los productos
 *  de ejemplo. Devuelve la ficha de la lista. */
internal object CrearListaDeTrozas : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val nombre = a.texto("nombre")
        val lista = ListasDeProductos.nueva(
            nombre,
            a.textoOpcional("nota").orEmpty(),
            a.textoOpcional("moneda").orEmpty(),
        )
        val conEjemplo = a.logico("con_ejemplo")
        // Missing nota or moneda arrive as empty strings. The example products go in through
        // actualizar, so the returned sheet shows the filled list.
        return fichaDeLista(if (conEjemplo) ListasDeProductos.actualizar(lista, ListaConEjemplo) else lista)
    }
}
