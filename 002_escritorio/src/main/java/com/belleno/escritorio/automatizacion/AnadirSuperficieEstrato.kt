/*
 * Copy transform that stores one stratum's area in hectares.
 */
package com.belleno.escritorio.automatizacion

import com.talbetec.data.squareplot.SquarePlotInventory

internal class AnadirSuperficieEstrato(
    private val estrato: String,
    private val ha: Double,
) : (SquarePlotInventory) -> SquarePlotInventory {
    /**
     * Adding a pair to the map replaces any area already stored under that stratum name.
     */
    override fun invoke(it: SquarePlotInventory) =
        it.copy(stratumAreasHa = it.stratumAreasHa + (estrato to ha))
}
