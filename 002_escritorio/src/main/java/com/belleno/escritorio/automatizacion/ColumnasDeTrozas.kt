package com.belleno.escritorio.automatizacion

/**
 * Una fila por cada DAP entre `dap_minimo_cm` y `dap_maximo_cm` (paso
 * `paso_cm`, por omisión 5), con una columna `m3_<producto>` por cada
 * producto de la lista abierta: el volumen que deja cada árbol tipo en
 * ese producto.
 */
internal val ColumnasDeTrozas: (Argumentos) -> Valor = { a ->
    val estudio = ContextoAhusamiento.estudio(a)
    val curva = ContextoAhusamiento.curva(estudio)
    val lista = listaAbierta(a)
    exigirProductos(lista)
    val desde = a.numero("dap_minimo_cm")
    val hasta = a.numero("dap_maximo_cm")
    val paso = a.numeroOpcional("paso_cm") ?: 5.0
    if (paso <= 0.0) throw ErrorDeOrden("paso_cm: tiene que ser mayor que cero.")
    if (hasta < desde) throw ErrorDeOrden("dap_maximo_cm no puede ser menor que dap_minimo_cm.")
    val altura = relacionAltura(a, estudio)
    val nombres = lista.productos.map { it.nombre }
    tabla(
        listOf("dap_cm", "altura_m", "valor", "volumen_aprovechado_m3") + nombres.map { "m3_$it" },
        FilasDeArbol(desde, hasta, altura, curva, lista, estudio, nombres, paso),
    )
}
