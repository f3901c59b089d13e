package com.talbetec.data

import com.talbetec.data.CarbonoEvaluacion.PorEspecie
import java.util.Comparator

/**
 * Comparador de [PorEspecie] por su total de CO₂e ([PorEspecie.co2eT]), en orden
 * descendente (de la especie que más CO₂e aporta a la que menos).
 */
class PorEspecieCo2eDescendente : Comparator<PorEspecie> {
    /**
     * Swapping a and b puts the larger co2eT first; ties return zero.
     */
    override fun compare(a: PorEspecie, b: PorEspecie): Int = b.co2eT.compareTo(a.co2eT)
}
