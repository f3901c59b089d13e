package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.InventariosCenso

/** Borrar un inventario; sus rodales y árboles se van con él. */
internal val censoInventarioBorrar: (Argumentos) -> Valor = { a ->
    val inv = ContextoCenso.resolver(a.texto("nombre"))
    val rodales = inv.rodales.size
    val arboles = inv.arboles.size
    InventariosCenso.borrar(inv)
    Valor.registro(
        "nombre" to Valor.Texto(InventariosCenso.nombreDe(inv)),
        "rodales_borrados" to Valor.de(rodales),
        "arboles_borrados" to Valor.de(arboles),
    )
}
