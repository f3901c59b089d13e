/*
 * Defines two commands for the square-plot protocol, one that lists the plots of the open
 * inventory as a table and one that registers a new plot. Both get the inventory from the
 * arguments through ContextoCuadradas. The listing combines each plot with its trees from
 * InventariosCuadrados. Registration validates the number, builds a SquarePlotRecord and stores it
 * through InventariosCuadrados.actualizar.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.InventariosCuadrados
import com.talbetec.data.squareplot.SquarePlotRecord

/**
 * Las ordenes propias del protocolo de cuadradas: las parcelas numeradas.
 */
internal val tablaParcelas = Orden(
    Orden.PARCELAS,
    "Las parcelas del inventario abierto, con sus arboles, especies y area basal.",
) { args ->
    val inventario = ContextoCuadradas.inventario(args)
    tabla(
        "numero", "estrato", "arboles", "especies", "area_basal_m2", "coordenada", "notas",
    ) {
        // Rows come out in ascending plot number, whatever order the plots were stored in.
        for (parcela in inventario.plots.sortedBy { it.number }) {
            // Species are counted by distinct speciesKey, so three trees of two species give
            // arboles 3 and especies 2; basal area is summed over the trees and rounded to 4
            // decimals.
            val arboles = InventariosCuadrados.arbolesDe(inventario, parcela)
            fila(
                Valor.de(parcela.number),
                Valor.Texto(parcela.stratum),
                Valor.de(arboles.size),
                Valor.de(arboles.map { it.speciesKey }.distinct().size),
                Valor.redondo(arboles.sumOf { areaBasalDe(it.dbhCm) }, 4),
                Valor.Texto(parcela.coordinate),
                Valor.Texto(parcela.notes),
            )
        }
    }
}

internal val registroParcela = Orden(
    Orden.REGISTRO_PARCELA,
    """
    Registra una parcela en el inventario abierto. Las parcelas son numeradas y REPETIBLES
    entre cuadrantes: numero 1 del cuadrante A y numero 1 del B conviven sin pisarse.

    · numero      el numero de la parcela. REQUERIDO, y unico dentro del inventario.
    · estrato     la zona o bloque al que pertenece (ej: "Bosque de niebla"). OPCIONAL.
    · coordenada  texto libre: UTM, lat/lon o referencia del lugar. OPCIONAL.
    · notas       cualquier observacion de la parcela. OPCIONAL.

    El area de la parcela y el origen para georreferenciar viven en las PROPIEDADES del
    inventario (quedan por visto), no aqui: son del protocolo, no de cada cuadrante.
    Para los arboles usa `registro_arbol` con `parcela` igual a este numero.
    """.trimIndent(),
) { args ->
    val inventario = ContextoCuadradas.inventario(args)
    val numero = args.entero("numero")
    // Zero and negative numbers are rejected before the duplicate check runs.
    if (numero <= 0) throw ErrorDeOrden("numero: tiene que ser un entero mayor que cero.")
    // The duplicate check compares against every plot in this inventory, so registering number 1 a
    // second time fails.
    if (inventario.plots.any { it.number == numero }) {
        throw ErrorDeOrden(
            "Ya hay una parcela con el numero $numero en \"${InventariosCuadrados.nombreDe(inventario)}\".",
        )
    }
    // Missing optional fields become empty text, and given ones are trimmed.
    val registro = SquarePlotRecord(
        number = numero,
        stratum = args.textoOpcional("estrato", "")!!.trim(),
        coordinate = args.textoOpcional("coordenada", "")!!.trim(),
        notes = args.textoOpcional("notas", "")!!.trim(),
    )
    // The new record is appended to a copy of the plot list.
    InventariosCuadrados.actualizar(inventario) { it.copy(plots = it.plots + registro) }
    // The reply echoes number, stratum and coordinate, but not the notes.
    Valor.registro("numero" to Valor.de(registro.number), "estrato" to Valor.Texto(registro.stratum), "coordenada" to Valor.Texto(registro.coordinate))
}
