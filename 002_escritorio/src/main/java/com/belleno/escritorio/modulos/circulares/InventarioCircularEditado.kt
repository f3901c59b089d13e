package com.belleno.escritorio.modulos.circulares

import com.talbetec.data.circularmulti.CircularMultiPlotInventory

/** Inventario editado junto con su confianza. */
data class InventarioCircularEditado(
    val inventario: CircularMultiPlotInventory,
    val confianza: Double,
)
