/*
 * Comparator that orders InventoryTree entries by numero ascending using compareValues; equal
 * numbers compare as zero.
 */
package com.talbetec.data.claude

import com.talbetec.data.InventoryTree
import kotlin.comparisons.compareValues

private class OrdenNumeroArbol : Comparator<InventoryTree> {
    override fun compare(a: InventoryTree, b: InventoryTree): Int = compareValues(a.numero, b.numero)
}
