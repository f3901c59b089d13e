/*
 * Accepts arrays whose first two entries, and a third entry if present, are all positive.
 */
package com.talbetec.calc

object ParametrosPositivos : (DoubleArray) -> Boolean {
    /**
     * Arrays shorter than two throw, and entries after the third are not checked.
     */
    override fun invoke(b: DoubleArray): Boolean = b[0] > 0 && b[1] > 0 && (b.size < 3 || b[2] > 0)
}
