/*
 * Records the area in hectares of one stratum of a circular inventory. The command first checks
 * that the area is positive and that some plot names that stratum. It then stores the area and
 * answers with every stratum area, each rounded to 4 decimals.
 */
package com.belleno.escritorio.automatizacion

import com.belleno.escritorio.proyecto.InventariosCirculares

/** Fija la superficie de un estrato, con la que se ponderan las medias. */
internal object EstratoInventarioCircular : (Argumentos) -> Valor {

    override fun invoke(args: Argumentos): Valor {
        val inv = ContextoCirculares.inventario(args)
        val estrato = args.texto("estrato").trim()
        val hectareas = args.numero("hectareas")
        // Zero or negative areas are refused because the area is the stratum's weight in the
        // weighted mean.
        if (hectareas <= 0) {
            throw ErrorDeOrden(
                "hectareas: la superficie de un estrato tiene que ser mayor que cero. " +
                    "Es el peso con el que entra en la media ponderada."
            )
        }
        val estratosReales = InventariosCirculares.estratosDe(inv)
        // The name is trimmed first, so " A " matches a plot stratum "A"; the error lists the
        // strata that do exist.
        if (estrato !in estratosReales) {
            throw ErrorDeOrden(
                "No hay ninguna parcela del estrato \"$estrato\". " +
                    (if (estratosReales.isEmpty()) {
                        "Este inventario no tiene estratos escritos en sus parcelas."
                    } else {
                        "Los que hay son: " +
                            estratosReales.joinToString(", ") { "\"$it\"" }
                    })
            )
        }
        val actualizado = InventariosCirculares.actualizar(inv) {
            // Adding a pair to the map replaces an earlier area for the same stratum instead of
            // keeping both.
            it.copy(stratumAreasHa = it.stratumAreasHa + (estrato to hectareas))
        }
        return Valor.Registro(
            actualizado.stratumAreasHa.mapValues { Valor.redondo(it.value, 4) }
        )
    }
}
