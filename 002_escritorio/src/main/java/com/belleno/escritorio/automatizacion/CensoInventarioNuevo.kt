/*
 * Checks area, minimum DAP and general defect before InventariosCenso.nuevo runs, so a rejected
 * value creates no inventory. It then builds the inventory, with its unit named "Unidad 1" when
 * none is given, applies the values through actualizar and returns fichaCenso.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.InventariosCenso

/** Abrir un inventario nuevo, ya con sus números. */
internal val censoInventarioNuevo: (Argumentos) -> Valor = { a ->
    val areaHa = a.numeroOpcional("area_ha", 0.0)!!
    if (areaHa < 0) throw ErrorDeOrden("area_ha: la superficie no puede ser negativa.")
    val dap = a.numeroOpcional("dap_minimo", 18.0)!!
    if (dap < 0) throw ErrorDeOrden("dap_minimo: no puede ser negativo.")
    val defecto = a.numeroOpcional("defecto_general", 0.0)!!
    if (defecto < 0 || defecto >= 100) throw ErrorDeOrden(
        "defecto_general: se escribe en por ciento, entre 0 y 100."
    )
    // Sin fórmula válida se usa la del volumen con factor de forma 0.5.
    val formula = a.textoOpcional("formula")?.takeIf { it.isNotBlank() }
        ?.let { canonizarEcuacion(it) } ?: "0.7854*(D/100)^2*H*0.5"
    var inv = InventariosCenso.nuevo(
        a.texto("nombre"),
        ContextoCenso.unidadPedida(a).ifBlank { "Unidad 1" },
    )
    inv = InventariosCenso.actualizar(inv) {
        // Every unit gets the same areaHa, which is 0 when none is given. ecuacionAutomatica is
        // true only when formula is absent or blank, so the default formula starts as automatic.
        copy(
            dapMinimoCm = dap,
            defectoGeneralPct = defecto,
            ecuacion = formula,
            ecuacionAutomatica = a.textoOpcional("formula").isNullOrBlank(),
            rodales = rodales.map { it.copy(areaHa = areaHa) },
        )
    }
    fichaCenso(inv)
}
