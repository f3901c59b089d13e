/*
 * Function object that returns the species name of a per-species carbon evaluation, usable as a
 * plain function.
 */
package com.belleno.escritorio.modulos.carbono

import com.talbetec.data.CarbonoEvaluacion

internal object NombreDeEspecie : (CarbonoEvaluacion.PorEspecie) -> CharSequence {
    override fun invoke(porEspecie: CarbonoEvaluacion.PorEspecie): CharSequence {
        return porEspecie.especie
    }
}
