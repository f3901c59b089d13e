/*
 * Builds an update function that replaces a circular inventory's objective, diameter-class width
 * and origin through copy, keeping every other field unchanged.
 */
package com.belleno.escritorio.automatizacion

import com.talbetec.data.circularmulti.CircularMultiPlotInventory

/** Asigna objetivo y clases de diametro al inventario circular. */
internal class AplicarClaseCircular(
    private val a: Argumentos,
    private val amplitud: Double,
    private val origen: Double,
) : (CircularMultiPlotInventory) -> CircularMultiPlotInventory {
    /**
     * The objective defaults to "diversidad" when the argument is absent.
     */
    override fun invoke(inventario: CircularMultiPlotInventory) =
        inventario.copy(
            objective = objetivoDe(a.textoOpcional("objetivo", "diversidad")!!),
            diameterClassWidthCm = amplitud,
            diameterClassOriginCm = origen,
        )
}
