/*
 * Bundles an InventoryHeader with numArboles and dapPromedio as one immutable value.
 */
package com.talbetec.data

data class SavedInventory(
    val header: InventoryHeader,
    val numArboles: Int,
    val dapPromedio: Double
)
