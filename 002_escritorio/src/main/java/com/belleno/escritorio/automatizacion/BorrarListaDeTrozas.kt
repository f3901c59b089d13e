package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.ListasDeProductos

/** Borra la lista de productos nombrada en &#8220;lista&#8221; y devuelve su nombre
 *  como &#8220;borrada&#8221;. */
internal object BorrarListaDeTrozas : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val lista = listaPorNombre(a.texto("lista"))
        ListasDeProductos.borrar(lista)
        // The name is taken from the list value looked up before borrar ran.
        return Valor.registro(
            "borrada" to Valor.Texto(ListasDeProductos.nombreDe(lista)),
        )
    }
}
