package com.talbetec.data

import com.talbetec.data.CarbonoEvaluacion.PorEstrato
import java.util.Comparator

import kotlin.comparisons.compareValues

/**
 * Comparador de [PorEstrato] por su [PorEstrato.estrato], en orden ascendente.
 */
class PorEstratoAscendente : Comparator<PorEstrato> {
    /**
     * compareValues puts a null estrato before any non-null one, then uses natural order.
     */
    override fun compare(a: PorEstrato, b: PorEstrato): Int = compareValues(a.estrato, b.estrato)
}
