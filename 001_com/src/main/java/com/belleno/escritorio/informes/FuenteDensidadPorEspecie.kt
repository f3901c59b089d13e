package com.belleno.escritorio.informes

import com.belleno.escritorio.modulos.carbono.InformeCarbono
import com.talbetec.data.CarbonoEvaluacion

// Nombre de la especie seguido de la fuente de su densidad.
internal object FuenteDensidadPorEspecie : (CarbonoEvaluacion.PorEspecie) -> CharSequence {
    /**
     * As a function object, it can be passed directly as a joinToString transform.
     */
    override fun invoke(it: CarbonoEvaluacion.PorEspecie): CharSequence =
        "${InformeCarbono.nombreDe(it.especie)}, ${it.fuenteDensidad}"
}
