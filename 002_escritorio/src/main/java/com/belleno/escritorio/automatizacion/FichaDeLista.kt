package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.ListasDeProductos

/** Abre la lista nombrada en `lista` y devuelve su ficha. */
internal val FichaDeLista: (Argumentos) -> Valor = { a ->
    val l = listaPorNombre(a.texto("lista"))
    ListasDeProductos.abrir(l)
    fichaDeLista(l)
}
