package com.belleno.escritorio.modulos.cuadradas

import com.talbetec.data.squareplot.SquarePlotInventory

/** El inventario editado y la confianza. */
data class InventarioEditado(
    val inventario: SquarePlotInventory,
    val confianza: Double
)
