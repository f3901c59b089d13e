package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.InventariosCenso

/** Corrige lo que se anotó mal en una unidad: el nombre, la superficie, las notas. */
internal object EditarRodal : (Argumentos) -> Valor {
    override fun invoke(args: Argumentos): Valor {
        val inv = ContextoCenso.inventario(args)
        val r = ContextoCenso.rodal(inv, args)

        val area = args.numeroOpcional("area_ha")
        // Zero is accepted; a missing area keeps the current one.
        if (area != null && area < 0) throw ErrorDeOrden("area_ha: la superficie no puede ser negativa.")

        // A blank or all-space name counts as not given and keeps the current name.
        val nombreNuevo = args.textoOpcional("nombre")?.trim()?.takeIf { it.isNotBlank() }
        // El nuevo nombre no puede repetir el de otra unidad del inventario.
        if (nombreNuevo != null && inv.rodales.any { it.id != r.id && it.nombre.equals(nombreNuevo, true) }) {
            // The match ignores case and skips this unit, so changing only the case of its own
            // name is allowed.
            throw ErrorDeOrden("Ya hay otra unidad llamada \"$nombreNuevo\".")
        }
        val cambiada = r.copy(
            nombre = nombreNuevo ?: r.nombre,
            areaHa = area ?: r.areaHa,
            notas = args.textoOpcional("notas") ?: r.notas,
        )

        InventariosCenso.actualizar(inv, ActualizarRodal(r, cambiada))
        return Valor.registro(
            "unidad" to Valor.Texto(cambiada.nombre),
            "area_ha" to Valor.redondo(cambiada.areaHa, 4),
        )
    }
}
