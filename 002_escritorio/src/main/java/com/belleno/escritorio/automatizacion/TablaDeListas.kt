package com.belleno.escritorio.automatizacion

/** El listado de las listas de productos de este proyecto. */
internal val TablaDeListas: (Argumentos) -> Valor = {
    tabla(
        "lista", "moneda", "productos", "nota", "abierta",
        filas = FilaDeListas,
    )
}
