/*
 * Edits the active inventory's settings and returns a record of the updated values. area_ha is
 * validated before anything changes. ActualizarConfiguracionCenso is then applied through
 * InventariosCenso.actualizar. The record is read from the updated copy, with area rounded to 4
 * decimals and the other numbers to 2.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.InventariosCenso

/** Editar el inventario activo; la superficie solo se pone aquí si tiene una única unidad. */
internal val censoConfigurar: (Argumentos) -> Valor = { a ->
    val inv = ContextoCenso.inventario(a)
    val ha = a.numeroOpcional("area_ha")
    if (ha != null) {
        // Zero is allowed.
        if (ha < 0) throw ErrorDeOrden("area_ha no puede ser negativa.")
        // The area belongs to each unit, so with 0 or 2+ rodales the call throws before any
        // update.
        if (inv.rodales.size != 1) throw ErrorDeOrden(
            "\"${InventariosCenso.nombreDe(inv)}\" tiene ${inv.rodales.size} unidades, y la " +
                "superficie es de cada una. Ponla con censo.unidad_editar(unidad=\"...\", area_ha=...).",
        )
    }
    val actualizado = InventariosCenso.actualizar(inv, ActualizarConfiguracionCenso(a, ha))
    Valor.registro(
        "nombre" to Valor.Texto(InventariosCenso.nombreDe(actualizado)),
        "area_ha" to Valor.redondo(actualizado.areaTotalHa, 4),
        "formula" to Valor.Texto(InventariosCenso.ecuacionVisible(actualizado)),
        "especie_unica" to Valor.Texto(actualizado.especieUnica),
        "dap_minimo" to Valor.redondo(actualizado.dapMinimoCm, 2),
        "defecto_general" to Valor.redondo(actualizado.defectoGeneralPct, 2),
    )
}
