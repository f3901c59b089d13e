package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.InventariosCenso

/** Editar la cabecera del inventario activo; r1 tiene que quedar por debajo de r4. */
internal val censoEditar: (Argumentos) -> Valor = { a ->
    val inv = ContextoCenso.inventario(a)
    val formulaPedida = a.textoOpcional("formula")?.takeIf { it.isNotBlank() }
    val especiePedida = a.textoOpcional("especie_unica")
    val r1 = a.numeroOpcional("r1") ?: inv.r1Cm
    val r4 = a.numeroOpcional("r4") ?: inv.r4Cm
    if (r1 >= r4) throw ErrorDeOrden(
        "r1 ($r1) tiene que ser menor que r4 ($r4): si no, no queda ningun diametro para la clase II.",
    )
    InventariosCenso.actualizar(inv, ActualizarCabeceraCenso(a, formulaPedida, especiePedida))
        .let(::fichaCenso)
}
