/*
 * Comparator that orders SeccionFuste values by alturaM ascending through compareValues, so lower
 * sections sort first.
 */
package com.talbetec.data.claude

import com.talbetec.calc.SeccionFuste
import kotlin.comparisons.compareValues

private class OrdenAlturaSeccion14 : Comparator<SeccionFuste> {
    override fun compare(a: SeccionFuste, b: SeccionFuste): Int = compareValues(a.alturaM, b.alturaM)
}
