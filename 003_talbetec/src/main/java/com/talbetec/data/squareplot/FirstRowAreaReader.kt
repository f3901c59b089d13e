/*
 * Reads the cell at the configured plot-area column of one row and parses it with
 * InventoryImport.parseFlexibleArea, which may give null.
 */
package com.talbetec.data.squareplot

import com.talbetec.data.InventoryImport

private class FirstRowAreaReader(private val plotAreaColumn: Int) : (List<String>) -> Double? {
    override fun invoke(output: List<String>): Double? =
        InventoryImport.parseFlexibleArea(output.readFlexibleCell(plotAreaColumn))
}
