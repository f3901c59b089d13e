package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.InventariosCenso

/**
 * Modificar los DATOS de una unidad: nombre, superficie, notas. Solo lo que digas.
 * Los árboles se quedan donde están: la unidad sigue siendo la misma, lo que cambia
 * es su etiqueta o su superficie.
 */
internal object ModificarUnidad : (Argumentos) -> Valor {
    override fun invoke(a: Argumentos): Valor {
        val inv = ContextoCenso.inventario(a)
        val r = ContextoCenso.rodal(inv, a)

        // Zero area is accepted; only negative values are refused.
        val area = a.numeroOpcional("area_ha")
        if (area != null && area < 0) {
            throw ErrorDeOrden("area_ha: la superficie no puede ser negativa.")
        }
        // An absent or blank name keeps the current one.
        val nombre = a.textoOpcional("nombre")?.trim()?.takeIf { it.isNotBlank() }
        // Ignores case and skips the unit itself, so changing only the capitalization of its own
        // name is allowed.
        if (nombre != null && inv.rodales.any {
                it.id != r.id && it.nombre.equals(nombre, ignoreCase = true)
            }
        ) {
            throw ErrorDeOrden("Ya hay otra unidad llamada \"$nombre\".")
        }

        val cambiado = r.copy(
            nombre = nombre ?: r.nombre,
            areaHa = area ?: r.areaHa,
            // Notas: si no vienen, se conservan las que había.
            notas = a.textoOpcional("notas") ?: r.notas,
        )
        // Only this unit changes; its trees keep their rodalId.
        InventariosCenso.actualizar(inv, ActualizarRodal(r, cambiado))
        return Valor.registro(
            "unidad" to Valor.Texto(cambiado.nombre),
            "area_ha" to Valor.redondo(cambiado.areaHa, 4),
        )
    }
}
