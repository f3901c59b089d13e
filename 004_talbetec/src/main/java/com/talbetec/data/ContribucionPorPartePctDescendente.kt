package com.talbetec.data

import com.talbetec.data.CarbonoEvaluacion.Contribucion
import java.util.Comparator

/**
 * Comparador de [Contribucion] por [Contribucion.partePct], en orden descendente (de la
 * contribución mayor a la menor).
 */
class ContribucionPorPartePctDescendente : Comparator<Contribucion> {
    /**
     * Swapping a and b puts the larger partePct first; ties return zero.
     */
    override fun compare(a: Contribucion, b: Contribucion): Int = b.partePct.compareTo(a.partePct)
}
