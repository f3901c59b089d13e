/*
 * Copy transform that sets the objective, class width and class origin together. Width and origin
 * are used as given, and a missing objective falls back to "existencias".
 */
package com.belleno.escritorio.automatizacion

import com.talbetec.data.squareplot.SquarePlotInventory

internal class AjustarClasesDiametricas(
    private val args: Argumentos,
    private val amplitud: Double,
    private val origen: Double,
) : (SquarePlotInventory) -> SquarePlotInventory {
    override fun invoke(it: SquarePlotInventory) = it.copy(
        objective = objetivoDe(args.textoOpcional("objetivo", "existencias")!!),
        diameterClassWidthCm = amplitud,
        diameterClassOriginCm = origen,
    )
}
