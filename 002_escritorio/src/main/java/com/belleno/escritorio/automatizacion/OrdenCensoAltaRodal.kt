package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.CensoRodal
import com.belleno.escritorio.proyecto.InventariosCenso

/**
 * Crea una unidad muestreada: el nombre con el que el censo la va a encontrar, su área, y un
 * renglón de notas.
 *
 * El nombre no puede quedar en blanco y tiene que ser único dentro del inventario. El área en
 * hectáreas es opcional (0 si falta) y no puede ser negativa.
 */
object OrdenCensoAltaRodal : (Argumentos) -> Valor {

    override fun invoke(argumentos: Argumentos): Valor {
        val inv = ContextoCenso.inventario(argumentos)
        // The name is trimmed before both checks, so " A " is stored as "A" and clashes with an
        // existing "A".
        val nombre = argumentos.texto("nombre").trim()
        if (nombre.isBlank()) {
            throw ErrorDeOrden("nombre: la unidad necesita un nombre.")
        }

        if (InventariosCenso.rodal(inv, nombre) != null) {
            throw ErrorDeOrden(
                "Ya hay una unidad llamada \"$nombre\" en \"${InventariosCenso.nombreDe(inv)}\".",
            )
        }

        // A missing area becomes 0.0, which passes the negative check.
        val area = argumentos.numeroOpcional("area_ha", 0.0)!!
        if (area < 0.0) {
            throw ErrorDeOrden("area_ha: la superficie no puede ser negativa.")
        }

        val rodal = CensoRodal(
            nombre = nombre,
            areaHa = area,
            notas = argumentos.textoOpcional("notas", "")!!.trim(),
        )
        // The unit is added only after every check passes, so a rejected order leaves the
        // inventory unchanged.
        InventariosCenso.actualizar(inv) { copy(rodales = rodales + rodal) }
        return Valor.registro("unidad" to Valor.Texto(rodal.nombre), "area_ha" to Valor.redondo(rodal.areaHa, 4))
    }
}
